package com.rentania.upspm.core.battery

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Date axis math for the outlook chart: picks month-aligned label positions that fit
 * the plot width ([ticks]) and finds where the projection crosses a threshold
 * ([crossings]).
 */
object OutlookAxis {
    const val MIN_LABELS = 4
    const val MAX_LABELS = 7

    // Candidate spacings between labels, in months.
    val STEPS = listOf(1, 2, 3, 4, 6, 12, 24, 36, 60, 120)

    /**
     * Locale.US fixes the month names, so measured widths do not depend on the device language.
     */
    private val MON = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)
    private val MON_ONLY = DateTimeFormatter.ofPattern("MMM", Locale.US)

    // Largest share of the width allowed to stay free of labels.
    const val MAX_GAP = 0.3

    /** A label placed at the first day of its month. */
    data class Tick(val date: LocalDate, val label: String)

    /**
     * Text for a tick at [d] when labels are [months] apart: a bare year for yearly
     * steps or January, otherwise "MMM yyyy", shortened to "MMM" when [compact]
     * and not the [first] label.
     */
    fun label(d: LocalDate, months: Int, compact: Boolean = false, first: Boolean = true): String =
        if (months >= 12 || d.monthValue == 1) d.year.toString()
        else if (compact && !first) d.format(MON_ONLY) else d.format(MON)

    // First days of months between [from] and [to] whose absolute month index is a multiple of [months].
    fun dates(from: LocalDate, to: LocalDate, months: Int): List<LocalDate> {
        /**
         * A start after the 1st skips its own month, so no label falls before from.
         */
        var m = from.year * 12 + from.monthValue - 1 +
            if (from.dayOfMonth > 1) 1 else 0
        /**
         * Rounds the month index up to the next multiple of months, so labels land on shared
         * boundaries. For example, 2024-03-15 with months = 3 gives index 24291, which is already
         * a multiple of 3, i.e. April 2024.
         */
        m += Math.floorMod(-m, months)
        return generateSequence(m) { it + months }
            .map { LocalDate.of(Math.floorDiv(it, 12), Math.floorMod(it, 12) + 1, 1) }
            .takeWhile { !it.isAfter(to) }
            .toList()
    }

    /**
     * Chooses axis labels for a plot of [width] spanning [from]..[to]. Each step is tried
     * with full and compact labels; a label is kept only if half its measured width fits
     * between its position and the plot edges (extended by [overhangLeft] and
     * [overhangRight]). Candidates with at most [MAX_LABELS] labels whose neighbours are
     * at least [gap] apart are accepted. The first with at least [MIN_LABELS] labels and
     * no free stretch wider than [MAX_GAP] wins; otherwise the one with at least
     * [MIN_LABELS] labels and the smallest widest gap, otherwise the one with the most labels.
     */
    fun ticks(
        from: LocalDate, to: LocalDate, width: Double, measure: (String) -> Double,
        gap: Double, overhangLeft: Double = 0.0, overhangRight: Double = 0.0,
    ): List<Tick> {
        val days = ChronoUnit.DAYS.between(from, to).toDouble()
        // A zero or reversed span, or no width, yields no labels and avoids dividing by zero in x.
        if (days <= 0 || width <= 0) return emptyList()
        // Linear position in plot units: the day offset from from, scaled to width.
        fun x(d: LocalDate) = ChronoUnit.DAYS.between(from, d).toDouble() / days * width
        // The 1e-9 slack keeps labels whose half-width exactly equals the room from being dropped
        // by rounding.
        fun inside(d: LocalDate, text: String) =
            measure(text) / 2 <=
                minOf(x(d) + overhangLeft, width + overhangRight - x(d)) + 1e-9
        val fits = listOf(false, true).flatMap { compact ->
            STEPS.map { step ->
                val ticks = ArrayList<Tick>()
                for (d in dates(from, to, step)) {
                    // Only the first kept label keeps its year in compact mode, so later "MMM"
                    // labels read against it.
                    val s = label(d, step, compact, ticks.isEmpty())
                    if (inside(d, s)) ticks.add(Tick(d, s))
                }
                ticks
            }
        }.filter { ticks ->
            ticks.size <= MAX_LABELS &&
                ticks.zipWithNext().all { (a, b) ->
                    x(b.date) - x(a.date) >= (measure(a.label) + measure(b.label)) / 2 + gap - 1e-9
                }
        }
        fun widest(ticks: List<Tick>) = widestGap(ticks.map { x(it.date) }, width)
        // Candidates come in order: full labels first, then compact, each by ascending step. The
        // first acceptable one is therefore the finest full-label spacing.
        return fits.firstOrNull { it.size >= MIN_LABELS && widest(it) <= MAX_GAP + 1e-9 }
            ?: fits.filter { it.size >= MIN_LABELS }.minByOrNull(::widest)
            ?: fits.maxByOrNull { it.size } ?: emptyList()
    }

    /**
     * Largest distance between neighbouring label centres, including the left and right
     * plot edges, as a share of the width.
     */
    fun widestGap(xs: List<Double>, width: Double): Double {
        // The edges count as positions, so empty margins count as gaps. For example, xs [30, 70]
        // in width 100 gives gaps 30, 40 and 30, so the result is 0.4.
        val all = (listOf(0.0, width) + xs).sorted()
        return all.zipWithNext().maxOf { (a, b) -> b - a } / width
    }

    fun crossings(o: OutlookCurve.Outlook): List<Crossing> {
        val c = o.curve ?: return emptyList()
        val end = o.plotEnd ?: return emptyList()
        // Without a positive reference there is nothing to cross.
        if (o.reference <= 0) return emptyList()
        // Only crossings after the last measurement and within the plot are reported.
        return listOf(Line.WARNING to o.warning, Line.REPLACE to o.replace).mapNotNull { (line, t) ->
            // The replace threshold never yields a crossing.
            if (line == Line.REPLACE) return@mapNotNull null
            // A crossing on the last measurement day is excluded, but one on plotEnd is kept.
            c.reaches(t)?.takeIf {
                it.isAfter(o.last) && !it.isAfter(end)
            }?.let { Crossing(line, it, t) }
        }
    }

    enum class Line { WARNING, REPLACE }

    data class Crossing(val line: Line, val date: LocalDate, val value: Double) {
        val quarter: String get() = OutlookCurve.quarter(date)
    }
}
