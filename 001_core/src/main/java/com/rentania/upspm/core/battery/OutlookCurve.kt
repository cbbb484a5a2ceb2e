package com.rentania.upspm.core.battery

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToLong

/**
 * The outlook of one string: a rising curve through its highest battery at each test,
 * projected to the replace line.
 *
 * The maxima are first made non-decreasing ([BatteryForecast.isotonic]: a battery does
 * not get younger), then an exponential `a·e^(k·t)` is fitted through them, `t` in years
 * from the last test. Its slope grows as the batteries age, which is how the impedance
 * of a lead-acid set climbs towards its end. With a single test the curve comes from
 * how long batteries at that level took to reach the line ([LevelTable]).
 */
object OutlookCurve {

    /** What the outlook was drawn from. */
    enum class Kind {
        /** One test, and no level to project it from. */
        ONE_TEST,
        /** One test, projected by how long batteries at its level took to reach the line. */
        LEVEL,
        /** Two or more tests with a rising curve through them. */
        TREND,
        /** Two or more tests that do not rise. */
        FLAT,
        /** Already at or over the replace line. */
        OVER,
    }

    /** Farthest a crossing is projected, in years after the last test. */
    const val MAX_YEARS = 25.0

    /** How far past the last test an outlook that never crosses is drawn. */
    const val NO_CROSSING_YEARS = 3L

    /** A rise slower than this (a year, as a rate) counts as no rise. */
    const val FLAT_RATE = 0.005

    /** One test on the outlook: its date and its highest battery on the trend line. */
    data class Point(val date: LocalDate, val max: Double)

    /** `a·e^(k·t)`, t in years from [last]. */
    data class Curve(val a: Double, val k: Double, val last: LocalDate) {
        /**
         * Years may be negative, for dates before the last test, which gives values below [a] when
         * k is above zero.
         */
        fun at(yearsFromLast: Double): Double = a * exp(k * yearsFromLast)

        /** The day the curve reaches [v]: [last] when it is already there, null when it never does. */
        fun reaches(v: Double): LocalDate? {
            // A curve that starts at or above the line has already crossed, so the crossing is the
            // last test itself.
            if (a >= v) return last
            if (k <= 0.0 || a <= 0.0) return null
            // For example a = 4, v = 6, k = 0.2 gives ln(1.5) / 0.2 ≈ 2.03 years, about 741 days
            // after [last].
            val t = ln(v / a) / k
            if (t > MAX_YEARS) return null
            // 365.25 days a year, the same scale [years] uses, so the crossing lands on the day
            // the curve gives.
            return last.plusDays((t * 365.25).roundToLong())
        }
    }

    data class Outlook(
        val label: String,
        val kind: Kind,
        val points: List<Point>,
        val first: LocalDate,
        val last: LocalDate,
        /** Where a chart of this outlook ends. */
        val plotEnd: LocalDate?,
        /** Where the projection ends: the crossing, or a few years on when there is none. */
        val projectionEnd: LocalDate?,
        /** How far the dotted projection is drawn. */
        val dottedTo: LocalDate?,
        /** When the curve reaches the replace line. */
        val crossing: LocalDate?,
        val curve: Curve?,
        val reference: Double,
        val warning: Double,
        val replace: Double,
        /** The value scale a chart draws the curve against. */
        val yLow: Double,
        val yHigh: Double,
        val caption: String,
    ) {
        /** [n] dates evenly spread over [from]..[to], each with the curve's value there. */
        fun sample(from: LocalDate, to: LocalDate, n: Int): List<Pair<LocalDate, Double>> {
            val c = curve ?: return emptyList()
            val days = ChronoUnit.DAYS.between(from, to)
            // With fewer than two samples, or a range that does not run forward, only [from] is
            // sampled.
            if (n < 2 || days <= 0) return listOf(from to c.at(years(last, from)))
            return (0 until n).map { i ->
                val d = from.plusDays(Math.round(days.toDouble() * i / (n - 1)))
                d to c.at(years(last, d))
            }
        }
    }

    /** The year and quarter of a date, the way the reports word it: "Q3 2027". */
    fun quarter(d: LocalDate): String = "Q${(d.monthValue - 1) / 3 + 1} ${d.year}"

    /**
     * The string to chart first: the worst trend's, else the one whose latest test sits
     * highest against its reference; null without tests.
     */
    fun subject(f: BatteryForecast.Forecast): String? {
        f.worstTrend?.let { return it.label }
        // Only the latest test of each string is compared.
        val latest = f.points.groupBy { it.label }.values.map { ps -> ps.maxBy { it.date } }
        // Strings with a reference are ranked by ratio; raw values are used only when no string
        // has one.
        return (latest.filter { it.reference > 0 }.maxByOrNull { it.trendMax / it.reference }
            ?: latest.maxByOrNull { it.trendMax })?.label
    }

    /** The outlook through [label]'s tests ([subject] when null), without projecting a single test. */
    fun of(f: BatteryForecast.Forecast, label: String? = null): Outlook? {
        val l = label ?: subject(f) ?: return null
        return build(f, l, project = false)
    }

    /** The outlook of [label], a single test projected from its level. */
    fun projected(f: BatteryForecast.Forecast, label: String): Outlook? = build(f, label, project = true)

    private fun build(f: BatteryForecast.Forecast, label: String, project: Boolean): Outlook? {
        val ps = f.points.filter { it.label == label }.sortedBy { it.date }
        if (ps.isEmpty()) return null
        // Several strings tested on one day would not be one label; one test a day is kept.
        val byDay = ps.groupBy { it.date }.map { (d, same) -> same.maxBy { it.trendMax }.let { Point(d, it.trendMax) } }
        val first = byDay.first().date
        val last = byDay.last().date
        // The latest test's reference sets all three lines.
        val reference = ps.last().reference
        val warning = reference * f.warningFactor
        val replace = reference * f.replaceFactor
        val lastMax = byDay.last().max

        var kind: Kind
        var curve: Curve? = null
        var months: Double? = null
        if (byDay.size >= 2) {
            // The fit sees the non-decreasing maxima, so a reading that dropped does not pull the
            // curve down.
            val env = BatteryForecast.isotonic(byDay.map { it.max })
            val ts = byDay.map { years(last, it.date) }
            val (a, k) = expFit(ts, env)
            // The curve never falls, because k is clamped at zero, but the kind is judged on the
            // unclamped k. A negative k therefore counts as FLAT.
            curve = Curve(a, maxOf(k, 0.0), last)
            kind = if (k < FLAT_RATE) Kind.FLAT else Kind.TREND
        } else {
            kind = Kind.ONE_TEST
            if (project && reference > 0 && lastMax > 0) {
                // The tables run to a line at 1.5; the ratio is read on that scale.
                val ratio = lastMax / reference * (LevelTable.TECH_CONNECT_2026.line / f.replaceFactor)
                // Replacement-table months on every step: the warning table's run only to the warning line.
                months = LevelTable.levelMonths(ratio, LevelTable.TECH_CONNECT_2026, LevelTable.TECH_CONNECT_2026,
                    quarter = false)?.months
                // Without a positive month count the outlook stays ONE_TEST and has no curve.
                months?.takeIf { it > 0 }?.let { m ->
                    curve = Curve(lastMax, ln(replace / lastMax) / (m / 12.0), last)
                    kind = Kind.LEVEL
                }
            }
        }
        // OVER overrides any fit. It needs a reference, since without one replace is 0 and every
        // value would count as over.
        if (reference > 0 && lastMax >= replace) kind = Kind.OVER

        val crossing = if (reference <= 0) null
            else if (kind == Kind.OVER) last
            else curve?.reaches(replace)
        val projectionEnd = when {
            curve == null -> null
            crossing != null -> maxOf(crossing, last)
            else -> last.plusYears(NO_CROSSING_YEARS)
        }
        val plotEnd = projectionEnd?.let { maxOf(it, last.plusYears(1)).plusMonths(3) }
        val values = byDay.map { it.max }
        val top = maxOf(values.max(), replace)
        // Lowest positive value among the readings and the reference, falling back to the lowest
        // reading when none is positive.
        val bottom = listOf(values.min(), reference).filter { it > 0 }.minOrNull() ?: values.min()
        // The scale is rounded to half units. For example a bottom of 4.3 gives floor(6.88) / 2 =
        // 3.0, and a top of 6 gives ceil(13.2) / 2 = 7.0.
        val yLow = maxOf(0.0, floor(bottom * 0.8 * 2) / 2)
        val yHigh = ceil(top * 1.1 * 2) / 2

        val caption = caption(kind, byDay, reference, replace, crossing, months, last)
        // When both ends round to the same value, such as all zeros, the top is lifted by 1 so the
        // scale has height.
        return Outlook(label, kind, byDay, first, last, plotEnd, projectionEnd, projectionEnd, crossing, curve,
            reference, warning, replace, yLow, if (yHigh > yLow) yHigh else yLow + 1.0, caption)
    }

    private fun caption(
        kind: Kind,
        ps: List<Point>,
        reference: Double,
        replace: Double,
        crossing: LocalDate?,
        months: Double?,
        last: LocalDate,
    ): String {
        val lastMax = ps.last().max
        return when {
            // This case comes first because with no reference replace is 0 and every later wording
            // would mislead.
            reference <= 0 ->
                "No reference on file, so the highest battery (%.2f mΩ) cannot be held against the replacement line."
                    .format(Locale.US, lastMax)
            kind == Kind.OVER ->
                "The highest battery is at %.2f mΩ, already over the replacement line (%.2f mΩ)."
                    .format(Locale.US, lastMax, replace)
            kind == Kind.TREND && crossing != null ->
                "Over %d tests the highest battery rose from %.2f to %.2f mΩ; on this curve it reaches the replacement line (%.2f mΩ) in %s."
                    .format(Locale.US, ps.size, ps.first().max, lastMax, replace, quarter(crossing))
            // A TREND has k at or above FLAT_RATE, so a missing crossing here means one past
            // MAX_YEARS.
            kind == Kind.TREND ->
                "Over %d tests the highest battery rose from %.2f to %.2f mΩ; on this curve it stays under the replacement line (%.2f mΩ) past %d."
                    .format(Locale.US, ps.size, ps.first().max, lastMax, replace, last.plusYears(MAX_YEARS.toLong()).year)
            kind == Kind.FLAT ->
                "Over %d tests the highest battery held at about %.2f mΩ; on this curve no replacement date follows yet (line %.2f mΩ)."
                    .format(Locale.US, ps.size, lastMax, replace)
            kind == Kind.LEVEL && crossing != null && months != null ->
                "One test so far: at %.2f times its reference, batteries at this level took about %.0f months to reach the replacement line (%.2f mΩ), %s on this curve."
                    .format(Locale.US, lastMax / reference, months, replace, quarter(crossing))
            else ->
                "One test so far: the highest battery reads %.2f mΩ against the %.2f mΩ replacement line; a second test will show the trend."
                    .format(Locale.US, lastMax, replace)
        }
    }

    /** Least squares of ln(y) on t: (a, k) of `a·e^(k·t)`. Non-positive values are left out. */
    private fun expFit(ts: List<Double>, ys: List<Double>): Pair<Double, Double> {
        // ln needs positive values.
        val pairs = ts.zip(ys).filter { it.second > 0 }
        if (pairs.isEmpty()) return 0.0 to 0.0
        val lastY = pairs.last().second
        // A single usable point gives a flat curve at that value.
        if (pairs.size < 2) return lastY to 0.0
        val mt = pairs.map { it.first }.average()
        val ml = pairs.map { ln(it.second) }.average()
        val stt = pairs.sumOf { (it.first - mt) * (it.first - mt) }
        // All points on one date leave no spread to fit a slope.
        if (stt <= 0.0) return lastY to 0.0
        val k = pairs.sumOf { (it.first - mt) * (ln(it.second) - ml) } / stt
        // The intercept of the line in ln(y) gives a = e^intercept.
        return exp(ml - k * mt) to k
    }

    /** Years from [from] to [to]. */
    private fun years(from: LocalDate, to: LocalDate): Double = ChronoUnit.DAYS.between(from, to) / 365.25
}
