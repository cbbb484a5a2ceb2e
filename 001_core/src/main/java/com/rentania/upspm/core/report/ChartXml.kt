package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.visit.StringTest
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Edits the report template's embedded chart XML:
 *
 *  - impedance (column B) and its warning/replace threshold bases (E/F) are
 *    refilled from [StringTest]; the voltage series (C) is dropped together
 *    with any axes only it used.
 *
 *  - Impedance bars at or above a threshold get a per-point solidFill
 *    written straight into the chart XML.
 *
 * Everything else (titles, legend, styles, other series' formatting) stays
 * the template's.
 */
object ChartXml {
    private val serRegex = Regex("<c:ser>.*?</c:ser>", RegexOption.DOT_MATCHES_ALL)
    private val catRegex = Regex("<c:cat>.*?</c:cat>", RegexOption.DOT_MATCHES_ALL)
    private val valRegex = Regex("<c:val>.*?</c:val>", RegexOption.DOT_MATCHES_ALL)
    private val txColRegex = Regex("<c:tx><c:strRef><c:f>Sheet1!\\$([A-F])\\$1</c:f>")
    private val formatRegex = Regex("<c:formatCode>([^<]*)</c:formatCode>")

    /** Re-targets the template's bar series at the string's jars and
     *  removes the voltage-only data/axis from the chart XML. */
    fun render(
        templateChartXml: String,
        test: StringTest,
        scale: StringTest = test,
        span: ReadingSpan = ReadingSpan.SINGLE,
        useShortTitle: Boolean = false,
    ): String {
        val n = test.jars.size
        val base = span.reference(test)
        val warningBase = base * 1.25
        val replaceBase = base * 1.5
        // Without a reference there are no threshold bases to chart.
        val source = dropVoltage(templateChartXml)
        // Without a positive reference the E and F series are removed outright, so the chart never
        // shows zero-height threshold bars.
        val charted = if (base > 0.0) source else {
            serRegex.replace(source) { match ->
                val column = txColRegex.find(match.value)?.groupValues?.get(1)
                if (column in setOf("E", "F")) "" else match.value
            }
        }
        val dataByColumn = mapOf(
            'B' to test.jars.map { it.impedanceMilliOhm },
            'E' to List(n) { warningBase },
            'F' to List(n) { replaceBase },
        )
        val categories = test.jars.map { (if (span.multi) "R" else "B") + it.jar }
        // Row 1 holds the headers, so n jars occupy rows 2 to n + 1; 8 jars give A2:A9.
        val last = n + 1
        val impedanceNumberFormat =
            impedanceFormat(test.jars.map { it.impedanceMilliOhm })

        // Each series gets its category and value caches rewritten so the cached points match the
        // jar count and Excel need not recalculate to display them.
        var xml = serRegex.replace(charted) { match ->
            var out = match.value
            // Series without a recognised column header, or in a column with no data here, pass
            // through untouched.
            val header = txColRegex.find(out) ?: return@replace match.value
            val column = header.groupValues[1][0]
            val values = dataByColumn[column] ?: return@replace match.value
            // Keep the template's own value format code.
            val formatCode = valRegex.find(match.value)
                ?.let { formatRegex.find(it.value)?.groupValues?.get(1) } ?: "General"

            out = catRegex.replace(out) {
                "<c:cat><c:strRef><c:f>Sheet1!\$A\$2:\$A\$$last</c:f><c:strCache>" +
                    "<c:ptCount val=\"$n\"/>" +
                    categories.mapIndexed { i, c ->
                        "<c:pt idx=\"$i\"><c:v>$c</c:v></c:pt>"
                    }.joinToString("") +
                    "</c:strCache></c:strRef></c:cat>"
            }
            out = valRegex.replace(out) {
                "<c:val><c:numRef><c:f>Sheet1!\$$column\$2:\$$column\$$last</c:f><c:numCache>" +
                    "<c:formatCode>${Xml.escape(formatCode)}</c:formatCode>" +
                    "<c:ptCount val=\"$n\"/>" +
                    values.mapIndexed { i, v ->
                        "<c:pt idx=\"$i\"><c:v>${XlsxWriter.num(v)}</c:v></c:pt>"
                    }.joinToString("") +
                    "</c:numCache></c:numRef></c:val>"
            }
            // Point colouring must run before the labels are restyled, since it uses the position
            // of the existing dLbls block as its insertion anchor.
            if (column == 'B') {
                out = colourImpedanceBars(out, test.jars.map { it.impedanceMilliOhm }, warningBase, replaceBase)
            }
            if (column == 'B') {
                out = valueLabels(
                    out, n, impedanceNumberFormat, "inBase"
                )
            }
            out
        }
        if (useShortTitle) {
            xml = shortTitle(xml)
        }
        // Y axis covers the replace band and the highest plausible reading;
        // suspect jars, low voltages and missing impedances are ignored.
        val wiredJars = scale.suspectJars().toSet()
        // Jars under 1.0 V, with no impedance, or in suspectJars for the scale test are left out
        // so a wiring fault does not stretch the axis.
        val validImpedances = scale.jars
            .filter { it.jar !in wiredJars && it.voltage >= 1.0 && it.impedanceMilliOhm > 0.0 }
        // Axis max is the larger of 1.5 times the replace base and 110% of the highest valid
        // reading, rounded up to the next 0.5; a reading of 4.1 with base 2.0 gives max(4.5, 4.51)
        // = 4.51, charted as 5.0.
        val axisMax = maxOf(
            replaceBase * 1.5,
            validImpedances.maxOfOrNull { it.impedanceMilliOhm }?.times(1.10) ?: 0.0
        ).let { ceil(it * 2) / 2 }
        // Only a template axis whose maximum is exactly 6 is retargeted; any other literal is left
        // unchanged.
        xml = xml.replaceFirst(
            "<c:max val=\"6\"/>",
            "<c:max val=\"${XlsxWriter.num(axisMax)}\"/>"
        )
        // The anchor on majorTickMark limits this to the axis number format rather than any label
        // format with the same code.
        xml = xml.replaceFirst(
            "<c:numFmt formatCode=\"#,##0.000\" sourceLinked=\"0\"/><c:majorTickMark",
            "<c:numFmt formatCode=\"${axisFormat(axisMax)}\" sourceLinked=\"0\"/>" +
                "<c:majorTickMark"
        )
        // Bar gap shrinks as jars are added: 4 jars gives (13.2/4 - 1) * 100 = 230, 1 jar caps at
        // 500 and 30 jars floors at 50.
        return gapRegex.replace(xml, "<c:gapWidth val=\"${gapWidth(n)}\"/>")
    }

    /**
     * A chart group left with no series is removed together with its axis ids; those axes are
     * deleted only when no surviving group still refers to them.
     */
    internal fun dropVoltage(xml: String): String {
        val deletedAxes = HashSet<String>()
        var out = groupRegex.replace(xml) { group ->
            var body = group.value
            body = serRegex.replace(body) { series ->
                if (txColRegex.find(series.value)?.groupValues?.get(1) == "C") "" else series.value
            }
            if (serRegex.containsMatchIn(body)) {
                body
            } else {
                deletedAxes += axIdRegex.findAll(group.value).map { it.groupValues[1] }
                ""
            }
        }
        val retainedAxes = groupRegex.findAll(out)
            .flatMap { axIdRegex.findAll(it.value).map { m -> m.groupValues[1] } }
            .toSet()
        // Axes shared with a remaining group must stay, or that group would reference a missing
        // axis.
        deletedAxes -= retainedAxes
        if (deletedAxes.isNotEmpty()) {
            out = axisRegex.replace(out) { axis ->
                val id = axIdRegex.find(axis.value)?.groupValues?.get(1)
                if (id in deletedAxes) "" else axis.value
            }
        }
        // The anchor replacement matches only the template's exact coordinates; a template with
        // another title layout keeps its own position.
        return out.replace("Impedance and Voltage Measurements", TITLE)
            // Move the title anchor to suit the shortened title.
            .replace(
                "<c:x val=\"0.29147774776328139\"/>" +
                    "<c:y val=\"4.253506339876529E-2\"/>",
                "<c:x val=\"$TITLE_X\"/><c:y val=\"4.253506339876529E-2\"/>"
            )
    }
    private val gapRegex = Regex("<c:gapWidth val=\"\\d+\"/>")
    private val groupRegex = Regex(
        "<c:(barChart|lineChart|scatterChart|areaChart)>.*?</c:\\1>",
        RegexOption.DOT_MATCHES_ALL
    )
    private val axisRegex = Regex(
        "<c:(catAx|valAx|dateAx|serAx)>.*?</c:\\1>",
        RegexOption.DOT_MATCHES_ALL
    )
    private val axIdRegex = Regex("<c:axId val=\"(\\d+)\"/>")
    /** The chart title once the voltage series is dropped. */
    const val TITLE = "Impedance Measurements"
    private const val TITLE_X = "0.365"
    /** A series' data-label block. */
    private val dLblsRegex =
        Regex("<c:dLbls>.*?</c:dLbls>", RegexOption.DOT_MATCHES_ALL)

    /** Larger jar counts get smaller labels; above 12 jars they are
     *  also rotated upright. */
    internal fun labelSize(n: Int): Int = when {
        n <= 12 -> 800
        n <= 24 -> 700
        else -> 600
    }

    internal fun labelsUpright(n: Int): Boolean = n > 12

    /** Two decimals for the value labels, but values all under 1 (0.247)
     *  keep a third so they never read as 0.25. */
    internal fun impedanceFormat(values: List<Double>): String =
        if ((values.maxOrNull() ?: 0.0) < 1.0) "0.000" else "0.00"

    /** Axis tick format: fewer decimals as the axis maximum grows. */
    internal fun axisFormat(axisMax: Double): String = when {
        axisMax >= 20.0 -> "0"
        axisMax >= 2.0 -> "0.0"
        else -> "0.00"
    }

    internal fun valueLabels(ser: String, n: Int, format: String, position: String): String {
        // Rotation of -5400000 is -90 degrees in sixtieths of a degree, turning labels upright for
        // more than 12 jars.
        val rot = if (labelsUpright(n)) " rot=\"-5400000\" vert=\"horz\"" else ""
        val dLbls =
            "<c:dLbls><c:numFmt formatCode=\"${Xml.escape(format)}\" sourceLinked=\"0\"/>" +
            "<c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr>" +
            "<c:txPr><a:bodyPr$rot/><a:lstStyle/><a:p><a:pPr>" +
            "<a:defRPr sz=\"${labelSize(n)}\" b=\"0\" i=\"0\" baseline=\"0\">" +
            "<a:solidFill><a:srgbClr val=\"000000\"/></a:solidFill>" +
            "<a:latin typeface=\"Arial Narrow\"/></a:defRPr></a:pPr>" +
            "<a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>" +
            "<c:dLblPos val=\"$position\"/>" +
            "<c:showLegendKey val=\"0\"/><c:showVal val=\"1\"/>" +
            "<c:showCatName val=\"0\"/><c:showSerName val=\"0\"/>" +
            "<c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/></c:dLbls>"
        return if (dLblsRegex.containsMatchIn(ser)) {
            // escapeReplacement stops any '$' or backslash in the format code being read as a
            // group reference.
            dLblsRegex.replaceFirst(ser, Regex.escapeReplacement(dLbls))
        } else {
            // No template labels to restyle: leave the series as it is.
            ser
        }
    }

    /**
     * Sizes and positions are swapped only on exact template text, and the title anchor matches
     * the value dropVoltage wrote, so this must follow dropVoltage.
     */
    internal fun shortTitle(xml: String): String = xml
        .replace(
            "<a:defRPr sz=\"1197\" b=\"0\" i=\"0\" baseline=\"0\"/>",
            "<a:defRPr sz=\"1000\" b=\"0\" i=\"0\" baseline=\"0\"/>"
        )
        .replace(
            "<a:rPr lang=\"en-US\" sz=\"1197\" b=\"0\" i=\"0\" baseline=\"0\"/>",
            "<a:rPr lang=\"en-US\" sz=\"1000\" b=\"0\" i=\"0\" baseline=\"0\"/>"
        )
        // Move the smaller title's anchor.
        .replace(
            "<c:x val=\"$TITLE_X\"/><c:y val=\"4.253506339876529E-2\"/>",
            "<c:x val=\"0.385\"/><c:y val=\"0.012\"/>"
        )
        // Raise the remaining layout to follow the smaller title.
        .replace("<c:y val=\"0.13080507190122362\"/>", "<c:y val=\"0.125\"/>")

    internal fun gapWidth(n: Int): Int =
        (((13.2 / max(1, n)) - 1) * 100).roundToInt().coerceIn(50, 500)

    private val dPtRegex = Regex("<c:dPt>.*?</c:dPt>", RegexOption.DOT_MATCHES_ALL)

    // Bar fills for impedances at or above the warning / replace threshold;
    // the replace colour wins where both apply.
    const val WARNING_FILL = "FFFF00"
    const val REPLACE_FILL = "FF0000"

    /** Replaces any existing `<c:dPt>` elements with one coloured point per
     *  bar at or above a threshold, placed before the first of the series'
     *  `<c:dLbls>`, `<c:trendline>`, `<c:errBars>` or `<c:cat>` children. */
    internal fun colourImpedanceBars(
        ser: String,
        impedances: List<Double>,
        warning: Double,
        replace: Double,
    ): String {
        // Template points are always removed first so that only this string's breaches stay
        // coloured.
        val stripped = dPtRegex.replace(ser, "")

        // Both thresholds are inclusive; a zero or negative threshold never colours a bar, so a
        // missing reference leaves every bar in the template colour.
        val colored = impedances.mapIndexed { idx, imp ->
            val fill = when {
                replace > 0 && imp >= replace -> REPLACE_FILL
                warning > 0 && imp >= warning -> WARNING_FILL
                else -> null
            } ?: return@mapIndexed null
            "<c:dPt><c:idx val=\"$idx\"/><c:invertIfNegative val=\"0\"/><c:bubble3D val=\"0\"/>" +
                "<c:spPr><a:solidFill><a:srgbClr val=\"$fill\"/></a:solidFill>" +
                "<a:ln><a:solidFill><a:srgbClr val=\"$fill\"/></a:solidFill></a:ln></c:spPr></c:dPt>"
        }.filterNotNull().joinToString("")
        if (colored.isEmpty()) return stripped

        // dPt must precede these children in the series schema order, so the fills go before
        // whichever of them comes first.
        val laterSeriesChildren = listOf("<c:dLbls>", "<c:trendline>", "<c:errBars>", "<c:cat>")
            .map { token -> stripped.indexOf(token) to token }
            .filter { (index, _) -> index >= 0 }
        val anchor = laterSeriesChildren.minByOrNull { (index, _) -> index }?.first
            ?: return stripped
        return stripped.substring(0, anchor) + colored + stripped.substring(anchor)
    }

    /** The chart-source workbook: per jar its impedance, voltage, the
     *  reference and the warning/replace threshold bases. */
    fun workbook(
        test: StringTest,
        span: ReadingSpan = ReadingSpan.SINGLE,
    ): ByteArray {
        // The same 1.25 and 1.5 multipliers as render, so the workbook columns match the cached
        // chart values.
        val base = span.reference(test)
        val warning = base * 1.25
        val replace = base * 1.5
        return XlsxWriter.chartWorkbook(test.jars.map {
            XlsxWriter.Row(it.jar, it.impedanceMilliOhm, it.voltage, base, warning, replace)
        })
    }

}
