package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.OutlookAxis
import com.rentania.upspm.core.battery.OutlookCurve
import com.rentania.upspm.core.battery.OutlookKnee
import com.rentania.upspm.core.visit.ChecklistItem
import com.rentania.upspm.core.visit.NarrativeReadings
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The parts of the HTML ("Ohmee") report that the other reports and screens share: escaping,
 * embedded figures, the load, the budget date, what counts as routine on the checklist, and the
 * battery outlook drawn as SVG.
 */
object OhmeeReport {

    /** Text made safe inside HTML, in element content and in quoted attributes alike. */
    fun esc(s: String): String {
        val sb = StringBuilder(s.length + 16)
        // Each character is mapped once, so text that is already escaped gets escaped again.
        // Escaping both quote kinds makes the result fit single- and double-quoted attributes.
        for (c in s) when (c) {
            '&' -> sb.append("&amp;")
            '<' -> sb.append("&lt;")
            '>' -> sb.append("&gt;")
            '"' -> sb.append("&quot;")
            '\'' -> sb.append("&#39;")
            else -> sb.append(c)
        }
        return sb.toString()
    }

    /**
     * A picture carried inside the page as a `data:` URI, with its size in pixels. [info] marks
     * the Generex info screen, which is printed apart from the table readings.
     */
    class Figure(val dataUri: String, val width: Int, val height: Int, val info: Boolean = false)

    // ---- The load --------------------------------------------------------------------------

    /**
     * The unit's load in percent from the visit's own readings (carried readings left out): the
     * highest load percentage read, else the output kW over the kW rating, else the output kVA
     * over the kVA rating, the rule [NarrativeReadings.measured] states the load by. Null when
     * nothing gives one, or when the figure is outside 0 to 150 and so cannot be a load.
     */
    fun loadPct(visit: Visit): Double? {
        val rs = NarrativeReadings.today(visit, null)
        val u = visit.unit
        fun of(q: NarrativeReadings.Q) = rs.filter { it.side == NarrativeReadings.Side.OUTPUT && it.q == q }
        val load = of(NarrativeReadings.Q.LOAD)
        // A total kW figure is used alone, so the power is never counted twice.
        val kwDirect = of(NarrativeReadings.Q.KW_TOTAL).take(1).ifEmpty { of(NarrativeReadings.Q.KW) }
            .filter { it.num.isNotEmpty() }
        val watts = of(NarrativeReadings.Q.W)
        val kvaDirect = of(NarrativeReadings.Q.KVA).filter { it.num.isNotEmpty() }
            .ifEmpty { of(NarrativeReadings.Q.VA).map { it.copy(value = it.value / 1000) } }
        val kw = when {
            kwDirect.isNotEmpty() -> kwDirect.sumOf { it.value }
            watts.isNotEmpty() -> watts.sumOf { it.value / 1000 }
            else -> null
        }
        val kva = kvaDirect.takeIf { it.isNotEmpty() }?.sumOf { it.value }
        /**
         * Ratings of zero or less are ignored, so the load is never divided by zero.
         */
        val kwRating = u.kw?.takeIf { it > 0 }
        val kvaRating = u.kva?.takeIf { it > 0 }
        /**
         * The first source that gives a figure wins. Load readings of 42 and 47 give 47. Without
         * them, 6 kW on a 10 kW rating gives 60.
         */
        val pct = load.takeIf { it.isNotEmpty() }?.maxOf { it.value }
            ?: kw?.let { k -> kwRating?.let { k / it * 100 } }
            ?: kva?.let { k -> kvaRating?.let { k / it * 100 } }
        /**
         * Both ends are kept: 150.0 is returned and 150.1 gives null.
         */
        return pct?.takeIf { it in 0.0..150.0 }
    }

    // ---- The budget date -------------------------------------------------------------------

    /** The year and quarter of [d], as the outlook words it: `Q3 2027`. */
    fun quarterOf(d: LocalDate): String = OutlookCurve.quarter(d)

    /**
     * Locale.US keeps the month abbreviations in English whatever the device locale.
     */
    private val MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)

    /**
     * When to budget the battery replacement, and why: "Now" when the forecast's plan-by date
     * has been reached, else its quarter; blank without a date. The basis is a lower-case clause
     * without a closing stop, so it reads after "No budget date yet: " as well as on its own.
     */
    fun budgetBy(forecast: BatteryForecast.Forecast?, today: LocalDate): Pair<String, String> {
        val f = forecast ?: return "" to "no battery readings on file to trend"
        val life = BatteryForecast.lifeWord(f.serviceLifeYears)
        val by = f.planBy ?: return "" to when {
            f.lithium -> "lithium-ion modules are planned by age, and no installation date is on record"
            f.points.isEmpty() -> "no battery readings on file to trend"
            else -> "no installation date on record, and the readings do not yet show a rise " +
                "toward the replace line"
        }
        // A plan-by date equal to today already counts as reached.
        val value = if (!by.isAfter(today)) "Now" else quarterOf(by)
        val ageEnd = f.ageBasedEnd
        // The trend decides when its projected crossing of the replace line comes before the end
        // of the service life.
        val crossing = if (f.lithium) null else OutlookCurve.of(f)?.crossing
        val installed = f.installed?.let { " from the ${it.format(MONTH)} installation" }.orEmpty()
        val heat = if (f.heatFactor < 1.0) ", shortened for heat" else ""
        val basis = when {
            // Batteries past the replace line only explain the date once that date has come.
            f.replaceNow.isNotEmpty() && !by.isAfter(today) ->
                "batteries already read past the replace line"
            // On a tie between the crossing and the age-based end, the age-based end decides.
            crossing != null && (ageEnd == null || crossing.isBefore(ageEnd)) -> {
                val who = f.worstTrend?.label?.let { "String $it's highest battery" } ?: "the highest battery"
                (if (crossing.isAfter(today)) "$who is projected to reach the replace line in ${quarterOf(crossing)}"
                else "$who has reached the replace line on its trend") +
                    (if (ageEnd != null) ", ahead of the end of its $life service life" else "")
            }
            ageEnd != null -> "the end of a $life service life$installed$heat"
            else -> "the readings' trend toward the replace line"
        }
        return value to basis
    }

    // ---- Battery work and the checklist ----------------------------------------------------

    private val BATTERY_WORDS = Regex("""(?i)\b(batter(?:y|ies)|jars?|blocks?|cells?|modules?)\b""")
    private val REPLACE_WORDS = Regex("""(?i)\b(replac\w*|swap\w*|install\w*|change\w*|new)\b""")

    /** Whether an action asks for battery work: replacing, swapping or installing batteries. */
    fun coversBatteryWork(actionText: String): Boolean =
        BATTERY_WORDS.containsMatchIn(actionText) && REPLACE_WORDS.containsMatchIn(actionText)

    /** Work done on the spot during the visit. */
    private val DONE_ON_SITE = Regex(
        """(?i)\b(cleaned|vacuumed|dusted|wiped|replaced|changed|tightened|re-?torqued|torqued|adjusted|""" +
            """reset|cleared|updated|re-?seated|corrected|lubricated)\b""",
    )

    /** Words that leave something open. */
    private val STILL_OPEN = Regex(
        """(?i)\b(recommend\w*|needs?|should|requir\w*|fail\w*|damag\w*|leak\w*|corro\w*|swell\w*|""" +
            """bulg\w*|crack\w*|burn\w*|alarms?|faults?|replace|quote\w*|order\w*|unable|not working)\b""",
    )

    /**
     * Whether a flagged checklist answer is routine rather than a problem: one of the item's
     * stock answers, a plain "normal", or work done on the spot with nothing left open
     * ("Filters replaced").
     */
    fun routine(item: ChecklistItem, comment: String): Boolean {
        // Surrounding spaces and trailing stops are dropped, so "Filters replaced. " matches the
        // stock answer "Filters replaced".
        val c = comment.trim().trimEnd('.').trim()
        if (c.isBlank()) return false
        if (item.quickPicks.any { it.trim().equals(c, ignoreCase = true) }) return true
        if (ChecklistComments.normal(c)) return true
        // "Filters replaced, needs a new belt" is not routine because of "needs". The bare
        // `replace` in STILL_OPEN does not match "replaced", because of the word boundary.
        return DONE_ON_SITE.containsMatchIn(c) && !STILL_OPEN.containsMatchIn(c)
    }

    // ---- The outlook as SVG ----------------------------------------------------------------

    /**
     * The battery outlook of String [label] drawn as an SVG [w] by [h] pixels: the same tests,
     * curve, projection, lines, crossings and knee as the Word report's [OutlookChart]. Null when
     * the string has no outlook to draw.
     */
    fun outlookChart(
        forecast: BatteryForecast.Forecast,
        label: String,
        w: Int,
        h: Int,
        today: LocalDate,
    ): String? {
        if (forecast.lithium) return null
        val o = OutlookCurve.projected(forecast, label) ?: return null
        // A non-positive reference gives no chart.
        if (o.points.isEmpty() || o.reference <= 0.0) return null
        val p = OutlookChart.plot(o, today)
        // The plot's box inside the picture: room on the left for the value labels and below
        // for the month labels.
        val left = 44.0
        val right = 12.0
        val top = 12.0
        val bottom = 26.0
        // The plot is never narrower or shorter than 10 pixels. With w = 40, 40 - 44 - 12 = -16
        // becomes 10.
        val pw = (w - left - right).coerceAtLeast(10.0)
        val ph = (h - top - bottom).coerceAtLeast(10.0)
        fun x(d: LocalDate) = left + OutlookChart.x(p, d) * pw
        // SVG y grows downward, so yMin is drawn at the bottom of the box and yMax at the top.
        fun y(v: Double) = top + (1 - (v - p.yMin) / (p.yMax - p.yMin)) * ph
        // Locale.US keeps a dot as the decimal point. A comma would break the point lists and
        // attributes.
        fun f(d: Double) = "%.1f".format(Locale.US, d)
        fun path(points: List<Pair<LocalDate, Double>>) =
            points.joinToString(" ") { (d, v) -> "${f(x(d))},${f(y(v))}" }

        val font = 11.0
        val sb = StringBuilder()
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $w $h\" width=\"$w\" height=\"$h\" ")
            .append("role=\"img\" aria-label=\"${esc("Battery outlook, String ${o.label}")}\" ")
            .append("font-family=\"Arial, Helvetica, sans-serif\" font-size=\"${f(font)}\">")
        sb.append("<rect x=\"0\" y=\"0\" width=\"$w\" height=\"$h\" fill=\"#ffffff\"/>")

        // The value grid and its labels.
        var v = p.yMin
        // The small tolerance keeps the top gridline when repeated additions of yStep land just
        // past yMax.
        while (v <= p.yMax + 1e-9) {
            val yy = f(y(v))
            sb.append("<line x1=\"${f(left)}\" y1=\"$yy\" x2=\"${f(left + pw)}\" y2=\"$yy\" stroke=\"#e7e6e6\" stroke-width=\"1\"/>")
            sb.append("<text x=\"${f(left - 5)}\" y=\"$yy\" text-anchor=\"end\" dominant-baseline=\"middle\" fill=\"#595959\">")
                .append(OutlookChart.valueText(v, p.yStep)).append("</text>")
            v += p.yStep
        }
        sb.append("<line x1=\"${f(left)}\" y1=\"${f(top + ph)}\" x2=\"${f(left + pw)}\" y2=\"${f(top + ph)}\" stroke=\"#808080\" stroke-width=\"1\"/>")

        // The month labels, as many as fit the width.
        val ticks = OutlookAxis.ticks(
            p.from, p.to, pw, { s -> s.length * font * 0.55 }, gap = 10.0,
            overhangLeft = left, overhangRight = right,
        )
        for (t in ticks) {
            val xx = f(x(t.date))
            sb.append("<line x1=\"$xx\" y1=\"${f(top + ph)}\" x2=\"$xx\" y2=\"${f(top + ph + 4)}\" stroke=\"#808080\" stroke-width=\"1\"/>")
            sb.append("<text x=\"$xx\" y=\"${f(top + ph + 16)}\" text-anchor=\"middle\" fill=\"#595959\">${esc(t.label)}</text>")
        }

        // The warning and replace lines.
        for ((value, colour) in listOf(o.warning to "#ffc000", o.replace to "#ff0000")) {
            // A line whose value falls outside the plotted range is left out rather than drawn
            // outside the box.
            if (value < p.yMin || value > p.yMax) continue
            val yy = f(y(value))
            sb.append("<line x1=\"${f(left)}\" y1=\"$yy\" x2=\"${f(left + pw)}\" y2=\"$yy\" stroke=\"$colour\" stroke-width=\"2\" stroke-opacity=\"0.85\"/>")
        }
        // Today.
        if (p.inside(today)) {
            val xx = f(x(today))
            sb.append("<line x1=\"$xx\" y1=\"${f(top)}\" x2=\"$xx\" y2=\"${f(top + ph)}\" stroke=\"#a6a6a6\" stroke-width=\"1\" stroke-dasharray=\"4 3\"/>")
            sb.append("<text x=\"${f(x(today) + 3)}\" y=\"${f(top + 10)}\" fill=\"#a6a6a6\">Today</text>")
        }
        // The curve through the tests and its dotted projection.
        if (p.fitted.size >= 2)
            sb.append("<polyline points=\"${path(p.fitted)}\" fill=\"none\" stroke=\"#1f4e79\" stroke-width=\"2\"/>")
        if (p.projected.size >= 2)
            sb.append("<polyline points=\"${path(p.projected)}\" fill=\"none\" stroke=\"#404040\" stroke-width=\"1.5\" stroke-dasharray=\"2 3\"/>")
        // The tests.
        for ((d, value) in p.tests) {
            sb.append("<circle cx=\"${f(x(d))}\" cy=\"${f(y(value))}\" r=\"3.5\" fill=\"#1f4e79\" stroke=\"#ffffff\" stroke-width=\"1\">")
                .append("<title>${esc("${ReportTokens.formatDate(d.toString())}: %.2f m\u03A9".format(Locale.US, value))}</title></circle>")
        }
        // The crossings, named by their quarters.
        fun mark(d: LocalDate, value: Double, colour: String, text: String) {
            val xx = x(d)
            val yy = y(value)
            sb.append("<circle cx=\"${f(xx)}\" cy=\"${f(yy)}\" r=\"4.5\" fill=\"$colour\" stroke=\"#ffffff\" stroke-width=\"1\"/>")
            // A label near the right edge is set to the left of its mark.
            val anchor = if (xx > left + pw * 0.75) "end" else "start"
            val tx = if (anchor == "end") xx - 6 else xx + 6
            sb.append("<text x=\"${f(tx)}\" y=\"${f(yy - 6)}\" text-anchor=\"$anchor\" font-weight=\"bold\" fill=\"$colour\">${esc(text)}</text>")
        }
        p.crossings.forEach { mark(it.date, it.value, "#bf8f00", "Warning ${it.quarter}") }
        p.replaceAt?.let { mark(it, o.replace, "#c00000", "Replace ${quarterOf(it)}") }
        p.knee?.let { k ->
            val xx = x(k.date)
            val yy = y(k.value)
            // A diamond 5 pixels from centre to each point.
            sb.append("<path d=\"M ${f(xx)} ${f(yy - 5)} L ${f(xx + 5)} ${f(yy)} L ${f(xx)} ${f(yy + 5)} L ${f(xx - 5)} ${f(yy)} Z\" fill=\"#7030a0\"/>")
            sb.append("<text x=\"${f(xx + 7)}\" y=\"${f(yy + 12)}\" fill=\"#7030a0\">")
                .append(esc("${OutlookKnee.shortLabel(k.date, today)} ${k.quarter}")).append("</text>")
        }
        sb.append("</svg>")
        return sb.toString()
    }
}
