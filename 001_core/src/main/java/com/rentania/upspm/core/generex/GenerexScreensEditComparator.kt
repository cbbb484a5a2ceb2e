package com.rentania.upspm.core.generex

import kotlin.comparisons.compareValues

/** Orders merged rows by their number, ascending. */
class GenerexScreensEditComparator : Comparator<BacsMergedRow> {
    /**
     * Rows with equal numbers tie, so a stable sort leaves them as given.
     */
    override fun compare(a: BacsMergedRow, b: BacsMergedRow): Int = compareValues(a.no, b.no)
}
