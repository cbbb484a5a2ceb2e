package com.rentania.upspm.core.home

import kotlin.comparisons.compareValues

/**
 * Puts entries equal to the subject first, keeping the order of the rest.
 */
class SubjectMatchComparator(private val subject: String?) :
    Comparator<String> {
    /**
     * Swapped arguments make a match compare greater, so it sorts first; two matches or two
     * non-matches compare equal, and a stable sort keeps their order.
     */
    override fun compare(a: String, b: String) =
        compareValues(b == subject, a == subject)
}
