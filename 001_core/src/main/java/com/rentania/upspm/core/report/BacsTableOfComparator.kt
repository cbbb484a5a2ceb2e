/*
 * Orders merged rows by their no value, smallest first.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.generex.BacsMergedRow

private class BacsTableOfComparator : Comparator<BacsMergedRow> {
    override fun compare(a: BacsMergedRow, b: BacsMergedRow): Int {
        // compareValues places a null no before any non-null value.
        return compareValues(a.no, b.no)
    }

}
