package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.StringTest

/**
 * The span a string reading was logged across: how many series batteries each jar block
 * spans, and the block voltage. Single blocks by default; [ReadingSpans] detects the span
 * from the volts-per-jar distribution.
 */
data class ReadingSpan(
    /** 1 for the usual one-battery blocks; 2..4 for batteries wired in series. */
    val batteries: Int = 1,
    /** How many single-battery references one jar reading is compared against. */
    val referenceFactor: Int = 1,
    val blockVolts: Double = 12.0,
) {
    /**
     * Any span of two or more batteries counts as multi, whether or not the reference was scaled.
     */
    val multi: Boolean get() = batteries >= 2

    /** Effective reference for this span: the per-battery reference scaled by [referenceFactor]. */
    fun reference(t: StringTest): Double =
        t.referenceImpedanceMilliOhm * referenceFactor

    /**
     * Shared default of one battery per jar, a reference factor of 1 and a 12 V block.
     */
    companion object { val SINGLE = ReadingSpan() }
}
