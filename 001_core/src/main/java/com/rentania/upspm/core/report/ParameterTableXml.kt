package com.rentania.upspm.core.report

import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.visit.Visit

/**
 * Builds the Word readings table (`<w:tbl>`) from a visit's parameters on its layout, and plain
 * tables of text cells for the other readings tables of the report.
 */
object ParameterTableXml {

    /**
     * One cell: its text (line breaks kept), bold, how many grid columns it spans, and a
     * [shade] of the hand-filled green. [continuation] marks a heading row that Word repeats at
     * the top of the page when the table runs on to the next one.
     */
    data class Cell(
        val text: String,
        val bold: Boolean = false,
        val span: Int = 1,
        val continuation: Boolean = false,
        val shade: Boolean = false
    )

    /**
     * Word gives font sizes in half-points, so 16 prints at 8 pt.
     */
    private const val FONT_HALF_POINTS = 16

    /**
     * A bordered table with the given grid column widths; each row's cells take the widths of
     * the columns they span. A row whose cells span fewer columns than the grid is left short.
     */
    fun table(rows: List<List<Cell>>, widthsTwips: List<Int>): String {
        val sb = StringBuilder()
        // The table width is the sum of the grid columns in twips. The readings grid gives 3760 +
        // 3 × 2200 = 10360.
        sb.append("<w:tbl><w:tblPr><w:tblW w:w=\"${widthsTwips.sum()}\" w:type=\"dxa\"/>")
        sb.append("<w:jc w:val=\"center\"/><w:tblBorders>")
        for (side in listOf("top", "left", "bottom", "right", "insideH", "insideV"))
            sb.append("<w:$side w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\"/>")
        sb.append("</w:tblBorders><w:tblLayout w:type=\"fixed\"/>")
        sb.append("<w:tblCellMar><w:left w:w=\"72\" w:type=\"dxa\"/><w:right w:w=\"72\" w:type=\"dxa\"/></w:tblCellMar>")
        sb.append("<w:tblLook w:val=\"04A0\"/></w:tblPr><w:tblGrid>")
        widthsTwips.forEach { sb.append("<w:gridCol w:w=\"$it\"/>") }
        sb.append("</w:tblGrid>")
        for (row in rows) {
            sb.append("<w:tr>")
            // If any cell in the row is marked as a continuation, Word repeats the whole row as a
            // heading on each new page.
            if (row.any { it.continuation }) sb.append("<w:trPr><w:tblHeader/></w:trPr>")
            var col = 0
            for (cell in row) {
                // A span below 1 counts as 1, so every cell takes at least one grid column.
                val span = cell.span.coerceAtLeast(1)
                // A cell's width is the sum of the columns it covers from the current position. A
                // six-column title gives 700 + 3480 + 1000 + 700 + 3480 + 1000 = 10360. Columns
                // past the grid add nothing.
                val w = widthsTwips.drop(col).take(span).sum()
                col += span
                sb.append("<w:tc><w:tcPr><w:tcW w:w=\"$w\" w:type=\"dxa\"/>")
                if (span > 1) sb.append("<w:gridSpan w:val=\"$span\"/>")
                if (cell.shade) sb.append("<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"${ReportGenerator.MANUAL_FILL}\"/>")
                sb.append("<w:vAlign w:val=\"center\"/></w:tcPr>")
                sb.append(paragraph(cell))
                sb.append("</w:tc>")
            }
            sb.append("</w:tr>")
        }
        sb.append("</w:tbl>")
        return sb.toString()
    }

    private fun paragraph(cell: Cell): String {
        val rPr = "<w:rPr>" + (if (cell.bold) "<w:b/>" else "") +
            "<w:sz w:val=\"$FONT_HALF_POINTS\"/><w:szCs w:val=\"$FONT_HALF_POINTS\"/></w:rPr>"
        // Empty text writes no run but keeps the paragraph. The size in the paragraph mark keeps
        // blank cells at the same height as filled ones.
        val run = if (cell.text.isEmpty()) "" else
            "<w:r>$rPr<w:t xml:space=\"preserve\">${Xml.wordText(cell.text)}</w:t></w:r>"
        return "<w:p><w:pPr><w:spacing w:before=\"0\" w:after=\"0\"/>$rPr</w:pPr>$run</w:p>"
    }

    /**
     * The readings table of [visit] on its unit's layout: the title, the phase headings, then
     * each layout row with its label and values in the office's printed style. Menu-coded
     * layouts print two readings a row as code, label, value. Readings the layout has no place
     * for follow under "Other readings", labelled as they were read.
     */
    fun render(visit: Visit): String {
        val key = visit.unit.parameterLayout
        val layout = ParameterLayouts.layout(key)
        val p = visit.parameters
        fun value(id: String?): String = id?.let { p[it] }?.trim()?.let {
            // Event and history values print as read. Every other non-empty value goes through the
            // office style.
            if (it.isEmpty() || id == "event" || id == "hist") it else ReadingUnits.officeStyle(it)
        }.orEmpty()

        val known = layout.rows.flatMap { it.ids }.filterNotNull().toSet()
        // Only readings the layout doesn't place, other than history, that hold at least one digit
        // count as extras. Purely textual entries are left out.
        val extras = p.filter { (k, v) -> k !in known && k != "hist" && v.isNotBlank() && v.any { it.isDigit() } }
            .keys.sorted()

        return if (layout.menu) {
            val widths = listOf(700, 3480, 1000, 700, 3480, 1000)
            val rows = mutableListOf(listOf(Cell(layout.title, bold = true, span = 6)))
            val cells = layout.rows.map { r ->
                listOf(Cell(r.code, bold = true), Cell(r.label), Cell(value(r.ids[0]), shade = true))
            } + extras.map { id ->
                listOf(Cell(id.removePrefix("m").takeIf { id.matches(Regex("m\\d{3}")) }.orEmpty(), bold = true),
                    Cell(ParameterLayouts.label(key, id, visit.parameterLabels)), Cell(value(id), shade = true))
            }
            // Each row holds two readings. An odd last one is padded with three blank cells so the
            // row fills all six columns.
            cells.chunked(2).forEach { pair ->
                rows += pair[0] + (pair.getOrNull(1) ?: listOf(Cell(""), Cell(""), Cell("")))
            }
            table(rows, widths)
        } else {
            val heads = layout.heads.toMutableList()
            // The third heading becomes "Total" only when there are at least three headings to
            // replace.
            if (LegacyTables.thirdIsTotal(visit) && heads.size >= 3) heads[2] = "Total"
            val widths = listOf(3760, 2200, 2200, 2200)
            val rows = mutableListOf(
                listOf(Cell(layout.title, bold = true, span = 4, continuation = true)),
                listOf(Cell("Parameter", bold = true, continuation = true)) +
                    heads.take(3).map { Cell(it, bold = true, continuation = true) }
            )
            for (r in layout.rows) {
                // A single-reading row spreads its value over all three value columns. Otherwise
                // up to three ids fill the columns, and missing ones stay blank.
                rows += if (r.ids.size == 1) listOf(Cell(r.label), Cell(value(r.ids[0]), span = 3))
                else listOf(Cell(r.label)) + (0 until 3).map { Cell(value(r.ids.getOrNull(it))) }
            }
            if (extras.isNotEmpty()) {
                rows += listOf(Cell("Other readings", bold = true, span = 4))
                extras.forEach { id ->
                    rows += listOf(Cell(ParameterLayouts.label(key, id, visit.parameterLabels)), Cell(value(id), span = 3))
                }
            }
            table(rows, widths)
        }
    }
}
