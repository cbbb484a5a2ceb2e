/*
 * Orders StringTest values by label in natural order; null labels sort first.
 */
package com.rentania.upspm.core.visit

import kotlin.comparisons.compareValues

class StringTestLabelComparator : Comparator<StringTest> {
    override fun compare(a: StringTest, b: StringTest): Int = compareValues(a.label, b.label)
}
