package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.OutlookAxis
import com.rentania.upspm.core.battery.OutlookCurve
import com.rentania.upspm.core.battery.OutlookKnee
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitDay
import com.rentania.upspm.core.visit.WorkOrderTime
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * The battery outlook chart of the Word report, printed after the string charts and beside the
 * [TrendChart]s: one string's highest battery at each test, the curve fitted through them, its
 * dotted projection to the replace line, the warning and replace lines, today, and where the
 * curve's steep rise starts. The chart part carries its values itself (no workbook), and the
 * month labels under the plot are placed by [OutlookAxis] rather than by Word's own axis.
 */
object OutlookChart {

    /** Drawing id of the chart in the document; the string charts use 1001 on, the trends 1990 on. */
    private const val DOC_PR_ID = 1980

    /** Height over width. */
    private const val ASPECT = 0.46

    /** The smallest height, 2 in. */
    private const val MIN_HEIGHT_EMU = 1828800L

    /**
     * 914400 EMU to the inch over 1440 twips to the inch gives 635 EMU per twip. Sizes are rounded
     * down to whole twips so that the drawing extent and the table widths, which are given in
     * twips, agree.
     */
    private const val EMU_PER_TWIP = 635L
    /**
     * 914400 EMU to the inch over 72 points to the inch gives 12700 EMU per point.
     */
    private const val EMU_PER_PT = 12700.0

    // Where the plot sits inside the chart, as shares of its width and height.
    private const val PLOT_X = 0.085
    /**
     * PLOT_Y of 0.24 leaves the top quarter for the title and the legend. PLOT_Y + PLOT_H = 0.84
     * leaves the bottom 0.16 for the month labels.
     */
    private const val PLOT_Y = 0.24
    /**
     * PLOT_X + PLOT_W = 0.96, so 0.04 of the width is left on the right. The manual layout and the
     * label overhangs in render both read these shares, so they change together.
     */
    private const val PLOT_W = 0.875
    private const val PLOT_H = 0.6

    /** Label font size in points, and the share of it an average character takes. */
    private const val LABEL_PT = 7.0
    /**
     * A label's estimated width is its characters × 7 pt × 0.52. An 8-character month label comes
     * to about 29.1 pt.
     */
    private const val CHAR_EM = 0.52

    // Colours: the tests and curve, the projection, the two lines and today.
    private const val INK = "1F4E79"
    private const val PROJECTION = "404040"
    private const val WARNING = "FFC000"
    private const val REPLACE = "FF0000"
    private const val TODAY = "A6A6A6"
    private const val KNEE = "7030A0"

    // Dates are written as Excel serial numbers in the 1900 date system.
    private const val EPOCH_1900 = -25569L
    /**
     * Epoch day 0 gives serial 25569, and each day adds 1. This matches date1904 = 0 in the chart
     * part.
     */
    private fun serial(d: LocalDate) = (d.toEpochDay() - EPOCH_1900).toDouble()
    private fun num(d: Double) = XlsxWriter.num(d)

    /** The forecast, the string's outlook and the day the chart is drawn for. */
    class Data(
        val forecast: BatteryForecast.Forecast,
        val today: LocalDate,
        /** The charted string's outlook: the forecast's subject string, else the worst. */
        val outlook: OutlookCurve.Outlook?,
    ) {
        /**
         * A chart needs a string with a reference and at least one test; a lithium set gets no
         * outlook chart.
         */
        val available: Boolean
            get() = !forecast.lithium && outlook != null && outlook.reference > 0.0 && outlook.points.isNotEmpty()

        /** Where the curve's steep rise starts, on the chart's own span and scale. */
        val knee: OutlookKnee.Knee? by lazy { outlook?.takeIf { available }?.let { plot(it, today).knee } }

        /** The words under the chart. */
        fun caption(): String {
            // With no outlook the caption is empty, and wordRow then writes an empty caption
            // paragraph.
            val o = outlook ?: return ""
            return buildString {
                // The string is named when the unit has several.
                if (forecast.points.map { it.label }.distinct().size > 1) append("String ${o.label}: ")
                append(o.caption.trim())
                // Locale.US keeps a decimal point whatever the default locale is, e.g. "Warning
                // 4.25".
                append(" Warning %.2f, replace %.2f m\u03A9.".format(Locale.US, o.warning, o.replace))
                // knee is null when the chart is not available, so the sentence is left out.
                knee?.let { append(" The curve's ${OutlookKnee.label(it.date, today)} ${it.quarter}.") }
            }.trim()
        }
    }

    /**
     * The chart data for [visit]: the battery forecast over its history, and the outlook of the
     * string the forecast puts first.
     */
    fun data(
        visit: Visit,
        history: List<Visit>,
        today: LocalDate = VisitDay.of(WorkOrderTime.resolved(visit, history)),
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
    ): Data {
        val forecast = BatteryForecast.forVisit(visit, history, today, profile)
        // When there is no subject string, or its projection gives null, this falls back to
        // OutlookCurve.of.
        val outlook = OutlookCurve.subject(forecast)?.let { OutlookCurve.projected(forecast, it) }
            ?: OutlookCurve.of(forecast)
        return Data(forecast, today, outlook)
    }

    /** The chart width for a text column [textEmu] wide: the whole column, in whole twips. */
    fun widthFor(textEmu: Long): Long =
        textEmu.coerceAtLeast(EMU_PER_TWIP) / EMU_PER_TWIP * EMU_PER_TWIP

    /** The chart height for [width], in whole twips and never under 2 in. */
    fun heightFor(width: Long): Long =
        maxOf((width * ASPECT).toLong(), MIN_HEIGHT_EMU) / EMU_PER_TWIP * EMU_PER_TWIP

    // -- The geometry, shared with the web page's SVG ---------------------------------------

    /**
     * What the chart draws: the date span [from]..[to], the value scale [yMin]..[yMax], the tests,
     * the fitted curve over them and its projection (both cut at the top of the scale), the
     * warning-line crossings, the replace-line crossing and the knee.
     */
    internal class Plot(
        val outlook: OutlookCurve.Outlook,
        val today: LocalDate,
        val from: LocalDate,
        val to: LocalDate,
        val yMin: Double,
        val yMax: Double,
        val yStep: Double,
        val tests: List<Pair<LocalDate, Double>>,
        val fitted: List<Pair<LocalDate, Double>>,
        val projected: List<Pair<LocalDate, Double>>,
        val crossings: List<OutlookAxis.Crossing>,
        val replaceAt: LocalDate?,
        val knee: OutlookKnee.Knee?,
    ) {
        /**
         * Both ends are inclusive. plot() repeats the same test inline for crossings, the replace
         * date and the knee.
         */
        fun inside(d: LocalDate) = !d.isBefore(from) && !d.isAfter(to)
    }

    /** A step of 1, 2 or 5 times a power of ten that cuts [span] into about five. */
    private fun niceStep(span: Double): Double {
        // A span of zero or less would make log10 negative infinity or NaN, so a fixed step of 0.5
        // is returned instead.
        if (span <= 0.0) return 0.5
        val raw = span / 5
        val mag = 10.0.pow(floor(log10(raw)))
        // raw / mag is in [1, 10), so 10 × mag always satisfies first(). Span 7: raw 1.4, mag 1,
        // step 2. Span 30: raw 6, step 10.
        return listOf(1.0, 2.0, 5.0, 10.0).map { it * mag }.first { it >= raw }
    }

    /** The curve sampled over [a]..[b], stopped where it leaves the top of the scale. */
    private fun samples(o: OutlookCurve.Outlook, a: LocalDate, b: LocalDate, yMax: Double): List<Pair<LocalDate, Double>> {
        // If there is no fitted curve, or the span is empty or backwards, there is nothing to
        // sample.
        if (o.curve == null || !b.isAfter(a)) return emptyList()
        val out = ArrayList<Pair<LocalDate, Double>>()
        for ((d, v) in o.sample(a, b, 40)) {
            // Sampling stops at the first value over the top. The rest is dropped even if the
            // curve comes back down. If the first sample is already over, the list stays empty.
            if (v > yMax) {
                // The last piece ends on the top edge, where the segment meets it.
                out.lastOrNull()?.let { (pd, pv) ->
                    val days = ChronoUnit.DAYS.between(pd, d).toDouble()
                    // This interpolates linearly to the top edge. With pv 9 and v 12 thirty days
                    // apart and yMax 10, the point lands 30 × 1/3 = 10 days after pd. The v > pv
                    // guard keeps the division positive.
                    val at = if (v > pv) days * (yMax - pv) / (v - pv) else 0.0
                    // toLong truncates, so the edge point falls on or before the true crossing
                    // day.
                    out.add(pd.plusDays(at.toLong()) to yMax)
                }
                break
            }
            out.add(d to v)
        }
        return out
    }

    internal fun plot(o: OutlookCurve.Outlook, today: LocalDate): Plot {
        val tests = o.points.map { it.date to it.max }
        // The span runs from the first test to the outlook's own plot end, else to the furthest
        // of the projection, the crossing and a year past the last test; today always shows.
        val end = o.plotEnd ?: listOfNotNull(o.dottedTo, o.projectionEnd, o.crossing, o.last.plusYears(1)).max()
        val last = maxOf(end, today, o.last)
        // The span is at least 90 days, so a single test or a same-day history still gets a usable
        // width.
        val days = ChronoUnit.DAYS.between(o.first, last).coerceAtLeast(90)
        // A margin each side keeps the first and last markers off the plot's edges.
        val pad = maxOf(30L, days / 25)
        val from = o.first.minusDays(pad)
        val to = last.plusDays(pad)

        // The scale holds every test and the replace line, with a little room above.
        val values = tests.map { it.second } + listOf(o.reference, o.warning, o.replace).filter { it > 0 }
        val lowest = values.minOrNull() ?: 0.0
        val highest = values.maxOrNull() ?: 1.0
        // For values 4.0..10.0: 10 − 3.6 = 6.4, which gives step 2, yMin floor(3.6/2)×2 = 2 and
        // yMax ceil(10.8/2)×2 = 12.
        val step = niceStep((highest - lowest * 0.9).coerceAtLeast(0.5))
        // yMin never drops below 0.
        val yMin = maxOf(0.0, floor(lowest * 0.9 / step) * step)
        val yMax = ceil(highest * 1.08 / step) * step

        // A single test gets no fitted curve, only its projection from the last test onward.
        val fitted = if (o.points.size >= 2) samples(o, o.first, o.last, yMax) else emptyList()
        // The projection stops at dottedTo, else projectionEnd, else the end of the span. It is
        // always capped at the span's end.
        val stop = o.dottedTo ?: o.projectionEnd ?: to
        val projected = samples(o, o.last, minOf(stop, to), yMax)
        val crossings = OutlookAxis.crossings(o).filter { !it.date.isBefore(from) && !it.date.isAfter(to) }
        val replaceAt = o.crossing?.takeIf { !it.isBefore(from) && !it.isAfter(to) }
        // The knee is found on this plot's own span and scale, so Data.knee and the drawn chart
        // agree.
        val knee = OutlookKnee.knee(o, from, to, yMin, yMax)?.takeIf { !it.date.isBefore(from) && !it.date.isAfter(to) }
        return Plot(o, today, from, to, yMin, yMax, step, tests, fitted, projected, crossings, replaceAt, knee)
    }

    /** Label text for a value on the impedance scale. */
    internal fun valueText(v: Double, step: Double): String =
        if (step >= 1.0) "%.0f".format(Locale.US, v) else if (step >= 0.1) "%.1f".format(Locale.US, v)
        else "%.2f".format(Locale.US, v)

    // -- The Word chart --------------------------------------------------------------------

    private fun esc(s: String) = Xml.escape(s)

    /**
     * Widths are in EMU at 12700 per point: 22225 is 1.75 pt, 19050 is 1.5 pt, 25400 is 2 pt and
     * 9525 is 0.75 pt.
     */
    private fun line(colour: String, widthEmu: Int, dash: String = "solid") =
        "<c:spPr><a:ln w=\"$widthEmu\" cap=\"rnd\"><a:solidFill><a:srgbClr val=\"$colour\"/></a:solidFill>" +
            "<a:prstDash val=\"$dash\"/><a:round/></a:ln></c:spPr>"

    private const val NO_LINE = "<c:spPr><a:ln><a:noFill/></a:ln></c:spPr>"
    private const val NO_MARKER = "<c:marker><c:symbol val=\"none\"/></c:marker>"

    /**
     * Each marker gets a 0.5 pt (6350 EMU) white outline.
     */
    private fun marker(colour: String, size: Int = 6, symbol: String = "circle") =
        "<c:marker><c:symbol val=\"$symbol\"/><c:size val=\"$size\"/>" +
            "<c:spPr><a:solidFill><a:srgbClr val=\"$colour\"/></a:solidFill>" +
            "<a:ln w=\"6350\"><a:solidFill><a:srgbClr val=\"FFFFFF\"/></a:solidFill></a:ln></c:spPr></c:marker>"

    /**
     * The values are written inline as literals, so the chart needs no embedded workbook. The
     * format code only governs how Word shows them.
     */
    private fun numLit(values: List<Double>, format: String = "General") = buildString {
        append("<c:numLit><c:formatCode>${esc(format)}</c:formatCode><c:ptCount val=\"${values.size}\"/>")
        values.forEachIndexed { i, v -> append("<c:pt idx=\"$i\"><c:v>${num(v)}</c:v></c:pt>") }
        append("</c:numLit>")
    }

    /**
     * sz is in hundredths of a point, so 7 pt is written as 700.
     */
    private fun textProps(sizePt: Double, colour: String = "404040", bold: Boolean = false) =
        "<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"${(sizePt * 100).toInt()}\" b=\"${if (bold) 1 else 0}\">" +
            "<a:solidFill><a:srgbClr val=\"$colour\"/></a:solidFill></a:defRPr></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>"

    private const val LABEL_FLAGS = "<c:showLegendKey val=\"0\"/><c:showVal val=\"1\"/><c:showCatName val=\"0\"/>" +
        "<c:showSerName val=\"0\"/><c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/>"

    /** Each point labelled with its own [texts], at [pos] (t, b, l, r, ctr). */
    private fun textLabels(texts: List<String>, pos: String, colour: String = "404040", bold: Boolean = false) = buildString {
        append("<c:dLbls>")
        texts.forEachIndexed { i, t ->
            append("<c:dLbl><c:idx val=\"$i\"/><c:layout/><c:tx><c:rich><a:bodyPr/><a:lstStyle/><a:p><a:r>")
            append("<a:rPr lang=\"en-US\" sz=\"${(LABEL_PT * 100).toInt()}\" b=\"${if (bold) 1 else 0}\">")
            append("<a:solidFill><a:srgbClr val=\"$colour\"/></a:solidFill></a:rPr><a:t>${esc(t)}</a:t></a:r></a:p></c:rich></c:tx>")
            append("<c:dLblPos val=\"$pos\"/>$LABEL_FLAGS</c:dLbl>")
        }
        append("<c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr>")
        append(textProps(LABEL_PT, colour, bold))
        append("<c:dLblPos val=\"$pos\"/>$LABEL_FLAGS</c:dLbls>")
    }

    /** Each point labelled with its value in [format]. */
    private fun valueLabels(format: String) =
        "<c:dLbls><c:numFmt formatCode=\"${esc(format)}\" sourceLinked=\"0\"/>" +
            "<c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr>" + textProps(LABEL_PT) +
            "<c:dLblPos val=\"t\"/>$LABEL_FLAGS</c:dLbls>"

    /**
     * The chart part (word/charts/chartOutlook.xml) for a chart [width] by [height] EMU. The
     * width sets how many month labels fit under the plot.
     */
    fun render(data: Data, width: Long, height: Long): String {
        // This fails with IllegalStateException when there is no outlook. Nothing else in render
        // checks Data.available.
        val o = data.outlook ?: error("No outlook to chart")
        val p = plot(o, data.today)

        val series = StringBuilder()
        // These are the idx values of series kept out of the legend. Each one becomes a
        // legendEntry with delete = 1.
        val hidden = ArrayList<Int>()
        var idx = 0
        fun ser(
            name: String, points: List<Pair<LocalDate, Double>>, spPr: String, marker: String,
            labels: String = "", inLegend: Boolean = true,
        ) {
            // An empty series is skipped before it takes an idx, so the idx values stay
            // consecutive and the legend entries still point at the right series.
            if (points.isEmpty()) return
            if (!inLegend) hidden.add(idx)
            series.append("<c:ser><c:idx val=\"$idx\"/><c:order val=\"$idx\"/><c:tx><c:v>${esc(name)}</c:v></c:tx>")
            series.append(spPr).append(marker).append(labels)
            series.append("<c:xVal>").append(numLit(points.map { serial(it.first) }, "m/d/yyyy")).append("</c:xVal>")
            series.append("<c:yVal>").append(numLit(points.map { it.second }, "0.00")).append("</c:yVal>")
            series.append("<c:smooth val=\"0\"/></c:ser>")
            idx++
        }

        // The sampled curves come first: some viewers leave out the first series, and the ones
        // after it, when it is shorter than those that follow.
        ser("Outlook curve", p.fitted, line(INK, 22225), NO_MARKER)
        ser("Projected", p.projected, line(PROJECTION, 19050, "sysDot"), NO_MARKER)
        // The warning and replace lines are two-point series that run edge to edge of the span.
        ser("Warning", listOf(p.from to o.warning, p.to to o.warning), line(WARNING, 25400), NO_MARKER)
        ser("Replace", listOf(p.from to o.replace, p.to to o.replace), line(REPLACE, 25400), NO_MARKER)
        // The tests, labelled with their values while there are few enough to read.
        ser("Highest battery", p.tests, NO_LINE, marker(INK),
            labels = if (p.tests.size <= 6) valueLabels("0.00") else "")
        // Today's line is named a little below its top, clear of the legend.
        val named = p.yMin + (p.yMax - p.yMin) * 0.9
        // There are three points so that only the middle one, at 90% of the height, carries the
        // "Today" label.
        ser("Today", listOf(p.today to p.yMin, p.today to named, p.today to p.yMax), line(TODAY, 9525, "sysDash"), NO_MARKER,
            labels = textLabels(listOf("", "Today", ""), "r", TODAY), inLegend = false)
        // Where the projection meets the lines, each marked and named by its quarter.
        p.crossings.forEach { c ->
            ser("Reaches the warning line", listOf(c.date to c.value), NO_LINE, marker(WARNING, 7),
                labels = textLabels(listOf("Warning ${c.quarter}"), "t", "7F6000", bold = true), inLegend = false)
        }
        p.replaceAt?.let { d ->
            ser("Reaches the replace line", listOf(d to o.replace), NO_LINE, marker(REPLACE, 7),
                labels = textLabels(listOf("Replace ${OutlookCurve.quarter(d)}"), "t", "C00000", bold = true), inLegend = false)
        }
        p.knee?.let { k ->
            ser("Steep rise", listOf(k.date to k.value), NO_LINE, marker(KNEE, 6, "diamond"),
                labels = textLabels(listOf("${OutlookKnee.shortLabel(k.date, p.today)} ${k.quarter}"), "r", KNEE),
                inLegend = false)
        }
        // The month labels, placed under the plot as labels of points on its bottom edge.
        val widthPt = width / EMU_PER_PT
        val plotPt = widthPt * PLOT_W
        // The overhangs let the first and last labels run into the chart's side margins: 0.085 of
        // the width on the left and 0.04 on the right.
        val ticks = OutlookAxis.ticks(
            p.from, p.to, plotPt, { s -> s.length * LABEL_PT * CHAR_EM }, gap = LABEL_PT,
            overhangLeft = widthPt * PLOT_X, overhangRight = widthPt * (1 - PLOT_X - PLOT_W),
        )
        // The points sit on yMin with labels below them, so each tick's text prints under the plot
        // at its own date.
        ser("Dates", ticks.map { it.date to p.yMin }, NO_LINE, NO_MARKER,
            labels = textLabels(ticks.map { it.label }, "b"), inLegend = false)

        val axisLine = "<c:spPr><a:ln w=\"9525\"><a:solidFill><a:srgbClr val=\"808080\"/></a:solidFill></a:ln></c:spPr>"
        val grid = "<c:majorGridlines><c:spPr><a:ln w=\"6350\"><a:solidFill><a:srgbClr val=\"E7E6E6\"/></a:solidFill></a:ln></c:spPr></c:majorGridlines>"
        // The date axis draws its line only; the labels are the "Dates" series above.
        val xAxis = "<c:valAx><c:axId val=\"701\"/><c:scaling><c:orientation val=\"minMax\"/>" +
            "<c:max val=\"${num(serial(p.to))}\"/><c:min val=\"${num(serial(p.from))}\"/></c:scaling>" +
            "<c:delete val=\"0\"/><c:axPos val=\"b\"/><c:numFmt formatCode=\"mmm yyyy\" sourceLinked=\"0\"/>" +
            "<c:majorTickMark val=\"none\"/><c:minorTickMark val=\"none\"/><c:tickLblPos val=\"none\"/>$axisLine" +
            "<c:crossAx val=\"702\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"midCat\"/></c:valAx>"
        val yAxis = "<c:valAx><c:axId val=\"702\"/><c:scaling><c:orientation val=\"minMax\"/>" +
            "<c:max val=\"${num(p.yMax)}\"/><c:min val=\"${num(p.yMin)}\"/></c:scaling>" +
            "<c:delete val=\"0\"/><c:axPos val=\"l\"/>$grid" +
            "<c:title><c:tx><c:rich><a:bodyPr rot=\"-5400000\" vert=\"horz\"/><a:lstStyle/><a:p>" +
            "<a:pPr><a:defRPr sz=\"800\" b=\"0\"/></a:pPr><a:r><a:rPr lang=\"en-US\" sz=\"800\" b=\"0\"/>" +
            "<a:t>${esc("Highest battery (m\u2126)")}</a:t></a:r></a:p></c:rich></c:tx><c:overlay val=\"0\"/></c:title>" +
            "<c:numFmt formatCode=\"${esc(if (p.yStep >= 1.0) "0" else if (p.yStep >= 0.1) "0.0" else "0.00")}\" sourceLinked=\"0\"/>" +
            "<c:majorTickMark val=\"out\"/><c:minorTickMark val=\"none\"/><c:tickLblPos val=\"nextTo\"/>$axisLine" +
            textProps(LABEL_PT) +
            "<c:crossAx val=\"701\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"midCat\"/>" +
            "<c:majorUnit val=\"${num(p.yStep)}\"/></c:valAx>"

        // In edge mode x, y, w and h are shares of the whole chart, using the same PLOT_ constants
        // as the label overhangs.
        val layout = "<c:layout><c:manualLayout><c:layoutTarget val=\"inner\"/><c:xMode val=\"edge\"/><c:yMode val=\"edge\"/>" +
            "<c:x val=\"$PLOT_X\"/><c:y val=\"$PLOT_Y\"/><c:w val=\"$PLOT_W\"/><c:h val=\"$PLOT_H\"/></c:manualLayout></c:layout>"
        val title = "Battery Outlook" + if (data.forecast.points.map { it.label }.distinct().size > 1) ", String ${o.label}" else ""
        val legendHidden = hidden.joinToString("") { "<c:legendEntry><c:idx val=\"$it\"/><c:delete val=\"1\"/></c:legendEntry>" }

        return buildString {
            append("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?>""" + "\n")
            append("""<c:chartSpace xmlns:c="http://schemas.openxmlformats.org/drawingml/2006/chart" xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships">""")
            append("<c:date1904 val=\"0\"/><c:lang val=\"en-US\"/><c:roundedCorners val=\"0\"/>")
            append("<c:chart><c:title><c:tx><c:rich><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"1100\" b=\"0\"/></a:pPr>")
            append("<a:r><a:rPr lang=\"en-US\" sz=\"1100\" b=\"0\"/><a:t>${esc(title)}</a:t></a:r></a:p></c:rich></c:tx>")
            append("<c:overlay val=\"0\"/></c:title><c:autoTitleDeleted val=\"0\"/>")
            // A scatter chart takes two value axes, which is why dates are plotted as serial
            // numbers rather than as categories.
            append("<c:plotArea>$layout<c:scatterChart><c:scatterStyle val=\"lineMarker\"/><c:varyColors val=\"0\"/>")
            append(series)
            append("<c:axId val=\"701\"/><c:axId val=\"702\"/></c:scatterChart>$xAxis$yAxis")
            append("<c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr></c:plotArea>")
            append("<c:legend><c:legendPos val=\"t\"/>$legendHidden<c:overlay val=\"0\"/>${textProps(LABEL_PT)}</c:legend>")
            append("<c:plotVisOnly val=\"1\"/><c:dispBlanksAs val=\"gap\"/></c:chart>")
            append("""<c:spPr><a:solidFill><a:srgbClr val="FFFFFF"/></a:solidFill><a:ln><a:noFill/></a:ln></c:spPr>""")
            append("""<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz="800"><a:latin typeface="Arial"/><a:cs typeface="Arial"/></a:defRPr></a:pPr><a:endParaRPr lang="en-US"/></a:p></c:txPr>""")
            append("</c:chartSpace>")
        }
    }

    /**
     * The Word body for the chart: a one-row table as wide as the text ([textTwips]) holding the
     * chart drawing (relationship [rid]) and its caption, kept on one page.
     */
    fun wordRow(data: Data, rid: String, textTwips: Long): String {
        // The width is converted to EMU and rounded down to whole twips. The table itself stays
        // textTwips wide.
        val width = widthFor(textTwips * EMU_PER_TWIP)
        val height = heightFor(width)
        val none = "<w:top w:val=\"nil\"/><w:left w:val=\"nil\"/><w:bottom w:val=\"nil\"/><w:right w:val=\"nil\"/>" +
            "<w:insideH w:val=\"nil\"/><w:insideV w:val=\"nil\"/>"
        val drawing = "<w:r><w:drawing><wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\">" +
            "<wp:extent cx=\"$width\" cy=\"$height\"/><wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/>" +
            "<wp:docPr id=\"$DOC_PR_ID\" name=\"Chart Battery Outlook\"/><wp:cNvGraphicFramePr/>" +
            "<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">" +
            "<a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
            "<c:chart xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" " +
            "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:id=\"${esc(rid)}\"/>" +
            "</a:graphicData></a:graphic></wp:inline></w:drawing></w:r>"
        val caption = data.caption()
        return buildString {
            append("<w:tbl><w:tblPr><w:tblW w:w=\"$textTwips\" w:type=\"dxa\"/><w:jc w:val=\"center\"/>")
            // Fixed layout and zero cell margins keep the drawing exactly the column's width.
            append("<w:tblBorders>$none</w:tblBorders><w:tblLayout w:type=\"fixed\"/>")
            append("<w:tblCellMar><w:left w:w=\"0\" w:type=\"dxa\"/><w:right w:w=\"0\" w:type=\"dxa\"/></w:tblCellMar>")
            append("<w:tblLook w:val=\"0000\" w:firstRow=\"0\" w:lastRow=\"0\" w:firstColumn=\"0\" w:lastColumn=\"0\" w:noHBand=\"1\" w:noVBand=\"1\"/>")
            append("</w:tblPr><w:tblGrid><w:gridCol w:w=\"$textTwips\"/></w:tblGrid>")
            // cantSplit on the row and keepNext on the drawing paragraph keep the chart on the
            // same page as its caption.
            append("<w:tr><w:trPr><w:cantSplit/></w:trPr><w:tc><w:tcPr><w:tcW w:w=\"$textTwips\" w:type=\"dxa\"/></w:tcPr>")
            append("<w:p><w:pPr><w:keepNext/><w:spacing w:before=\"0\" w:after=\"0\"/><w:jc w:val=\"center\"/></w:pPr>$drawing</w:p>")
            // This paragraph is always written, even with no caption, so the cell still ends in a
            // paragraph. w:sz is in half-points, so 16 means 8 pt.
            append("<w:p><w:pPr><w:spacing w:before=\"60\" w:after=\"60\"/><w:jc w:val=\"center\"/></w:pPr>")
            if (caption.isNotBlank()) append("<w:r><w:rPr><w:sz w:val=\"16\"/><w:szCs w:val=\"16\"/></w:rPr>" +
                "<w:t xml:space=\"preserve\">${esc(caption)}</w:t></w:r>")
            append("</w:p></w:tc></w:tr></w:tbl>")
        }
    }

    /** Where [d] falls across the plot's span, 0 at its start and 1 at its end. */
    internal fun x(p: Plot, d: LocalDate): Double =
        ChronoUnit.DAYS.between(p.from, d).toDouble() / max(1L, ChronoUnit.DAYS.between(p.from, p.to)).toDouble()
}
