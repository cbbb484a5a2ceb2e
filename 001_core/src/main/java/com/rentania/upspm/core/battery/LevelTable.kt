package com.rentania.upspm.core.battery

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * An empirical look-up table from a battery-health level (a ratio) to how long a
 * battery at that level takes to reach the table's [line], read from observed series.
 */
class LevelTable(
    /** Bins from low level to high, each [from, to). */
    val bins: List<Bin>,
) {
    data class Bin(
        val lo: Double,
        val hi: Double,
        val cases: Int,
        val crossed: Int,
        /** Median months to reaching the line from this bin. */
        val medianMonths: Double?,
        /** Share of batteries there that reached the line within a year / within two years. */
        val withinYear: Double?,
        val withinTwoYears: Double?,
        /** Months by which the fastest quarter of the crossings reached the line. */
        val quarterMonths: Double? = null,
    )

    /** One observation: the ratio and the date it was taken. */
    data class Obs(val date: LocalDate, val ratio: Double)

    /**
     * One step of the unified table: warning bins below the switch level and
     * replacement bins above it, as one set of steps.
     */
    data class Step(
        val lo: Double,
        val hi: Double,
        /** The calibration these months came from — warning or replacement. */
        val bin: Bin,
        /** Months to reach the line, as the chosen calibration reads this step. Null when neither has it. */
        val months: Double?,
        /** True when this step is from the warning calibration, false when from replacement. */
        val warningTable: Boolean,
    )

    /** The months for a level, and the step the level is actually in. */
    data class LevelMonths(val step: Step, val months: Double) {
        /**
         * True when the months came from a lower step rather than the level's own,
         * either because its own step has none or because a lower step answers earlier.
         */
        val fromLower: Boolean get() = step.months == null || months < step.months
    }

    /** The interval bin covering [ratio], or null outside the table. */
    fun bin(ratio: Double): Bin? = bins.firstOrNull { ratio >= it.lo && ratio < it.hi }

    /** The level at which a battery has left service — where the table runs out. */
    val line: Double get() = bins.lastOrNull()?.hi ?: 1.5

    /** The date a battery with [ratio] reaches [line], given the date it was [lastTest]. */
    fun crossing(lastTest: LocalDate, ratio: Double, quarter: Boolean = false): LocalDate? {
        // Already at or past the line means it has crossed by the last test.
        if (ratio >= line) return lastTest
        // A ratio below the lowest bin has no interval and so no date.
        val b = bin(ratio) ?: return null
        // The quarter figure falls back to the median when a bin has none.
        val months = if (quarter) b.quarterMonths ?: b.medianMonths else b.medianMonths
        // Fractional days are dropped by the conversion to Long; 9 months is 273 days.
        return months?.let { lastTest.plusDays((it * 30.44).toLong()) }
    }

    /** Plain-text rendering of the table. */
    fun describe(): String = bins.joinToString("; ") { b ->
        val q = b.quarterMonths?.let { "%.0f".format(Locale.US, it) } ?: "-"
        val m = b.medianMonths?.let { "%.0f".format(Locale.US, it) } ?: "-"
        val y = b.withinYear?.let { "%.0f%%".format(Locale.US, it * 100) } ?: "-"
        val t = b.withinTwoYears?.let { "%.0f%%".format(Locale.US, it * 100) } ?: "-"
        "%.1f-%.1f: %d cases, %d crossed, quarter %s mo, median %s mo, %s within a year, %s within two"
            .format(Locale.US, b.lo, b.hi, b.cases, b.crossed, q, m, y, t)
    }

    companion object {
        /** The interval-bin edges [calibrate] bins by: 0.1 wide from 1.0 to 1.5. */
        val EDGES = listOf(1.0, 1.1, 1.2, 1.3, 1.4, 1.5)

        /** Empirical intervals at the warning level. */
        val TECH_CONNECT_2026_WARNING = LevelTable(
            listOf(
                Bin(1.0, 1.1, cases = 631, crossed = 213, medianMonths = 19.0, withinYear = 0.12, withinTwoYears = 0.39, quarterMonths = 12.0),
                Bin(1.1, 1.2, cases = 371, crossed = 193, medianMonths = 9.0, withinYear = 0.41, withinTwoYears = 0.69, quarterMonths = 6.0),
                Bin(1.2, 1.3, cases = 82, crossed = 64, medianMonths = 7.0, withinYear = 0.59, withinTwoYears = 0.84, quarterMonths = 6.0),
            ),
        )

        /** Age, in years, from which a battery's quarter life is not assumed inside its band. */
        const val REPLACED_QUARTER_AGE_YEARS = 4.0

        /** Empirical intervals at the replacement level. */
        val TECH_CONNECT_2026 = LevelTable(
            listOf(
                Bin(1.0, 1.1, cases = 631, crossed = 93, medianMonths = 28.0, withinYear = 0.02, withinTwoYears = 0.13, quarterMonths = 18.0),
                Bin(1.1, 1.2, cases = 371, crossed = 79, medianMonths = 17.0, withinYear = 0.12, withinTwoYears = 0.36, quarterMonths = 9.0),
                Bin(1.2, 1.3, cases = 169, crossed = 71, medianMonths = 13.0, withinYear = 0.23, withinTwoYears = 0.60, quarterMonths = 9.0),
                Bin(1.3, 1.4, cases = 72, crossed = 43, medianMonths = 9.0, withinYear = 0.48, withinTwoYears = 0.82, quarterMonths = 7.0),
                Bin(1.4, 1.5, cases = 58, crossed = 42, medianMonths = 6.0, withinYear = 0.69, withinTwoYears = 0.89, quarterMonths = 5.0),
            ),
        )

        /** The level at which the unified steps switch from the warning table to the replacement table by default. */
        const val WARNING_LINE = 1.25

        /**
         * Builds a table from observed series: each observation in a bin below [line]
         * counts as a case, and the months until its series next reaches [line] as a crossing.
         */
        fun calibrate(
            series: List<List<Obs>>,
            line: Double = 1.5,
        ): LevelTable {
            val cases = HashMap<Int, Int>()
            val months = HashMap<Int, MutableList<Double>>()
            val withinYear = HashMap<Int, IntArray>() // bin -> [crossed within 12 months, followed for 12 months]
            val withinTwoYears = HashMap<Int, IntArray>() // bin -> [crossed within 24 months, followed for 24 months]
            for (tests in series) {
                for (i in 1 until tests.size) {
                    val prev = tests[i - 1]
                    // Observations at or above the line have already crossed, and those below 1.0
                    // fall outside every bin.
                    if (prev.ratio >= line || prev.ratio < EDGES.first()) continue
                    val b = EDGES.indexOfLast { prev.ratio >= it }
                    // Keeps only bins that lie wholly below the line; with line 1.25 the 1.2 bin
                    // starts below it and stays, while 1.3 and up are dropped.
                    if (b < 0 || b >= EDGES.size - 1 || EDGES[b] >= line) continue
                    // Every earlier observation counts as a case, so one series adds to several
                    // bins or the same bin more than once.
                    cases[b] = (cases[b] ?: 0) + 1
                    val onward = tests.subList(i, tests.size)
                    // Counts from the very next observation on, so the first later reading at or
                    // above the line is the crossing, even if the ratio dips again afterwards.
                    val hit = onward.indexOfFirst { it.ratio >= line }
                    // Months are days over 30.44, the mean month length; 61 days reads as about
                    // 2.0 months.
                    val lastSeen = ChronoUnit.DAYS.between(prev.date, onward.last().date) / 30.44
                    val crossedAt = if (hit < 0) null
                        else ChronoUnit.DAYS.between(prev.date, onward[hit].date) / 30.44
                    if (crossedAt != null) {
                        months.getOrPut(b) { mutableListOf() }.add(crossedAt)
                    }
                    for ((window, bucket) in listOf(12.0 to withinYear, 24.0 to withinTwoYears)) {
                        // A follow counts once seen to the window's end or crossing inside it; a
                        // series that stops early without crossing is left out, so it never lowers
                        // the share.
                        if (lastSeen >= window || (crossedAt != null && crossedAt <= window)) {
                            val v = bucket.getOrPut(b) { IntArray(2) }
                            v[1] += 1
                            if (crossedAt != null && crossedAt <= window) v[0] += 1
                        }
                    }
                }
            }
            val raw = (0 until EDGES.size - 1).filter { EDGES[it] < line }.map { b ->
                val ms = months[b]?.sorted() ?: emptyList()
                // Needs at least five crossings; with fewer the bin has no median and takes the
                // one carried down from above.
                val median = if (ms.size >= 5)
                    if (ms.size % 2 == 1) ms[ms.size / 2] else (ms[ms.size / 2 - 1] + ms[ms.size / 2]) / 2
                else null
                // The first-quartile crossing time, with the same sample floor as the median.
                val quarter = if (ms.size >= 5) ms[(ms.size - 1) / 4] else null
                // Crossed is the number of observed crossings, which the median and quarter are
                // drawn from.
                Bin(EDGES[b], EDGES[b + 1], cases[b] ?: 0, ms.size, median,
                    calibrateShare(withinYear, b), calibrateShare(withinTwoYears, b), quarter)
            }
            // A lower bin cannot carry fewer months than a higher one: walk from the top,
            // carrying the largest figure seen so far down, for both the median and the
            // quarter. Bins without a figure take the one from above.
            var m: Double? = null
            var q: Double? = null
            // Walks from the top bin down so each bin takes the larger of its own figure and
            // everything above it; medians 6, 9, 7 from the top become 6, 9, 9.
            val carried = raw.reversed().map { b ->
                val mm = b.medianMonths?.let { mo -> m?.let { maxOf(mo, it) } ?: mo } ?: m
                m = mm
                val qq = b.quarterMonths?.let { mo -> q?.let { maxOf(mo, it) } ?: mo } ?: q
                q = qq
                b.copy(medianMonths = mm, quarterMonths = qq)
            }.reversed()
            return LevelTable(carried)
        }

        /**
         * The unified steps: the warning table's bins below [switchAt], cut off there,
         * followed by the replacement table's bins above it, starting there.
         */
        fun steps(
            warning: LevelTable,
            replacement: LevelTable,
            switchAt: Double = WARNING_LINE,
            quarter: Boolean = true,
        ): List<Step> =
            warning.bins.filter { it.lo < switchAt }
                .map { Step(it.lo, minOf(it.hi, switchAt), it, stepsMonths(quarter, it), true) } +
                replacement.bins.filter { it.hi > switchAt }
                    .map { Step(maxOf(it.lo, switchAt), it.hi, it, stepsMonths(quarter, it), false) }

        /**
         * The months for [ratio] on the unified steps: zero at or above the replacement
         * table's line, otherwise the smallest months among the level's own step and
         * the steps below it. Null below the first step or when none has months.
         */
        fun levelMonths(
            ratio: Double,
                warning: LevelTable,
                replacement: LevelTable,
                switchAt: Double = WARNING_LINE,
                quarter: Boolean = true,
        ): LevelMonths? {
            val all = steps(warning, replacement, switchAt, quarter)
            // The last step whose lower edge the ratio reaches is its own; a ratio below the first
            // step gets null.
            val own = all.lastOrNull { ratio >= it.lo } ?: return null
            // At or past the replacement line the battery has already left service, so no months
            // remain.
            if (ratio >= replacement.line) return LevelMonths(own, 0.0)
            // A level never answers later than any step below it.
            return all.filter { it.lo <= own.lo }
                .mapNotNull { it.months }.minOrNull()
                ?.let { LevelMonths(own, it) }
        }

        /**
         * Same fallback as crossing: quarter months if present, otherwise the median.
         */
        private fun stepsMonths(quarter: Boolean, b: Bin): Double? =
            if (quarter) b.quarterMonths ?: b.medianMonths else b.medianMonths

        /** The share crossed among those followed, once at least ten were followed. */
        private fun calibrateShare(m: Map<Int, IntArray>, b: Int): Double? =
            m[b]?.let { if (it[1] >= 10) it[0].toDouble() / it[1] else null }
    }
}
