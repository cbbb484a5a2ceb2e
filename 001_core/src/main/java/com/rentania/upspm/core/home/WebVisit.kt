package com.rentania.upspm.core.home

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.Serializable

/**
 * The per-string payload for the web view of a visit. Thresholds are computed here with
 * `AssessmentProfile.thresholds`, so the web side does no thresholding of its own.
 */
object WebVisit {
    @Serializable
    data class Jar(val jar: Int, val milliOhm: Double, val volts: Double, val status: String)

    @Serializable
    data class StringView(
        val label: String,
        val testedAt: String = "",
        val reference: Double = 0.0,
        val warning: Double = 0.0,
        val replace: Double = 0.0,
        val highest: Jar? = null,
        val lowest: Jar? = null,
        val average: Double = 0.0,
        val minVolts: Double = 0.0,
        val maxVolts: Double = 0.0,
        val ok: Int = 0,
        val warnings: Int = 0,
        val replaces: Int = 0,
        val open: Int = 0,
        // True when this string was carried forward from an earlier visit.
        val carried: Boolean = false,
        val jars: List<Jar> = emptyList(),
    )

    /**
     * Returns one view per string test, in visit order; the web side renders these values as
     * given.
     */
    fun strings(v: Visit, profile: AssessmentProfile): List<StringView> {
        val lithium = ReadingSpans.lithiumByRecord(v.unit.battery)
        val spans = ReadingSpans.forVisit(v)
        return v.stringTests.map { t ->
            // Each string's thresholds hang off its span reference; an unknown span falls
            // back to SINGLE, and lithium has no reference at all.
            val reference = if (lithium) 0.0 else (spans[t.label] ?: ReadingSpan.SINGLE).reference(t)
            // Thresholds are derived from the reference alone, so two strings with the same
            // reference share warning and replace limits.
            val th = profile.thresholds(reference)
            // Jars flagged by suspectJars are reported as OPEN.
            val readings = t.jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) }
            val open = suspectJars(readings).toSet()
            val jars = t.jars.map { j ->
                val s = when {
                    // OPEN wins over any threshold result, so an open jar never also counts as
                    // WARNING or REPLACE.
                    j.jar in open -> "OPEN"
                    // A zero reference (lithium, or no reference for the span) skips classify, so
                    // every non-open jar stays OK.
                    th.referenceMilliOhm > 0 -> th.classify(j.impedanceMilliOhm).name
                    else -> "OK"
                }
                Jar(j.jar, j.impedanceMilliOhm, j.voltage, s)
            }
            // Highest, lowest and average leave OPEN jars out.
            val judged = jars.filter { it.status != "OPEN" }
            StringView(
                label = t.label,
                testedAt = t.testedAt,
                reference = th.referenceMilliOhm,
                warning = if (th.hasReference) th.warningMilliOhm else 0.0,
                replace = if (th.hasReference) th.replaceMilliOhm else 0.0,
                highest = judged.maxByOrNull { it.milliOhm },
                lowest = judged.minByOrNull { it.milliOhm },
                average = judged.map { it.milliOhm }.average().takeIf { !it.isNaN() } ?: 0.0,
                minVolts = jars.minOfOrNull { it.volts } ?: 0.0,
                maxVolts = jars.maxOfOrNull { it.volts } ?: 0.0,
                ok = jars.count { it.status == "OK" },
                warnings = jars.count { it.status == "WARNING" },
                replaces = jars.count { it.status == "REPLACE" },
                open = jars.count { it.status == "OPEN" },
                carried = t.carriedFromVisitId.isNotBlank(),
                jars = jars,
            )
        }
    }
}
