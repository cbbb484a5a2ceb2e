/*
 * Builds one DrawingML chart part, as a single XML string, that shows the battery impedance trend
 * from a BatteryForecast. Data wraps the forecast with the chosen Style, today's date and the
 * service life, and also writes the caption; data() builds a Data from a visit and its history.
 * render sends COLUMNS to renderColumns, a bar chart over test months, and every other style to
 * renderScatter, an X–Y chart on Excel date serials. Both build series from shared XML fragments,
 * each series pointing at a Sheet1 column lettered from its index, and wrap the plot area with
 * chartSpace. Both take minimums or first values over the test points, so a drawable forecast
 * needs at least one point.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.OutlookCurve
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * The battery impedance trend as an Excel chart part (DrawingML chart XML),
 * drawn in one of several [Style]s from the same data.
 */
object TrendChart {

    /** Colours given to the strings, in label order. */
    private val stringColours = listOf("1F4E79", "00B050", "ED7D31", "7030A0", "C00000", "0097A7")

    /**
     * Category labels for the columns style: a test on 1 June 2023 reads "Jun 23". The US locale
     * keeps the month names in English.
     */
    private val month = DateTimeFormatter.ofPattern("MMM yy", Locale.US)

    // Dates are written as Excel serial numbers: days counted from the 1900 epoch.
    private const val EPOCH_1900 = -25569L
    /**
     * Adds 25569 to the epoch day, so 1 January 1970 (epoch day 0) becomes serial 25569, which is
     * that date in Excel's 1900 system. chartSpace declares date1904 as 0 to match.
     */
    private fun serial(d: LocalDate) = d.toEpochDay() - EPOCH_1900
    private fun num(d: Double) = XlsxWriter.num(d)

    /** The chart styles, each with its key, menu label and description. */
    enum class Style(val key: String, val label: String, val blurb: String) {
        // parse matches only the key. The label and blurb are text for display and do not change
        // the drawing.
        LINES("lines", "Lines per string", "the highest battery in each string at every test, string average dashed, projection dotted, service life marked"),
        PERCENT("percent", "Percent of reference", "the highest battery as a percentage of that test's reference, so 125% and 150% are the warning and replacement lines whatever the reference"),
        COLUMNS("columns", "Columns per test", "one column per string at each test, coloured like the string charts when over a line"),
        SPREAD("spread", "Average with spread", "the string average with a whisker from the lowest to the highest battery at each test"),
        MINIMAL("minimal", "Worst battery only", "one line for the highest battery on the unit, the two lines and the projection, nothing else");

        // Matches the key ignoring case and surrounding spaces, so " Percent " gives PERCENT.
        // Null, blank or unknown text falls back to LINES.
        companion object { fun parse(s: String?): Style = entries.firstOrNull { it.key.equals(s?.trim(), true) } ?: LINES }
    }

    /** The forecast and settings a chart is drawn from. */
    class Data(
        val forecast: BatteryForecast.Forecast,
        val today: LocalDate,
        val style: Style = Style.LINES,
        val heading: String = "Battery History",
        /** The service life named in the caption. */
        val serviceLifeYears: Double = forecast.serviceLifeYears,
    ) {
        /**
         * Each point is one string at one test, so a date repeats once per string; tests therefore
         * keeps distinct dates, oldest first.
         */
        val points get() = forecast.points
        val tests: List<LocalDate> get() = points.map { it.date }.distinct().sorted()
        /**
         * Takes the reference of the latest-dated point. With no points it is 0.0, which makes
         * available false.
         */
        val reference: Double get() = points.maxByOrNull { it.date }?.reference ?: 0.0

        /** The outlook curve, shared by the chart and the caption. */
        val outlook by lazy { OutlookCurve.of(forecast) }

        /**
         * Requires two distinct test dates and a positive reference. caption calls tests.first(),
         * and the renderers take min and max over the points; on empty data these throw.
         */
        val available: Boolean get() = tests.size >= 2 && reference > 0.0

        /** The worst string's trend. */
        val worstTrend get() = forecast.worstTrend

        /**
         * Sentences go in a fixed order: what is plotted with its limits, the installation month,
         * the batteries left off, the outlook's caption, then the service-life line.
         */
        fun caption(): String = buildString {
            // The caption uses a four-digit year, unlike the "MMM yy" labels on the chart.
            val month = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)
            val period = String.format(
                Locale.US,
                "at each of %d tests since %s",
                tests.size, tests.first().format(month),
            )
            // With reference 4.0 this reads "Warning 5.00mΩ, replacement 6.00mΩ."
            val limits = String.format(
                Locale.US,
                "Warning %.2fmΩ, replacement %.2fmΩ.",
                reference * 1.25, reference * 1.5,
            )
            // LINES and COLUMNS share the default wording. PERCENT states the fixed 125% and 150%
            // instead of milliohm limits.
            append(
                when (style) {
                    Style.PERCENT -> "Highest battery per string as a percentage of the reference $period. Warning 125%, replacement 150%."
                    Style.SPREAD -> "String average $period, with the range from the lowest to the highest battery. $limits"
                    Style.MINIMAL -> "Highest battery on the unit $period. $limits"
                    else -> "Highest battery per string $period. $limits"
                },
            )
            forecast.installed?.let { append(" Batteries installed ${it.format(month)}.") }
            // The spread style, which plots max and min rather than trendMax, gets no sentence
            // about batteries left off.
            if (style != Style.SPREAD) {
                // Batteries to be replaced now are left off the line; name them.
                forecast.replaceNow.forEach { r ->
                    append(
                        if (r.battery > 0) " String ${r.label} battery ${r.battery}, to be replaced now, is left off the line."
                        else " The failed battery in String ${r.label}, to be replaced now, is left off the line.",
                    )
                }
            }
            // The outlook's own caption, prefixed with its string when there are several.
            outlook?.takeIf { it.points.size >= 2 }?.let { o ->
                val name = if (points.map { it.label }.distinct().size > 1) "String ${o.label}: " else ""
                // Reworded for the columns style.
                val text = o.caption.let {
                    if (style == Style.COLUMNS) it.replace("on this curve", "on the outlook curve") else it
                }
                append(" $name$text")
            }
            // Only the styles that can draw the service-life line describe it.
            forecast.ageBasedEnd?.let {
                // A heatFactor below 1.0 adds the heat note. The month shown is ageBasedEnd, the
                // same date the scatter chart uses for its vertical line.
                if (style != Style.MINIMAL && style != Style.COLUMNS) append(
                    " Grey dashed: end of the ${BatteryForecast.lifeWord(serviceLifeYears)} service life" +
                        (if (forecast.heatFactor < 1.0) ", shortened for heat" else "") +
                        " (${it.format(month)}).",
                )
            }
        }
    }

    /** Builds the chart data for a visit from its battery history. */
    fun data(
        visit: Visit, history: List<Visit>, today: LocalDate = LocalDate.now(),
        style: Style = Style.LINES, heading: String = "Battery History",
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
    ) = Data(BatteryForecast.forVisit(visit, history, today, profile), today, style, heading, profile.serviceLifeYears)

    /**
     * Only COLUMNS uses the bar builder. Every other style, including text that parse turned into
     * LINES, goes to the scatter builder.
     */
    fun render(data: Data): String =
        if (data.style == Style.COLUMNS) renderColumns(data) else renderScatter(data)

    // -- Parts shared by the styles -------------------------------------

    /** Line properties for a series: colour, width in EMU, dash and optional alpha. */
    private fun line(colour: String, widthEmu: Int, dash: String = "solid", alpha: Int? = null) =
        "<c:spPr><a:ln w=\"$widthEmu\" cap=\"rnd\"><a:solidFill><a:srgbClr val=\"$colour\">" +
            (if (alpha != null) "<a:alpha val=\"$alpha\"/>" else "") +
            "</a:srgbClr></a:solidFill><a:prstDash val=\"$dash\"/><a:round/></a:ln></c:spPr>"

    /**
     * Circle marker filled with the series colour and ringed by a half-point (6350 EMU) white
     * line; size is in points.
     */
    private fun marker(colour: String, size: Int = 5) =
        "<c:marker><c:symbol val=\"circle\"/><c:size val=\"$size\"/>" +
            "<c:spPr><a:solidFill><a:srgbClr val=\"$colour\"/></a:solidFill>" +
            "<a:ln w=\"6350\"><a:solidFill><a:srgbClr val=\"FFFFFF\"/></a:solidFill></a:ln></c:spPr></c:marker>"

    /**
     * Used by the lines, limit levels and curves that show no points.
     */
    private const val NO_MARKER = "<c:marker><c:symbol val=\"none\"/></c:marker>"

    /** Data labels showing each value in the given number format. */
    private fun valueLabels(format: String, pos: String = "t") =
        "<c:dLbls><c:numFmt formatCode=\"${Xml.escape(format)}\" sourceLinked=\"0\"/>" +
            "<c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr>" +
            "<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"600\" b=\"0\"/></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>" +
            "<c:dLblPos val=\"$pos\"/><c:showLegendKey val=\"0\"/><c:showVal val=\"1\"/><c:showCatName val=\"0\"/><c:showSerName val=\"0\"/><c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/></c:dLbls>"

    private const val AXIS_LINE = "<c:spPr><a:ln w=\"9525\"><a:solidFill><a:srgbClr val=\"808080\"/></a:solidFill></a:ln></c:spPr>"
    private const val GRID = "<c:majorGridlines><c:spPr><a:ln w=\"6350\"><a:solidFill><a:srgbClr val=\"D9D9D9\"/></a:solidFill></a:ln></c:spPr></c:majorGridlines>"

    /** A number reference into the lookup table, with the points that fill it. */
    private fun numCache(ref: String, values: List<Double>, format: String = "General") = buildString {
        // ref is the sheet range, e.g. Sheet1!$A$2:$A$6 for five values. The cache carries the
        // values themselves inside the chart part.
        append("<c:numRef><c:f>$ref</c:f><c:numCache><c:formatCode>${Xml.escape(format)}</c:formatCode>")
        append("<c:ptCount val=\"${values.size}\"/>")
        // Indices start at 0 and ptCount equals the list size. An empty list gives ptCount 0 and
        // no points.
        values.forEachIndexed { i, v -> append("<c:pt idx=\"$i\"><c:v>${num(v)}</c:v></c:pt>") }
        append("</c:numCache></c:numRef>")
    }

    // Column A of the lookup table holds the x values, so the first series is column B.
    private fun serName(idx: Int, name: String): String {
        // Index 0 gives column B and index 2 gives D, whose name cell is Sheet1!$D$1. The series'
        // values sit below that cell from row 2. Indices past the letters run into non-letter
        // characters.
        val col = ('B'.code + idx).toChar()
        return "<c:idx val=\"$idx\"/><c:order val=\"$idx\"/><c:tx><c:strRef>" +
            "<c:f>Sheet1!\$$col\$1</c:f><c:strCache><c:ptCount val=\"1\"/><c:pt idx=\"0\">" +
            "<c:v>${Xml.escape(name)}</c:v></c:pt></c:strCache></c:strRef></c:tx>"
    }

    /**
     * Each index in legendEntriesDeleted hides that series' legend entry while the series is still
     * drawn. When legend is false the list is not used.
     */
    private fun chartSpace(title: String, plotArea: String, legendEntriesDeleted: List<Int>, legend: Boolean = true) = buildString {
        val entries = legendEntriesDeleted.joinToString("") { "<c:legendEntry><c:idx val=\"$it\"/><c:delete val=\"1\"/></c:legendEntry>" }
        append("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?>""" + "\n")
        append("""<c:chartSpace xmlns:c="http://schemas.openxmlformats.org/drawingml/2006/chart" xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships">""")
        // date1904 set to 0 selects the 1900 date system that serial writes.
        append("<c:date1904 val=\"0\"/><c:lang val=\"en-US\"/><c:roundedCorners val=\"0\"/>")
        // Title size 1197 is in hundredths of a point, about 12 pt.
        append("<c:chart><c:title><c:tx><c:rich><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"1197\" b=\"0\" i=\"0\" baseline=\"0\"/></a:pPr>")
        append("<a:r><a:rPr lang=\"en-US\" sz=\"1197\" b=\"0\" i=\"0\" baseline=\"0\"/><a:t>${Xml.escape(title)}</a:t></a:r>")
        append("</a:p></c:rich></c:tx><c:overlay val=\"0\"/></c:title><c:autoTitleDeleted val=\"0\"/>")
        append("<c:plotArea><c:layout/>$plotArea<c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr></c:plotArea>")
        if (legend) append("<c:legend><c:legendPos val=\"t\"/>$entries<c:overlay val=\"0\"/><c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"700\" baseline=\"0\"/></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr></c:legend>")
        // Blank cells are shown as gaps, not as zero.
        append("<c:plotVisOnly val=\"1\"/><c:dispBlanksAs val=\"gap\"/></c:chart>")
        append("""<c:spPr><a:solidFill><a:srgbClr val="FFFFFF"/></a:solidFill><a:ln><a:noFill/></a:ln></c:spPr>""")
        // Default text for the whole chart is 8 pt bold black Arial. Titles, axes, legend and
        // labels set their own size and weight over it.
        append("""<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz="800" b="1" i="0" u="none" strike="noStrike" baseline="0"><a:solidFill><a:srgbClr val="000000"/></a:solidFill><a:latin typeface="Arial"/><a:ea typeface="Arial"/><a:cs typeface="Arial"/></a:defRPr></a:pPr><a:endParaRPr lang="en-US"/></a:p></c:txPr>""")
        append("</c:chartSpace>")
    }

    /** Axis tick label text. */
    private fun axisText(rot: Int = 0) =
        "<c:txPr><a:bodyPr rot=\"$rot\" vert=\"horz\"/><a:lstStyle/><a:p>" +
            "<a:pPr><a:defRPr sz=\"700\" b=\"0\"/></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>"

    /** A vertical y-axis title. */
    private fun yAxisTitle(text: String) =
        "<c:title><c:tx><c:rich><a:bodyPr rot=\"-5400000\" vert=\"horz\"/><a:lstStyle/><a:p>" +
            "<a:pPr><a:defRPr sz=\"800\" b=\"0\"/></a:pPr>" +
            "<a:r><a:rPr lang=\"en-US\" sz=\"800\" b=\"0\"/><a:t>${Xml.escape(text)}</a:t></a:r>" +
            "</a:p></c:rich></c:tx><c:overlay val=\"0\"/></c:title>"

    // -- X–Y forms -------------------------------------------------------

    private fun renderScatter(data: Data): String {
        // The x and y ranges are worked out first, because the curve clipping and the vertical
        // lines need yMin and yMax. Series are then added in a fixed order, which sets each
        // series' column letter.
        val style = data.style
        val pts = data.points
        val ref = data.reference
        val percent = style == Style.PERCENT
        // In percent mode the levels are fixed at 125 and 150. Otherwise they scale the latest
        // reference: 4.0 gives 5.0 and 6.0.
        val warning = if (percent) 125.0 else ref * 1.25
        val replace = if (percent) 150.0 else ref * 1.5
        // Each value is divided by its own point's reference, not the latest one. A value of 5.0
        // with a reference of 4.0 plots as 125.
        fun y(v: Double, pointRef: Double) = if (percent) v / pointRef * 100.0 else v

        val first = data.tests.first()
        val last = data.tests.last()
        val outlook = data.outlook
        // Without an outlook, the projection end falls a year after the last test.
        val end = outlook?.projectionEnd ?: last.plusYears(1)
        // Only these styles draw the service-life line.
        val ageEnd = data.forecast.ageBasedEnd
            ?.takeIf { style == Style.LINES || style == Style.PERCENT || style == Style.SPREAD }
        // The axis opens on 1 January of the installation year, or of the first test's.
        val xStart = data.forecast.installed ?: first
        // For example, installation in June 2015 gives an xMin of 1 January 2015. With the last
        // test in 2023, a projection to 2026 and a service-life end in 2035, the cap of 2031 wins
        // and xMax is 1 January 2032.
        val xMin = LocalDate.of(xStart.year, 1, 1)
        // The axis ends on 1 January after the furthest of the projection end,
        // the service-life end and a year past the last test, with that year
        // capped at eight past the last test.
        val xMax = LocalDate.of(
            minOf(listOfNotNull(end, ageEnd, last.plusYears(1)).maxOf { it.year }, last.year + 8) + 1, 1, 1,
        )
        // The spread style ranges over both ends of its whiskers; the other styles range over
        // trendMax, the value they plot.
        val allY = pts.flatMap {
            if (style == Style.SPREAD) listOf(y(it.max, it.reference), y(it.min, it.reference))
            else listOf(y(it.trendMax, it.reference))
        }
        // Y range in whole steps: from 80% of the lowest value, not below zero,
        // to 110% of the highest value or the replace level.
        val step = if (percent) 10.0 else 0.5
        // With reference 4.0 (replace 6.0) and values from 4.2 to 5.0: yMin =
        // floor(4.2×0.8/0.5)×0.5 = 3.0 and yMax = ceil(6.0×1.1/0.5)×0.5 = 7.0. In percent mode,
        // replace 150 gives a yMax of 170.
        val yMin = maxOf(0.0, floor(allY.min() * 0.80 / step) * step)
        val yMax = ceil(max(replace, allY.max()) * 1.10 / step) * step

        // Percent labels show a whole number followed by a literal %, e.g. 125%. Impedance shows
        // two decimals.
        val valueFormat = if (percent) "0\"%\"" else "0.00"

        // Holds the indices of series to hide from the legend, filled as series are added.
        val deleted = ArrayList<Int>()
        val series = StringBuilder()
        // The series index goes up once per series. It sets the series' idx, its order and its
        // sheet column, so adding or reordering a series moves the columns of every series after
        // it.
        var idx = 0
        fun renderScatterSeries(
            name: String, xs: List<Double>, ys: List<Double>, spPr: String, marker: String,
            labels: Boolean = false, errBars: String = "", inLegend: Boolean = true,
        ) {
            // Recorded before idx advances, so the hidden legend entry is this series'.
            if (!inLegend) deleted.add(idx)
            series.append("<c:ser>").append(serName(idx, name)).append(spPr).append(marker)
            if (labels) series.append(valueLabels(valueFormat))
            series.append(errBars)
            // Every series writes its x values to column A from row 2, with the range sized to its
            // own count.
            series.append("<c:xVal>").append(numCache("Sheet1!\$A\$2:\$A\$${xs.size + 1}", xs)).append("</c:xVal>")
            val col = ('B'.code + idx).toChar()
            series.append("<c:yVal>").append(
                numCache("Sheet1!\$$col\$2:\$$col\$${ys.size + 1}", ys, valueFormat),
            ).append("</c:yVal>")
            series.append("<c:smooth val=\"0\"/></c:ser>")
            idx++
        }

        val labels = pts.map { it.label }.distinct().sorted()
        val single = labels.size == 1
        val noLine = "<c:spPr><a:ln><a:noFill/></a:ln></c:spPr>"
        fun renderScatterCurve(ol: OutlookCurve.Outlook, from: LocalDate, to: LocalDate): Pair<List<Double>, List<Double>> {
            val cx = ArrayList<Double>()
            val cy = ArrayList<Double>()
            // Takes 40 samples of the outlook between the two dates, passed through the same y as
            // the data, so percent mode scales the curve by the outlook's reference.
            ol.sample(from, to, 40).forEach { (d, v) ->
                val yy = y(v, ol.reference)
                val xx = serial(d).toDouble()
                if (yy > yMax) {
                    // The curve stops where it crosses the top of the axis.
                    if (cy.isNotEmpty()) {
                        // Finds the x where the segment meets yMax: from (100, 5.5) to (110, 7.5)
                        // with yMax 7.0 this is 100 + 10×1.5/2.0 = 107.5. If the first sample is
                        // already above yMax, empty lists are returned.
                        val over = cx.last() + (xx - cx.last()) * (yMax - cy.last()) / (yy - cy.last())
                        cx.add(over); cy.add(yMax)
                    }
                    return cx to cy
                }
                cx.add(xx); cy.add(yy)
            }
            return cx to cy
        }

        when (style) {
            Style.MINIMAL -> {
                // Gives one point per test: the reading with the highest plotted value across all
                // strings. The !! holds because every test date is taken from some point.
                val worst = data.tests.map { d ->
                    pts.filter { it.date == d }.maxByOrNull { y(it.trendMax, it.reference) }!!
                }
                renderScatterSeries(
                    "Highest battery", worst.map { serial(it.date).toDouble() },
                    worst.map { y(it.trendMax, it.reference) }, noLine, marker("1F4E79", 6), labels = true,
                )
                // The curve is drawn only when the outlook has one, from its first to its last
                // date. The dotted projection beyond that is added later.
                outlook?.takeIf { it.curve != null }?.let { o ->
                    val (cx, cy) = renderScatterCurve(o, o.first, o.last)
                    // Drawn, but left out of the legend.
                    renderScatterSeries("Highest battery, curve", cx, cy, line("1F4E79", 22225), NO_MARKER, inLegend = false)
                }
            }
            Style.SPREAD -> {
                // Strings go in sorted label order, so each colour follows label order. A seventh
                // string wraps round to the first colour.
                labels.forEachIndexed { i, label ->
                    val ps = pts.filter { it.label == label }.sortedBy { it.date }
                    val colour = stringColours[i % stringColours.size]
                    // Whisker lengths are measured from the average: max 5.2, avg 4.8 and min 4.5
                    // give 0.4 up and 0.3 down.
                    val up = ps.map { y(it.max, it.reference) - y(it.avg, it.reference) }
                    val down = ps.map { y(it.avg, it.reference) - y(it.min, it.reference) }
                    val bars = "<c:errBars><c:errDir val=\"y\"/><c:errBarType val=\"both\"/>" +
                        "<c:errValType val=\"cust\"/><c:noEndCap val=\"0\"/><c:plus>" +
                        numCache("Sheet1!\$Y\$2:\$Y\$${ps.size + 1}", up) +
                        "</c:plus><c:minus>" +
                        numCache("Sheet1!\$Z\$2:\$Z\$${ps.size + 1}", down) +
                        "</c:minus><c:spPr><a:ln w=\"12700\"><a:solidFill><a:srgbClr val=\"$colour\">" +
                        "<a:alpha val=\"70000\"/></a:srgbClr></a:solidFill></a:ln></c:spPr></c:errBars>"
                    // Value labels appear only when there is a single string.
                    renderScatterSeries(
                        if (single) "String average (whisker: lowest to highest battery)" else "String $label average",
                        ps.map { serial(it.date).toDouble() }, ps.map { y(it.avg, it.reference) },
                        line(colour, 19050), marker(colour), labels = single, errBars = bars,
                    )
                }
            }
            else -> {
                // Each string gets its highest-battery points with no connecting line, then its
                // own outlook curve in the same colour.
                labels.forEachIndexed { i, label ->
                    val ps = pts.filter { it.label == label }.sortedBy { it.date }
                    val colour = stringColours[i % stringColours.size]
                    renderScatterSeries(
                        if (single) "Highest battery" else "String $label highest battery",
                        ps.map { serial(it.date).toDouble() }, ps.map { y(it.trendMax, it.reference) },
                        noLine, marker(colour), labels = single,
                    )
                    // Passing the label gets this string's curve, whereas data.outlook is the
                    // single outlook used for the projection and the caption.
                    OutlookCurve.of(data.forecast, label)?.takeIf { it.curve != null }?.let { o ->
                        val (cx, cy) = renderScatterCurve(o, o.first, o.last)
                        renderScatterSeries(
                            if (single) "Highest battery, curve" else "String $label curve",
                            cx, cy, line(colour, 19050), NO_MARKER, inLegend = false,
                        )
                    }
                }
                // The average of every string at each test.
                val avg = data.tests.map { d ->
                    d to pts.filter { it.date == d }.map { y(it.avg, it.reference) }.average()
                }
                // A dashed grey average; at each test it averages the avg of every string read on
                // that date.
                renderScatterSeries(
                    if (single) "String average" else "Average of all strings",
                    avg.map { serial(it.first).toDouble() }, avg.map { it.second }, line("7F7F7F", 12700, "sysDash"), NO_MARKER,
                )
            }
        }

        // The limit lines run the full axis width, from xMin to xMax.
        val reachX = listOf(serial(xMin).toDouble(), serial(xMax).toDouble())
        // The 100% reference line exists only in percent mode. It takes the next index, which
        // shifts the columns of the series after it.
        if (percent) renderScatterSeries("Reference", reachX, listOf(100.0, 100.0), line("7F7F7F", 12700), NO_MARKER)
        renderScatterSeries("Warning", reachX, listOf(warning, warning), line("FFC000", 28575, alpha = 85000), NO_MARKER)
        renderScatterSeries("Replace", reachX, listOf(replace, replace), line("FF0000", 28575, alpha = 85000), NO_MARKER)

        // The dotted projection continues from the outlook's last date to dottedTo and is clipped
        // at yMax like the curves. It needs both a curve and a stop date.
        val cross = outlook?.crossing
        val stop = outlook?.dottedTo
        if (outlook != null && stop != null && outlook.curve != null) {
            val (cx, cy) = renderScatterCurve(outlook, outlook.last, stop)
            renderScatterSeries(
                if (single) "Projected" else "Projected (String ${outlook.label})",
                cx, cy, line("404040", 19050, dash = "sysDot"), NO_MARKER,
            )
            // The crossing marker sits on the replace level at the crossing date, and is added
            // only together with the projection.
            if (cross != null) renderScatterSeries(
                "Reaches the replace line ${OutlookCurve.quarter(cross)}",
                listOf(serial(cross).toDouble()), listOf(replace), noLine, marker("FF0000", 7),
            )
        }
        // The service-life line is drawn only when it falls inside the axis.
        if (ageEnd != null && ageEnd.isAfter(xMin) && ageEnd.isBefore(xMax)) {
            // A vertical line built as a two-point series at one date, from yMin to yMax.
            renderScatterSeries(
                "End of service life", listOf(serial(ageEnd).toDouble(), serial(ageEnd).toDouble()),
                listOf(yMin, yMax), line("7F7F7F", 12700, "dash"), NO_MARKER,
            )
        }
        // Today's marker is another vertical series. It is hidden from the legend and left out of
        // the minimal style.
        if (style != Style.MINIMAL) renderScatterSeries(
            "Today", listOf(serial(data.today).toDouble(), serial(data.today).toDouble()),
            listOf(yMin, yMax), line("BFBFBF", 9525, "sysDash"), NO_MARKER, inLegend = false,
        )

        // The x axis starts just after xMin and steps by years; see yearAxis.
        val (axisMin, majorUnit) = yearAxis(xMin, xMax)

        // Dates on the x axis are plain numbers on a value axis, shown with a yyyy format. Axis
        // ids 501 and 502 pair it with the y axis.
        val xAxis = "<c:valAx><c:axId val=\"501\"/><c:scaling><c:orientation val=\"minMax\"/><c:max val=\"${serial(xMax)}\"/><c:min val=\"${num(axisMin)}\"/></c:scaling>"+
            "<c:delete val=\"0\"/><c:axPos val=\"b\"/><c:numFmt formatCode=\"yyyy\" sourceLinked=\"0\"/>" +
            "<c:majorTickMark val=\"out\"/><c:minorTickMark val=\"none\"/><c:tickLblPos val=\"low\"/>" +
            AXIS_LINE +
            axisText() + "<c:crossAx val=\"502\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"midCat\"/>"+
            "<c:majorUnit val=\"${num(majorUnit)}\"/></c:valAx>"

        // Chart-wide data labels are off; series that want labels set their own through
        // valueLabels.
        val plotArea = "<c:scatterChart><c:scatterStyle val=\"lineMarker\"/><c:varyColors val=\"0\"/>$series" +
            "<c:dLbls><c:showLegendKey val=\"0\"/><c:showVal val=\"0\"/><c:showCatName val=\"0\"/><c:showSerName val=\"0\"/><c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/></c:dLbls>"+
            "<c:axId val=\"501\"/><c:axId val=\"502\"/></c:scatterChart>"+
            xAxis +
            "<c:valAx><c:axId val=\"502\"/><c:scaling><c:orientation val=\"minMax\"/><c:max val=\"${num(yMax)}\"/><c:min val=\"${num(yMin)}\"/></c:scaling>" +
            "<c:delete val=\"0\"/><c:axPos val=\"l\"/>$GRID"+
            yAxisTitle(if (percent) "Percent of reference" else "Impedance (m\u2126)") +
            "<c:numFmt formatCode=\"${Xml.escape(valueFormat)}\" sourceLinked=\"0\"/>" +
            "<c:majorTickMark val=\"out\"/><c:minorTickMark val=\"none\"/><c:tickLblPos val=\"nextTo\"/>" +
            AXIS_LINE +
            axisText() +
            "<c:crossAx val=\"501\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"midCat\"/></c:valAx>"

        // The title follows the style, and the hidden legend entries are the ones collected above.
        return chartSpace(title(style), plotArea, deleted)
    }

    /** The x-axis start, a day and a half into the first year, and the label
     *  step: one year, or two over a span of more than twelve years. */
    internal fun yearAxis(xMin: LocalDate, xMax: LocalDate): Pair<Double, Double> {
        // Steps of 365.25 days, or 730.5 for spans over twelve years, take leap days into account.
        // For example, 2015 to 2032 spans 17 years, so a label falls every second year.
        return (serial(xMin) + 1.5) to (if (xMax.year - xMin.year > 12) 730.5 else 365.25)
    }

    /** The years the x-axis labels fall on, stepped out from [yearAxis]. */
    internal fun yearLabels(xMin: LocalDate, xMax: LocalDate): List<Int> {
        // For xMin 1 January 2016, the first value floors to 2 January 2016, and the next, 366.75
        // days on, floors to 1 January 2017. Without the day-and-a-half offset it would floor to
        // 31 December 2016 and repeat 2016.
        val (start, step) = yearAxis(xMin, xMax)
        val out = ArrayList<Int>()
        var t = start
        // The small tolerance keeps a step that lands exactly on xMax in the list.
        while (t <= serial(xMax) + 1e-9) {
            // Turns the serial back into a date by adding the epoch offset again.
            out.add(LocalDate.ofEpochDay(floor(t).toLong() + EPOCH_1900).year)
            t += step
        }
        return out
    }

    /**
     * Styles not named here get the plain title. renderColumns sets its own title and does not
     * call this.
     */
    private fun title(style: Style) = when (style) {
        Style.SPREAD -> "Battery Impedance Trend (average and spread)"
        Style.PERCENT -> "Battery Impedance Trend (percent of reference)"
        else -> "Battery Impedance Trend"
    }

    // -- Columns --------------------------------------------------------

    private fun renderColumns(data: Data): String {
        // Bars are always in milliohms; the percent scaling plays no part in this style.
        val pts = data.points
        val ref = data.reference
        val warning = ref * 1.25
        val replace = ref * 1.5
        val dates = data.tests
        // One category per test date, e.g. "Jun 23".
        val cats = dates.map { it.format(month) }
        val labels = pts.map { it.label }.distinct().sorted()
        val single = labels.size == 1
        val trendMax = pts.maxOf { it.trendMax }
        // Rounds up to the next half: replace 6.0 × 1.1 = 6.6, doubled to 13.2, raised to 14, then
        // halved to 7.0. The axis starts at zero, and maxOf throws when there are no points.
        val yMax = ceil(max(replace, trendMax) * 1.10 * 2) / 2

        fun renderColumnsCat(cats: List<String>) = buildString {
            append("<c:cat><c:strRef><c:f>Sheet1!\$A\$2:\$A\$${cats.size + 1}</c:f><c:strCache><c:ptCount val=\"${cats.size}\"/>")
            cats.forEachIndexed { i, c -> append("<c:pt idx=\"$i\"><c:v>${Xml.escape(c)}</c:v></c:pt>") }
            append("</c:strCache></c:strRef></c:cat>")
        }

        val bars = buildString {
            // Series i takes column B plus i, in sorted label order, the same order the scatter
            // styles use for colours.
            labels.forEachIndexed { i, label ->
                // Zero where the string has no reading at that test.
                val byDate = dates.map { d -> pts.firstOrNull { it.label == label && it.date == d }?.trendMax ?: 0.0 }
                // A single string is drawn green; several take the string colours.
                val colour = if (single) "00B050" else stringColours[i % stringColours.size]
                val ser = buildString {
                    append("<c:ser>").append(
                        serName(i, if (single) "Highest battery" else "String $label highest battery"),
                    ).append("<c:spPr><a:solidFill><a:srgbClr val=\"$colour\"/></a:solidFill>")
                        // No outline.
                        .append("<a:ln w=\"0\"><a:noFill/></a:ln></c:spPr>")
                        .append("<c:invertIfNegative val=\"0\"/>")
                        // Values are labelled above the columns for a single string.
                        .append(if (single) valueLabels("0.00", "outEnd") else "")
                        .append(renderColumnsCat(cats))
                        .append("<c:val>")
                        .append(numCache("Sheet1!\$${('B'.code + i).toChar()}\$2:\$${('B'.code + i).toChar()}\$${byDate.size + 1}", byDate, "0.00"))
                        .append("</c:val></c:ser>")
                }
                // The finished series XML is passed to ChartXml.colourImpedanceBars with its
                // values and both levels, and what it returns is appended.
                append(ChartXml.colourImpedanceBars(ser, byDate, warning, replace))
            }
        }

        // The warning and replace levels follow the bar series in the table.
        val limitCol = labels.size
        // With two strings, the warning line takes column D and the replace line column E.
        val lines = buildString {
            listOf(
                Triple("Warning", warning, "FFC000"),
                Triple("Replace", replace, "FF0000"),
            ).forEachIndexed { i, (name, level, colour) ->
                append("<c:ser>").append(serName(limitCol + i, name))
                    .append(line(colour, 28575, alpha = 85000))
                    .append(NO_MARKER)
                    .append(renderColumnsCat(cats))
                    .append("<c:val>").append(
                        numCache(
                            "Sheet1!\$${('B'.code + limitCol + i).toChar()}\$2:\$${('B'.code + limitCol + i).toChar()}\$${cats.size + 1}",
                            List(cats.size) { level }, "0.00",
                        ),
                    ).append("</c:val><c:smooth val=\"0\"/></c:ser>")
            }
        }

        // The bars and the limit lines are two chart groups that share axes 601 and 602, so the
        // lines run across the categories at their levels. The gap between columns is wider when
        // there is only one string.
        val plot = "<c:barChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/><c:varyColors val=\"0\"/>$bars" +
            "<c:dLbls><c:showLegendKey val=\"0\"/><c:showVal val=\"0\"/><c:showCatName val=\"0\"/><c:showSerName val=\"0\"/><c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/></c:dLbls>" +
            "<c:gapWidth val=\"${if (single) 120 else 60}\"/><c:axId val=\"601\"/><c:axId val=\"602\"/></c:barChart>"+
            "<c:lineChart><c:grouping val=\"standard\"/><c:varyColors val=\"0\"/>$lines" +
            "<c:dLbls><c:showLegendKey val=\"0\"/><c:showVal val=\"0\"/><c:showCatName val=\"0\"/><c:showSerName val=\"0\"/><c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/></c:dLbls>"+
            "<c:marker val=\"1\"/><c:smooth val=\"0\"/><c:axId val=\"601\"/><c:axId val=\"602\"/></c:lineChart>"+
            "<c:catAx><c:axId val=\"601\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:delete val=\"0\"/>"+
            "<c:axPos val=\"b\"/><c:numFmt formatCode=\"@\" sourceLinked=\"0\"/><c:majorTickMark val=\"out\"/><c:minorTickMark val=\"none\"/>"+
            "<c:tickLblPos val=\"nextTo\"/>$AXIS_LINE" +
            axisText() +
            "<c:crossAx val=\"602\"/><c:crosses val=\"autoZero\"/><c:auto val=\"0\"/><c:lblAlgn val=\"ctr\"/>"+
            "<c:lblOffset val=\"100\"/><c:noMultiLvlLbl val=\"0\"/></c:catAx>"+
            "<c:valAx><c:axId val=\"602\"/><c:scaling><c:orientation val=\"minMax\"/><c:max val=\"${num(yMax)}\"/><c:min val=\"0\"/></c:scaling>" +
            "<c:delete val=\"0\"/><c:axPos val=\"l\"/>$GRID"+
            yAxisTitle("Impedance (m\u2126)") +
            "<c:numFmt formatCode=\"0.00\" sourceLinked=\"0\"/>" +
            "<c:majorTickMark val=\"out\"/><c:minorTickMark val=\"none\"/><c:tickLblPos val=\"nextTo\"/>" +
            AXIS_LINE +
            axisText() +
            "<c:crossAx val=\"601\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"between\"/></c:valAx>"

        // No legend entries are hidden in this style.
        return chartSpace("Battery Impedance Trend", plot, emptyList())
    }
}
