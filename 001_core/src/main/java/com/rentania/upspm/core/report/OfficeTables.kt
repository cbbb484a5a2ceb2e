package com.rentania.upspm.core.report

import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.visit.Visit
import java.util.Locale
import kotlin.math.ceil

/**
 * Renders the office-carried tables of the imported template as small HTML
 * tables for the printed report: one column per Word gridCol, gridSpan cells
 * spanned, and vMerge continuation cells printed empty.
 */
object OfficeTables {

    /** Print HTML of the office-carried tables + estimated height in px. */
    class Printed(val html: String, val height: Double)

    fun of(visit: Visit, history: List<Visit> = emptyList()): Printed? {
        val layout = visit.unit.parameterLayout
        val tables = LegacyTables.carriedTables(visit, history)
        /**
         * No carried tables yields null rather than an empty Printed.
         */
        if (tables.isEmpty()) return null
        // The same day's values are patched into every table, not only the first.
        val today = LegacyTables.todays(visit, history)
        val html = StringBuilder()
        var height = 0.0
        tables.forEachIndexed { i, tableXml ->
            val pass = LegacyTables.patch(tableXml, layout, today, i)
            val (part, h) = table(pass)
            html.append(part)
            // Each table adds 14 px of spacing below it to the combined height.
            height += h + 14
        }
        return Printed(html.toString(), height)
    }

    private val rowRegex = Regex("<w:tr\\b.*?</w:tr>", RegexOption.DOT_MATCHES_ALL)
    private val cellRegex = Regex("<w:tc\\b.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
    private val colRegex = Regex("<w:gridCol\\b[^>]*w:w=\"(\\d+)\"")
    private val spanRegex = Regex("<w:gridSpan\\b[^>]*w:val=\"(\\d+)\"")
    private val beforeRegex = Regex("<w:gridBefore\\b[^>]*w:val=\"(\\d+)\"")
    private val mergedRegex = Regex("<w:vMerge(\\s*/>|\\s+w:val=\"continue\")")
    private const val PAGE_PX = 720.0
    private const val CHAR_PX = 4.3
    private const val ROW_PX = 13.0

    /** One printed cell of an office row (after its gridBefore indent), in grid columns. */
    class Cell(val text: String, val span: Int, val merged: Boolean)

    /** Flattened text of one OOXML cell: tabs and line breaks become spaces, other tags are dropped. */
    internal fun text(cellXml: String): String =
        paraRegex.findAll(cellXml).map { p ->
            pieceRegex.findAll(p.value).joinToString("") { m ->
                when {
                    // The tag is tested by prefix because pieceRegex gives group 1 only for w:t
                    // runs; breaks, tabs and carriage returns have no text group, so they go to
                    // the space branch.
                    m.value.startsWith("<w:t>") || m.value.startsWith("<w:t ") -> Xml.unescape(m.groupValues[1])
                    else -> " " // tabs, line breaks, carriage returns → a space
                }
            }
        }.filter { it.isNotBlank() }.joinToString(" ") { it.trim() }
            .replace(Regex("\\s+"), " ").trim()

    /** The table's rows as cells, a gridBefore indent becoming a leading empty cell. */
    internal fun rows(tableXml: String): List<List<Cell>> = rowRegex.findAll(tableXml).map { tr ->
        val row = tr.value
        // A row that opens with w:gridBefore is indented in Word; reproduce that
        // with empty leading grid columns so columns keep their vertical alignment.
        val before = beforeRegex.find(row.substringBefore("<w:tc"))
            ?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val cells = cellRegex.findAll(row).map { tc ->
            val t = text(tc.value)
            val span = spanRegex.find(tc.value)?.groupValues?.get(1)?.toIntOrNull() ?: 1
            Cell(t, span, mergedRegex.containsMatchIn(tc.value))
        }.toList()
        (if (before > 0) listOf(Cell("", before, false)) else emptyList()) + cells
    }.toList()

    /**
     * Renders one table as HTML with its estimated printed height: each cell's
     * text is wrapped against its own column width, so rows whose text wraps
     * reserve the extra lines.
     */
    internal fun table(tableXml: String): Pair<String, Double> {
        // Only gridCol entries before the closing tblGrid are read. If that tag is absent, the
        // whole table XML is searched.
        val widths = colRegex.findAll(tableXml.substringBefore("</w:tblGrid>"))
            .map { it.groupValues[1].toDouble() }.toList()

        var rows = rows(tableXml)
        // With no tblGrid, the column count falls back to the widest row's total span, then to 1
        // for an empty table.
        val cols = widths.size.takeIf { it > 0 } ?: (rows.maxOfOrNull { it.sumOf { c -> c.span } } ?: 1)
        val total = widths.sum().takeIf { it > 0 } ?: cols.toDouble()
        // Without gridCol widths every column weighs 1.0, and total equals cols, so the columns
        // print evenly.
        val w = if (widths.isNotEmpty()) widths else List(cols) { 1.0 }
        var caption = ""
        rows.firstOrNull()?.let { first ->
            val empty = first.all { it.text.none(Char::isDigit) || it.text.contains("Parameter", true) }
            if (empty) {
                first.indexOfFirst { it.text.contains("Parameter", true) || it.text.contains("Measurement", true) }
                    .let { idx ->
                        val captionIndex = when {
                            idx >= 0 -> idx
                            // Otherwise a single filled cell with at least four
                            // letters is the caption.
                            first.filter { it.text.isNotBlank() }.let { f -> f.size == 1 && f[0].text.count(Char::isLetter) >= 4 } ->
                                first.indexOf(first.first { it.text.isNotBlank() })
                            else -> -1
                        }
                        if (captionIndex >= 0) {
                            caption = first[captionIndex].text
                            // The caption's cell is kept but blanked, so the row keeps its spans
                            // and grid alignment.
                            val rest = first.mapIndexed { i, c -> if (i == captionIndex) Cell("", c.span, c.merged) else c }
                            // If the caption was the row's only text, the whole row is dropped
                            // instead of printing an empty row.
                            rows = if (rest.all { it.text.isBlank() }) rows.drop(1) else listOf(rest) + rows.drop(1)
                        }
                    }
            }
        }
        // Drop rows whose cells are all blank.
        rows = rows.filter { r -> r.any { it.text.isNotBlank() } }

        val html = StringBuilder()
        html.append("<div>")
        if (caption.isNotBlank()) html.append("<div class=\"k\">${OhmeeReport.esc(caption)}</div>")
        html.append("<table class=\"t of\"><colgroup>")
        w.forEach { html.append("<col style=\"width:${"%.2f".format(Locale.US, it / total * 100)}%\">") }
        html.append("</colgroup><tbody>")
        // The 22 px allows for the caption line and the 4 px for table margins.
        var height = (if (caption.isNotBlank()) 22.0 else 0.0) + 4
        rows.forEach { r ->
            val header = r.all { it.text.none(Char::isDigit) }
            html.append("<tr>")
            // Tallest cell in this row, in lines, against its span of columns.
            var lines = 1
            var col = 0
            r.forEach { c ->
                val px = (col until minOf(cols, col + c.span)).sumOf { w.getOrElse(it) { 0.0 } } / total * PAGE_PX
                if (c.text.isNotBlank() && px > 0) {
                    // Lines needed are text length times CHAR_PX over the column width less 6 px
                    // padding, with a floor of 8 px so narrow columns cannot give a zero or
                    // negative divisor. For example, a quarter-width column is 180 px: 60 chars
                    // gives ceil(258 / 174) = 2 lines.
                    lines = maxOf(lines, ceil(c.text.length * CHAR_PX / maxOf(px - 6, 8.0)).toInt())
                }
                val cls = listOfNotNull(
                    if (header) "h" else null,
                    if (c.merged) "m" else null,
                    if (!header && c.text.any { it.isDigit() }) "c" else null,
                ).joinToString(" ")
                html.append("<td").apply { if (c.span > 1) append(""" colspan="${c.span}"""") }
                    .apply { if (cls.isNotEmpty()) append(""" class="$cls"""") }
                    .append(">").append(if (c.merged) "" else OhmeeReport.esc(c.text)).append("</td>")
                col += c.span
            }
            html.append("</tr>")
            // Each row costs ROW_PX, and every wrapped line beyond the first adds 10.5 px.
            height += ROW_PX + (lines - 1) * 10.5
        }
        html.append("</tbody></table></div>")
        return html.toString() to height
    }

    private val paraRegex = Regex("<w:p[ >].*?</w:p>", RegexOption.DOT_MATCHES_ALL)
    private val pieceRegex =
        Regex("<w:t\\b[^>]*>(.*?)</w:t>|<w:br\\b[^>]*/>|<w:tab/>|<w:cr/>", RegexOption.DOT_MATCHES_ALL)
}
