package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.report.ParameterLayouts
import kotlin.math.abs

/**
 * Vs-last-PM change detection as pure data. Given the prior visit as FILED and the current visit, list the changes
 * worth surfacing. Strings are matched by their label, and a string is only compared when its battery count is the
 * same in both visits.
 */
object Comparison {

    /** The human label for a parameter id: the visit's custom label if set, the layout field's label otherwise, the id
     *  as a last resort. */
    private fun labelFor(v: Visit, id: String): String =
        v.parameterLabels[id]?.takeIf { it.isNotBlank() }
            ?: ParameterLayouts.fields(v.unit.parameterLayout).firstOrNull { it.id == id }?.label
            ?: id.replace('_', ' ').replaceFirstChar { it.uppercase() }

    fun compare(
        previousAsFiled: Visit,
        current: Visit,
        t: ComparisonThresholds = ComparisonThresholds(),
    ): List<Change> {
        val out = ArrayList<Change>()
        // Compare against the prior visit aligned to the current one, not the raw filed visit.
        val prev = StringHistory.aligned(previousAsFiled, current)
        val prevByLabel = ChartImport.realStrings(prev.stringTests).associateBy { it.label }
        for (cs in ChartImport.realStrings(current.stringTests)) {
            val ps = prevByLabel[cs.label] ?: continue // string only in one visit: not comparable
            // A string whose battery count changed has no like-for-like baseline, so its jars are
            // not compared at all.
            if (ReadingSpans.of(prev, ps).batteries != ReadingSpans.of(current, cs).batteries) continue // battery change: no baseline
            // A jar count change is reported, and jars present in both visits are still compared
            // by jar number.
            if (ps.jars.size != cs.jars.size) out += Change.JarCountChange(cs.label, ps.jars.size, cs.jars.size)
            val prevJars = ps.jars.associateBy { it.jar }
            for (j in cs.jars) {
                val p = prevJars[j.jar] ?: continue
                // Skip a zero prior impedance so the rise never divides by zero; a rise is
                // relative, so 4.0 to 5.0 mOhm is 0.25 and meets the default threshold.
                if (p.impedanceMilliOhm > 0 &&
                    (j.impedanceMilliOhm - p.impedanceMilliOhm) / p.impedanceMilliOhm >= t.impedanceRiseFraction
                ) {
                    out += Change.JarImpedanceRise(cs.label, j.jar, p.impedanceMilliOhm, j.impedanceMilliOhm)
                }
            }
        }
        for (id in t.parameterIds) {
            // Fields without a number in either visit are skipped.
            val before = prev.parameters[id]?.toNumber() ?: continue
            val after = current.parameters[id]?.toNumber() ?: continue
            // A zero baseline is skipped; the change is symmetric, so 480 to 384 is 0.20 and
            // counts.
            if (before != 0.0 && abs(after - before) / abs(before) >= t.parameterChangeFraction) {
                out += Change.ParameterChange(id, before, after, labelFor(current, id))
            }
        }
        return out
    }

    /** The first number in a field value ("480 V" reads as 480.0); values without a number give null. */
    private fun String.toNumber(): Double? = Regex("""-?\d+(\.\d+)?""").find(this)?.value?.toDoubleOrNull()
}
