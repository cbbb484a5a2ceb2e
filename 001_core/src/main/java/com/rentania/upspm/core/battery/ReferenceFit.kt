package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.StringTest
import java.util.Locale

/**
 * Is this string's reading actually consistent with the reference it was compared to?
 *
 * The measured median jar resistance divided by the expected resistance for the span
 * (see [ReadingSpan.reference]). 1.0 = the reference was correct for this reading;
 * 3.0 = the reading says three times that.
 */
object ReferenceFit {

    /** Ratios outside LOW..HIGH are reported as a reference mismatch. */
    const val LOW = 0.4
    /**
     * For example, a reading at 3.0 times the reference is above HIGH and gets a warning.
     */
    const val HIGH = 2.5

    /** Measured median resistance ÷ reference, or null when there is no reference or no readings. */
    fun ratio(t: StringTest, span: ReadingSpan): Double? {
        // A zero or negative reference has no meaningful ratio, so null is returned.
        val reference = span.reference(t).takeIf { it > 0.0 } ?: return null
        val open = t.suspectJars().toSet()
        // Unlike in detect, jars with zero resistance are kept here and count toward the median.
        val ohms = t.jars.filter { it.jar !in open }
            .map { it.impedanceMilliOhm }.sorted()
        if (ohms.isEmpty()) return null
        val median = if (ohms.size % 2 == 1) ohms[ohms.size / 2]
            else (ohms[ohms.size / 2 - 1] + ohms[ohms.size / 2]) / 2
        return median / reference
    }

    /**
     * A plain-language warning when the reading is not consistent with the reference,
     * else null.
     */
    fun warning(t: StringTest, span: ReadingSpan): String? {
        val r = ratio(t, span) ?: return null
        // The range is inclusive, so ratios of exactly 0.4 or exactly 2.5 give no warning.
        if (r in LOW..HIGH) return null
        return "String %s: the readings are %.1f times the %s mOhm reference; check the reference is this battery model's"
            .format(Locale.US, t.label, r, t.referenceImpedanceMilliOhm.let {
                // Strips trailing zeros from the reference for display, e.g. 4.50 becomes "4.5"
                // and 4.00 becomes "4".
                String.format(Locale.US, "%.2f", it).trimEnd('0').trimEnd('.')
            })
    }

}
