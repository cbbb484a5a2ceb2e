package com.rentania.upspm.core.generex

import kotlin.comparisons.compareValues

/** Orders merged rows by their number, ascending. */
class GenerexScreensCombineComparator : Comparator<BacsMergedRow> {
    /**
     * Equal numbers compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: BacsMergedRow, b: BacsMergedRow): Int = compareValues(a.no, b.no)
}
