package com.rentania.upspm.core.battery

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Where the outlook curve bends: the start of its steep rise. [Knee.x] and
 * [Knee.y] place it on the chart; the search itself is [strongestBend].
 */
object OutlookKnee {

    const val LABEL = "steep rise starts"
    const val LABEL_BEGAN = "steep rise began"
    const val SHORT = "rise starts"
    const val SHORT_BEGAN = "rise began"

    /** A knee after the visit reads as starting, one on or before it as begun. */
    fun label(knee: LocalDate, visit: LocalDate) =
        if (knee.isAfter(visit)) LABEL else LABEL_BEGAN

    fun shortLabel(knee: LocalDate, visit: LocalDate) =
        if (knee.isAfter(visit)) SHORT else SHORT_BEGAN

    /** The year and quarter the knee is labeled with, the way the chart words it. */
    fun quarterLabel(knee: LocalDate) = OutlookCurve.quarter(knee)

    /** The knee over an already-built [OutlookCurve.Outlook]'s own span, from the
     *  first test to the plot end (or the last test when there is none). */
    fun of(o: OutlookCurve.Outlook): Knee? {
        val first = o.first
        // The plot end, when set, extends the span past the last test so a knee ahead of the data
        // can be found.
        val last = o.plotEnd ?: o.last
        return knee(o, first, last)
    }

    /**
     * Reads the curve's bend on [tMin, tMax] in normalized chart coordinates:
     * x and y run 0..1 across the panel.
     *
     * [yLow]/[yHigh] are the value scale the curve is drawn against; they
     * default to the model's own span.
     *
     * null means it can't be read: no curve, too few tests to fit, an empty
     * scale or window, or no bend found within the panel.
     */
    fun knee(
        o: OutlookCurve.Outlook,
        tMin: Double,
        tMax: Double,
        yLow: Double = o.yLow,
        yHigh: Double = o.yHigh,
    ): Knee? {
        val c = o.curve ?: return null
        if (o.points.size < MIN_TESTS || tMax <= tMin || yHigh <= yLow) return null
        val from = (if (o.points.size >= 2) o.first
                    else o.last).toEpochDay().toDouble()
        val last = (o.plotEnd ?: o.last).toEpochDay().toDouble()
        // The search runs only where the data span and the requested window overlap.
        val a = max(from, tMin); val b = min(last, tMax)
        if (b <= a) return null
        // The curve's year axis starts at the last test, which is also the boundary the fallbacks
        // use for "after the data".
        val lastDay = o.last.toEpochDay().toDouble()
        val off = offLimits(o)
        val near = offLimits(o, quarter = false)

        // Curve value at an epoch day; the curve's time axis is years from the last test.
        fun valueAt(day: Double): Double = c.at((day - lastDay) / 365.25)

        // The first pass only limits days when off-limits windows exist; then the knee must fall
        // after the last test and outside every window.
        val (x, kappa) = strongestBend(::valueAt, a, b, tMin, tMax, yLow, yHigh,
            allowed = { d -> if (off.isEmpty()) true else d > lastDay && off.none { d in it } })
            // Fallbacks, each looser than the last: no edge margin, then the
            // narrower off-limits windows on either side of the last test, then
            // any day after it, then anywhere with the default margin.
            ?: strongestBend(::valueAt, a, b, tMin, tMax, yLow, yHigh, edge = 0.0,
                allowed = { d -> d > lastDay && off.none { d in it } })
            ?: strongestBend(::valueAt, a, b, tMin, tMax, yLow, yHigh, edge = 0.0,
                allowed = { d -> near.none { d in it } })
            ?: strongestBend(::valueAt, a, b, tMin, tMax, yLow, yHigh, edge = 0.0,
                allowed = { d -> d > lastDay })
            ?: strongestBend(::valueAt, a, b, tMin, tMax, yLow, yHigh)
            ?: return null

        // Maps x back to an epoch day across the whole panel, not just [a, b]: tMin=0, tMax=1000
        // and x=0.25 give day 250.
        val day = tMin + x * (tMax - tMin)
        val value = valueAt(day)
        // y uses the same scale as the search, so a value of 80 on a 60..100 scale sits at y=0.5.
        return Knee(
            date = LocalDate.ofEpochDay(Math.round(day)),
            value = value,
            x = x,
            y = (value - yLow) / (yHigh - yLow),
            kappa = kappa,   // bend in the plot's scale, a relative score, not physical
        )
    }

    fun knee(
        o: OutlookCurve.Outlook,
        tMin: LocalDate,
        tMax: LocalDate,
        yLow: Double = o.yLow,
        yHigh: Double = o.yHigh,
    ): Knee? = knee(o, tMin.toEpochDay().toDouble(), tMax.toEpochDay().toDouble(), yLow, yHigh)

    /**
     * Samples [f] across [a, b] in normalized coordinates and returns the x of
     * the strongest upward bend with its curvature, or null when none is found.
     * Only samples below the panel's top, at least [edge] from either side and
     * on days [allowed] accepts are considered.
     */
    fun strongestBend(
        f: (Double) -> Double,
        a: Double,
        b: Double,
        tMin: Double,
        tMax: Double,
        yLow: Double,
        yHigh: Double,
        edge: Double = EDGE,
        allowed: (Double) -> Boolean = { true },
    ): Pair<Double, Double>? {
        val span = tMax - tMin
        val range = yHigh - yLow
        val x0 = (a - tMin) / span
        val x1 = (b - tMin) / span
        val h = (x1 - x0) / (SAMPLES - 1)
        if (h <= 0.0) return null
        // Each sample is rescaled so 0..1 spans the value scale; with 600 samples h is a 599th of
        // the visible stretch, e.g. x0=0.2, x1=0.8 gives h≈0.001.
        val ys = DoubleArray(SAMPLES) { i -> (f(tMin + (x0 + i * h) * span) - yLow) / range }
        // Stop at the first sample above the top of the panel.
        val end = ys.indexOfFirst { it > 1.0 }.let { if (it < 0) SAMPLES else it }
        val lo = edge
        val hi = 1.0 - edge
        val xs = ArrayList<Double>()
        val ks = ArrayList<Double>()
        // Central differences need a neighbour on each side, so the first sample and the one
        // before end are never candidates; this keeps every ys[i + 1] below the top.
        for (i in 1 until end - 1) {
            val x = x0 + i * h
            if (x < lo || x > hi || !allowed(tMin + x * span)) continue
            val d1 = (ys[i + 1] - ys[i - 1]) / (2 * h)
            val d2 = (ys[i + 1] - 2 * ys[i] + ys[i - 1]) / (h * h)
            xs.add(x)
            // Curvature of upward bends only.
            ks.add(max(0.0, d2) / (1 + d1 * d1).pow(1.5))
        }
        if (ks.isEmpty()) return null
        val peak = ks.indices.maxBy { ks[it] }
        // A near-zero peak means the stretch is straight or only bends downward, which counts as
        // no knee rather than an arbitrary point.
        if (ks[peak] < 1e-6) return null
        return xs[peak] to ks[peak]
    }

    /** A knee: its date and curve value, its chart position [x]/[y] and its
     *  curvature [kappa]. */
    data class Knee(val date: LocalDate, val value: Double,
                    val x: Double, val y: Double, val kappa: Double) {
        val year get() = date.year
        val quarter get() = quarterLabel(date)
    }

    /** Fewest tests a knee is read from. */
    const val MIN_TESTS = 3
    const val SAMPLES = 600
    const val EDGE = 0.05    // margin kept clear at each side of the panel
    const val CLEAR_PX = 30.0
    /** Days an off-limits window reaches each way from its test when quarters are on. */
    const val CLEAR_DAYS = 92.0
    /** Padding added to both ends of every off-limits window. */
    const val PAD_DAYS = 15.0

    /** Day windows around tests whose max sits measurably off its own isotonic
     *  envelope. Each spans the neighbouring tests, at least [CLEAR_DAYS] either
     *  way when [quarter] is set, plus [PAD_DAYS] on both ends. */
    fun offLimits(o: OutlookCurve.Outlook, quarter: Boolean = true): List<ClosedFloatingPointRange<Double>> {
        val n = o.points.size
        // An isotonic envelope needs at least two tests before any max can stand off it.
        if (n < 2) return emptyList()
        val raw = o.points.map { it.max }
        val env = BatteryForecast.isotonic(raw)
        val days = o.points.map { it.date.toEpochDay().toDouble() }
        return (0 until n)
            .filter { abs(raw[it] - env[it]) > env[it] * 0.005 }
            .map { i ->
                val quietQuarter = if (quarter) CLEAR_DAYS else 0.0
                // Reaches back to the previous test, or to CLEAR_DAYS before this one if that is
                // earlier; the first test uses itself as its neighbour. E.g. days 100 and 400 with
                // quarters on give a start of min(100, 308)=100, padded to 85.
                val a = min(days.getOrNull(i - 1) ?: days[i], days[i] - quietQuarter)
                val b = max(days.getOrNull(i + 1) ?: days[i], days[i] + quietQuarter)
                (a - PAD_DAYS)..(b + PAD_DAYS)
            }
    }
}
