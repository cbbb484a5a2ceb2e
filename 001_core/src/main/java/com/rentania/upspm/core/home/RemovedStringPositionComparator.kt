/*
 * Sorts removed strings so that lower positions come before higher ones.
 */
package com.rentania.upspm.core.home

import com.rentania.upspm.core.visit.RemovedString
import kotlin.comparisons.compareValues

/** Orders removed strings by position. */
class RemovedStringPositionComparator : Comparator<RemovedString> {
    /**
     * Equal positions return zero, so a stable sort keeps those strings in their existing order.
     */
    override fun compare(a: RemovedString, b: RemovedString) =
        compareValues(a.position, b.position)
}
