/*
 * Orders JarResult values by jar's natural ordering, with null first.
 */
package com.rentania.upspm.core.visit

import kotlin.comparisons.compareValues

class JarResultComparator : Comparator<JarResult> {
    override fun compare(a: JarResult, b: JarResult): Int = compareValues(a.jar, b.jar)
}
