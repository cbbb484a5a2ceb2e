package com.rentania.upspm.core.battery

import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.visit.JarOrder
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit

// Jar health rules. Impedance at or above this value is the meter's
// open-circuit sentinel, not a real measurement: such a reading must neither
// seed a baseline nor be trusted, and is surfaced for re-test.
const val OPEN_PROBE_MILLIOHM = 999.0

/**
 * Open-connection outlier ratio: a jar whose impedance is at least this many
 * times the median of the other connected jars, while its voltage is close to
 * theirs, is treated as an open connection rather than a weak jar.
 */
const val OPEN_PROBE_OUTLIER = 20.0

/** The outlier test needs at least this many connected jars to judge against. */
const val OPEN_PROBE_MIN_OTHERS = 3

/**
 * Indexes of jars whose reading cannot be trusted — they must not seed a
 * new-jar baseline and are surfaced for re-test. Two triggers:
 *  1. HARD: the voltage is below 1.0, or the impedance is missing (≤ 0) or at
 *     or above the open-circuit sentinel ([OPEN_PROBE_MILLIOHM]).
 *  2. OUTLIER: the impedance is ≥ ×[OPEN_PROBE_OUTLIER] the other connected
 *     jars' median while the voltage is not below 95 % of their median voltage.
 *     Needs ≥ [OPEN_PROBE_MIN_OTHERS] connected jars to judge against.
 */
fun suspectJars(readings: List<JarReading>): List<Int> {
    val hard = readings.filter {
        it.voltage < 1.0 || it.impedanceMilliOhm >= OPEN_PROBE_MILLIOHM ||
            it.impedanceMilliOhm <= 0.0
    }.map { it.index }.toSet()
    // Hard-flagged jars are kept out of the pool, so an open-circuit sentinel never inflates the
    // median that the outliers are judged against.
    val real = readings.filter { !hard.contains(it.index) && it.impedanceMilliOhm > 0.0 }
    val outlier = real.filter { candidate ->
        val others = real.filter { it !== candidate }
        // With fewer than three other connected jars, no outlier is reported. A string of three
        // real readings therefore can only yield hard suspects.
        if (others.size < OPEN_PROBE_MIN_OTHERS) return@filter false
        val medImp = others.map { it.impedanceMilliOhm }.median()
        val medVolt = others.map { it.voltage }.median()
        // Voltage close to the others: no more than 5 % below their median.
        medImp > 0.0 && candidate.impedanceMilliOhm >= medImp * OPEN_PROBE_OUTLIER &&
            candidate.voltage >= medVolt * 0.95
    }.map { it.index }.toSet()
    // The result keeps the input order, and a jar matching both triggers is listed once.
    return readings.map { it.index }.filter { hard.contains(it) || outlier.contains(it) }
}

/**
 * An empty list gives 0.0, which the medImp > 0.0 guard treats as no verdict. For an even size the
 * two middle values are averaged, so [2, 4, 6, 8] gives 5.0.
 */
private fun List<Double>.median(): Double {
    val s = sorted()
    return when {
        s.isEmpty() -> 0.0
        s.size % 2 == 1 -> s[s.size / 2]
        else -> (s[s.size / 2 - 1] + s[s.size / 2]) / 2
    }
}

fun StringTest.suspectJars(): List<Int> =
    suspectJars(jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) })

/**
 * Voltage-only readings: jars with a voltage (≥ 1.0) but no impedance (≤ 0).
 */
fun StringTest.voltageOnlyJars(): List<Int> = jars
    .filter { it.impedanceMilliOhm <= 0.0 && it.voltage >= 1.0 }
    .map { it.jar }

/**
 * Jars replaced during [visit] (per [JarOrder.isThisVisits]) whose slot carries
 * neither impedance nor voltage. Empty without a visit.
 */
fun StringTest.newNotReadJars(visit: Visit?): List<Int> {
    if (visit == null) return emptyList()
    // Only the slot numbers of this visit's replacements are kept, so a slot replaced more than
    // once counts once.
    val todaySlots = replacements.filter { JarOrder.isThisVisits(it, visit) }.map { it.jar }.toSet()
    return jars
        .filter { j -> j.impedanceMilliOhm <= 0.0 && j.voltage < 1.0 && j.jar in todaySlots }
        .map { it.jar }
}

/**
 * Jars worth a repeat read-up: the [StringTest.suspectJars] list with two
 * exclusions:
 *
 *  - voltage-only readings ([voltageOnlyJars]);
 *  - this visit's new jars that have no reading yet ([newNotReadJars]).
 *
 * Callers that do not know the visit pass null, which excludes no new jars.
 */
fun StringTest.retestJars(visit: Visit?): List<Int> {
    // The exclusions only remove indexes. A voltage-only jar is already a hard suspect, since its
    // impedance is ≤ 0, so this is where it gets dropped.
    val excluded = (voltageOnlyJars() + newNotReadJars(visit)).toSet()
    return suspectJars().filterNot { it in excluded }
}

/**
 * Aggregate a string's readings into a [StringSummary]; warning and replacement
 * jars are classified by [thresholds].
 *
 * Precondition: [readings] is non-empty (min/max/avg are undefined on an empty
 * set).
 */
fun summarize(
    readings: List<JarReading>,
    thresholds: ImpedanceThresholds,
): StringSummary {
    require(readings.isNotEmpty()) { "No readings" }
    // Missing or sentinel impedances are not filtered out here, so a 0 or 999 reading flows
    // straight into min, max and average.
    val imps = readings.map { it.impedanceMilliOhm }
    val volts = readings.map { it.voltage }
    return StringSummary(
        totalJars = readings.size,
        minImpedanceMilliOhm = imps.min(),
        maxImpedanceMilliOhm = imps.max(),
        avgImpedanceMilliOhm = imps.average(),
        minVoltage = volts.min(),
        maxVoltage = volts.max(),
        avgVoltage = volts.average(),
        warningJars = readings.filter { thresholds.classify(it) == JarStatus.WARNING }.map { it.index },
        replacementJars = readings.filter { thresholds.classify(it) == JarStatus.REPLACE }.map { it.index },
    )
}
