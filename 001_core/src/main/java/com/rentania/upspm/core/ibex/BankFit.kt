package com.rentania.upspm.core.ibex

import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.BatteryModels
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

import kotlin.math.roundToInt

/**
 * Whether a bank of readings can belong to a unit at all, and what is worth
 * telling its author about it before the test is kept.
 */
object BankFit {

    /** How far a bank's impedance per battery may sit from a baseline, either way. */
    const val IMPEDANCE_RATIO = 3.0

    /** How many times the reference a single reading must be to be reported. */
    const val FAR_FROM_REFERENCE = 3.0

    /** Entered readings as a report string. */
    fun asString(bank: Bank, label: String, reference: Double): StringTest = StringTest(
        label = label,
        testerBank = bank.number,
        testedAt = bank.testedAt?.toString().orEmpty(),
        referenceImpedanceMilliOhm = reference,
        jars = bank.readings.map {
            JarResult(it.index, it.impedanceDisplay, it.voltageDisplay)
        },
    )

    /**
     * Things wrong enough that saving the test now would write a report nobody
     * can trust. Suspect readings are left out.
     */
    fun problems(
        t: StringTest,
        unit: UpsUnit,
        previous: StringTest?,
        others: List<Visit> = emptyList(),
        lithium: Boolean = BankFit.lithium(t, unit),
        previousDate: LocalDate? = null,
    ): List<String> {
        val out = mutableListOf<String>()
        // Suspect readings are dropped before every check, so one bad probe contact cannot move
        // the medians.
        val suspect = t.suspectJars().toSet()
        val counted = t.jars.filter { it.jar !in suspect }
        // With nothing left to judge, no problem is reported, not even the count check below.
        if (counted.isEmpty()) return out
        val name = "String ${t.label}"

        val modules = unit.battery.totalQuantity
        // A total of zero means the unit's battery count is unknown, and the count check is
        // skipped.
        if (modules > 0 && t.jars.size > modules) {
            out.add("$name has ${t.jars.size} readings but the unit has $modules batteries: this bank is not this unit's")
        }

        if (!lithium) {
            val block = ReadingSpans.blockVolts(unit.battery)
            val volts = counted.map { it.voltage }.median()
            // Rounding volts over 1.125 blocks picks the battery count nearest a mid-charge block:
            // 25.4 V on 12 V blocks gives 25.4/13.5 = 1.88, so 2, and 25.4/24 = 1.06 a block.
            val batteries = (volts / (block * ReadingSpans.FLOAT_PER_NOMINAL)).roundToInt()
            // Left at 0.0 when no count fits, which then falls outside 0.9..1.25 and is reported.
            val perBlock = if (batteries >= 1) volts / (batteries * block) else 0.0
            // Only checked when the unit's record gives the battery voltage.
            if (knownBlockVolts(unit) != null &&
                (batteries !in 1..ReadingSpans.MAX_BATTERIES || perBlock !in 0.9..1.25)
            ) {
                val model = unit.battery.model.let { if (it.isBlank()) "" else " ($it)" }
                out.add(
                    "%s reads %.1f V a battery, which does not fit the unit's %s V batteries%s"
                        .format(Locale.US, name, volts, fmt(block), model),
                )
            }

            // Flagged only when the bank is far from every baseline there is.
            val perBattery = middle(t, block)
            val refs = baselines(t, unit, previous, block, previousDate)
            if (
                perBattery > 0 &&
                refs.isNotEmpty() &&
                refs.all { off(perBattery, it.first) }
            ) {
                out.add(
                    "%s reads about %s mOhm a battery against %s: these readings look like another unit's batteries, or the probes were not on the posts. Re-read the bank, or attach it by hand if the readings are right"
                        .format(
                            Locale.US,
                            name,
                            fmt(perBattery),
                            refs.joinToString(" and ") { (ref, what) ->
                                "${fmt(ref)} mOhm on $what"
                            },
                        ),
                )
            }
        }

        // A bank with exactly the readings of a test already on another unit
        // belongs to that unit.
        if (t.jars.size >= 2) {
            val clash = others.firstOrNull { visit ->
                visit.unitId != unit.id && visit.stringTests.any { it.jars == t.jars }
            }
            if (clash != null) {
                val other = clash.unit.nickname.ifBlank { "another unit" }
                out.add(
                    "$name has exactly the readings already on $other (${clash.startedAt.take(10)}): this bank is that unit's",
                )
            }
        }
        return out
    }

    /** Softer findings than [problems], worth showing but not blocking. */
    fun notes(
        t: StringTest,
        unit: UpsUnit,
        previous: StringTest?,
        lithium: Boolean = BankFit.lithium(t, unit),
        previousDate: LocalDate? = null,
    ): List<String> {
        val out = mutableListOf<String>()
        val name = "String ${t.label}"
        val block = ReadingSpans.blockVolts(unit.battery)
        if (!lithium) {
            val perBattery = middle(t, block)
            val reference = t.referenceImpedanceMilliOhm.takeIf { it > 0 }
            val test = lastTest(previous, unit, block, previousDate)
            if (
                perBattery > 0 &&
                reference != null &&
                !off(perBattery, reference) &&
                test is LastTest.Baseline &&
                off(perBattery, test.milliOhm)
            ) {
                out.add(
                    "%s reads about %s mOhm a battery, near the %s mOhm reference but far from %s mOhm at the last test. If the batteries were replaced since, set the install date (Visit tab)"
                        .format(Locale.US, name, fmt(perBattery), fmt(reference), fmt(test.milliOhm)),
                )
            }
            if (test is LastTest.NotABatteryTest) {
                out.add(
                    "The last report's %s (%s mOhm at %s V a reading) is not a battery test of this unit, so today's readings were checked against the reference only"
                        .format(Locale.US, name, fmt(test.milliOhm), fmt(test.volts)),
                )
            }
        }
        out.addAll(farFromReference(t, unit))
        return out
    }

    /**
     * Readings at least [FAR_FROM_REFERENCE] times the bank's reference per
     * battery. More than four are summed up in a single line.
     */
    fun farFromReference(t: StringTest, unit: UpsUnit): List<String> {
        val reference = t.referenceImpedanceMilliOhm.takeIf { it > 0 } ?: return emptyList()
        if (lithium(t, unit)) return emptyList()
        val blockVolts = ReadingSpans.blockVolts(unit.battery)
        val batteries = ReadingSpans.detect(t, blockVolts).batteries
        val suspect = t.suspectJars().toSet()
        val far = t.jars.filter {
            it.jar !in suspect && it.impedanceMilliOhm > 0 &&
                it.impedanceMilliOhm / batteries >= reference * FAR_FROM_REFERENCE
        }
        if (far.isEmpty()) return emptyList()
        // Five or more far readings usually share one cause, so they are summed up rather than
        // listed.
        if (far.size > 4) {
            return listOf(
                "String %s: %d of %d readings are %s to %s mOhm against the %s mOhm reference. Check the probes and the reference, or re-read the bank"
                    .format(
                        Locale.US,
                        t.label,
                        far.size,
                        t.jars.size,
                        fmt(far.minOf { it.impedanceMilliOhm }),
                        fmt(far.maxOf { it.impedanceMilliOhm }),
                        fmt(reference * batteries),
                    ),
            )
        }
        return far.map {
            "String %s battery %d reads %s mOhm against the %s mOhm reference: check the probes or re-read it"
                .format(Locale.US, t.label, it.jar, fmt(it.impedanceMilliOhm), fmt(reference * batteries))
        }
    }

    fun lithium(t: StringTest, unit: UpsUnit): Boolean {
        // The record decides first; the voltages of the readings are only consulted when neither
        // the chemistry nor the make and model say lead-acid.
        if (ReadingSpans.lithiumByRecord(unit.battery)) return true
        val chem = unit.battery.chemistry.trim().lowercase(Locale.US)
        if (chem == "vrla") return false
        if (BatteryChemistry.LEAD_ACID_MODEL.containsMatchIn(listOf(unit.battery.make, unit.battery.model).joinToString(" "))) return false
        val suspect = t.suspectJars().toSet()
        val kept = t.jars.filter { it.jar !in suspect }
        // A copy holding only the unsuspected readings, so suspect voltages cannot make the bank
        // look lithium.
        return BatteryChemistry.voltageHint(listOf(t.copy(jars = kept))) != null
    }

    /** Whether [mid] is more than [IMPEDANCE_RATIO] times away from [expected], either way. */
    private fun off(mid: Double, expected: Double): Boolean =
        expected > 0 && (mid / expected > IMPEDANCE_RATIO || expected / mid > IMPEDANCE_RATIO)

    /** Median impedance per battery over the bank's unsuspected readings. */
    private fun middle(t: StringTest, block: Double): Double {
        val suspect = t.suspectJars().toSet()
        val kept = t.jars.filter { it.jar !in suspect }
        if (kept.isEmpty()) return 0.0
        // Dividing by the batteries a reading spans turns it into per-battery impedance, matching
        // the per-battery reference.
        return kept.map { it.impedanceMilliOhm }.median() / ReadingSpans.detect(t, block).batteries
    }

    /** What today's readings can be checked against, each with its name for the message. */
    private fun baselines(
        t: StringTest,
        unit: UpsUnit,
        previous: StringTest?,
        block: Double,
        previousDate: LocalDate?,
    ): List<Pair<Double, String>> {
        val out = mutableListOf<Pair<Double, String>>()
        val last = lastTest(previous, unit, block, previousDate)
        if (last is LastTest.Baseline) out.add(last.milliOhm to "the last test of this string")
        t.referenceImpedanceMilliOhm.takeIf { it > 0 }?.let { out.add(it to "the reference") }
        return out
    }

    private sealed interface LastTest {
        /** Median impedance per battery at the last test. */
        data class Baseline(val milliOhm: Double) : LastTest
        /**
         * An earlier test whose voltages do not fit batteries of this unit.
         */
        data class NotABatteryTest(val milliOhm: Double, val volts: Double) : LastTest
        /**
         * The batteries were fitted after this bank was last read, so comparing
         * against that test is comparing a new battery with the one it replaced.
         */
        data object NewSet : LastTest
        /** Nothing to compare against: no usable earlier test of this bank. */
        data object None : LastTest
    }

    /** The last test of this string, judged as a baseline for today's readings. */
    private fun lastTest(previous: StringTest?, unit: UpsUnit, block: Double, previousDate: LocalDate?): LastTest {
        // The chart sample is removed first, so a test holding only the sample counts as no
        // earlier test.
        val prev = previous?.let { ChartImport.withoutSample(it) }
            ?.takeIf { it.jars.isNotEmpty() } ?: return LastTest.None

        val suspect = prev.suspectJars().toSet()
        val kept = prev.jars.filter { it.jar !in suspect }
        if (kept.isEmpty()) return LastTest.None

        // Batteries installed after the last test make it no baseline.
        val installed = BatteryForecast.parseDate(unit.battery.installedOn)
        // The date passed in wins over the test's own timestamp; an unparsable timestamp leaves no
        // date, and the install check is then skipped.
        val at = previousDate ?: runCatching {
            LocalDateTime.parse(prev.testedAt).toLocalDate()
        }.getOrNull()
        // An install on the same day as the last test does not count as after it, so that test
        // stays a baseline.
        if (installed != null && at != null && installed.isAfter(at)) return LastTest.NewSet

        val volts = kept.map { it.voltage }.median()
        // A voltage above four batteries, or one that does not fit a known
        // battery voltage, is not a battery test of this unit.
        val impossible = volts > block * 4 * 1.25 ||
            knownBlockVolts(unit) != null && !voltsFit(volts, block)
        // A median under 1 V is taken as voltage not read rather than as a wrong voltage, so such
        // a test still serves as a baseline.
        if (volts >= 1.0 && impossible) {
            // Kept as the raw median, not per battery, since the battery count of a test that fits
            // no battery voltage means nothing.
            return LastTest.NotABatteryTest(kept.map { it.impedanceMilliOhm }.median(), volts)
        }
        val per = kept.map { it.impedanceMilliOhm }.median() / ReadingSpans.detect(prev, block).batteries
        return LastTest.Baseline(per)
    }

    /**
     * Whether a voltage is one to four batteries of the block voltage, each
     * within 0.9 to 1.25 times it.
     */
    private fun voltsFit(volts: Double, block: Double): Boolean {
        val batteries = (volts / (block * ReadingSpans.FLOAT_PER_NOMINAL)).roundToInt()
        return batteries in 1..ReadingSpans.MAX_BATTERIES && volts / (batteries * block) in 0.9..1.25
    }

    /**
     * The battery voltage from the unit's record: from the model name, a
     * nominal voltage other than 12, or a 12 V model pattern.
     */
    fun knownBlockVolts(unit: UpsUnit): Double? =
        BatteryModels.voltsFromName(unit.battery.model)
            ?: unit.battery.nominalVolts.takeIf { it > 0 && it != 12.0 }
            ?: if (Regex("""(?i)(^|[^0-9.])12\s*-?\s*[a-z]""").containsMatchIn(unit.battery.model)) 12.0 else null

    private fun List<Double>.median(): Double {
        val sorted = sorted()
        if (sorted.isEmpty()) return 0.0
        // Even counts average the two middle values: 4, 6, 8, 10 gives 7. An empty list gives 0.0,
        // which callers read as nothing to judge.
        return if (sorted.size % 2 == 1) sorted[sorted.size / 2]
        else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2
    }

    private fun fmt(v: Double): String =
        if (v >= 10) String.format(Locale.US, "%.0f", v) else String.format(Locale.US, "%.1f", v).trimEnd('0').trimEnd('.')
}
