package com.rentania.upspm.core.report

import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.ParameterTableXml.Cell
import com.rentania.upspm.core.visit.InventoryLayout
import com.rentania.upspm.core.visit.PduLayout
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.PduTable
import com.rentania.upspm.core.visit.RppLayout
import com.rentania.upspm.core.visit.UpsUnit

/**
 * The PDU report tables that stand in place of the UPS readings table: one table per monitored
 * PDU (the office's own table refilled when the report carried one), one per RPP, and a single
 * nameplate list for the unmonitored PDUs.
 */
object PduTables {

    /**
     * This paragraph sits only between tables, keeping Word from joining consecutive tables into
     * one.
     */
    private val SPACER = "<w:p><w:pPr><w:spacing w:before=\"120\" w:after=\"120\"/></w:pPr></w:p>"

    /** The tables of every section, in section order; the inventory list where its first PDU is. */
    fun word(sections: List<PduSection>, unit: UpsUnit): String {
        val parts = mutableListOf<String>()
        var inventoryAt = -1
        val inventory = mutableListOf<Pair<Int, PduSection>>()
        sections.forEachIndexed { i, s ->
            when (PduTable.of(s, unit)) {
                PduTable.MONITORED -> parts += monitored(s, i)
                PduTable.RPP -> parts += rpp(s, i)
                PduTable.INVENTORY -> {
                    // An empty slot is reserved where the first unmonitored PDU falls. The one
                    // inventory list is written into it once every section has been seen.
                    if (inventoryAt < 0) { inventoryAt = parts.size; parts += "" }
                    inventory += i to s
                }
            }
        }
        if (inventoryAt >= 0) parts[inventoryAt] = inventory(inventory)
        // A cell-less document body still needs a paragraph where the table stood.
        return if (parts.isEmpty()) "<w:p/>" else parts.joinToString(SPACER)
    }

    /** A monitored PDU: its office table refilled, or the Output / Input / Panel grid. */
    private fun monitored(s: PduSection, i: Int): String {
        // The office table is refilled only when both its XML and the cell mapping exist. A null
        // result from refilled falls back to the built grid.
        if (s.rawCells.isNotBlank() && s.cellsRaw.isNotEmpty()) refilled(s)?.let { return it }
        val blocks = PduLayout.groups
        // Each group gets a 1240 label column plus four 520 columns for A, B, C and N, which is
        // 3320 per group.
        val widths = blocks.flatMap { listOf(1240) + List(4) { 520 } }
        val span = widths.size
        val rows = mutableListOf<List<Cell>>()
        rows += listOf(Cell(PduLayout.title(s.title(i)), bold = true, span = span, continuation = true))
        meta(s)?.let { rows += listOf(Cell(it, span = span)) }
        rows += blocks.flatMap { listOf(Cell("Parameter", bold = true)) + listOf("A", "B", "C", "N").map { Cell(it, bold = true) } }
        rows += blocks.flatMap { g -> listOf(Cell(g.title, bold = true)) + List(4) { Cell("") } }
        // maxOf needs at least one group. Groups shorter than the tallest are padded with five
        // blank cells per row.
        val depth = blocks.maxOf { it.rows.size }
        for (r in 0 until depth) {
            rows += blocks.flatMap { g ->
                val row = g.rows.getOrNull(r) ?: return@flatMap List(5) { Cell("") }
                listOf(Cell(row.label)) + (0 until 4).map { c ->
                    val id = row.cells.getOrNull(c)
                    // Only cells the layout maps to a reading are shaded. Unmapped ones stay blank
                    // and unshaded.
                    Cell(id?.let { s.readings[it] }?.trim().orEmpty(), shade = id != null)
                }
            }
        }
        if (s.notes.isNotBlank()) rows += listOf(Cell("Notes: ${s.notes.trim()}", span = span))
        return ParameterTableXml.table(rows, widths)
    }

    /** The office's own table with today's readings written into the cells it mapped. */
    private fun refilled(s: PduSection): String? {
        val xml = s.rawCells
        if (!xml.trimStart().startsWith("<w:tbl")) return null
        val rowRe = Regex("<w:tr\\b.*?</w:tr>", RegexOption.DOT_MATCHES_ALL)
        val cellRe = Regex("<w:tc\\b.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
        val rows = rowRe.findAll(xml).toList()
        val sb = StringBuilder(xml)
        // From the last cell back, so earlier offsets stay valid.
        for (r in rows.indices.reversed()) {
            val cells = cellRe.findAll(rows[r].value).toList()
            for (c in cells.indices.reversed()) {
                // Mapping keys are row and cell indexes, so "2_3" is the fourth cell of the third
                // row.
                val target = s.cellsRaw["${r}_$c"] ?: continue
                // The target reads as "unit:id". With no colon the unit is empty and the whole
                // target is the id.
                val unit = target.substringBefore(':', "")
                val id = target.substringAfter(':')
                val v = s.readings[id]?.trim().orEmpty()
                // An empty reading leaves the office cell's existing text untouched.
                if (v.isEmpty()) continue
                // A value of 50 with unit "hz" is written as "Hz 50".
                val text = when (unit) { "hz" -> "Hz $v"; "kva" -> "kVA $v"; else -> v }
                // Cell offsets are relative to their row, so the row's start is added to address
                // the whole XML.
                val abs = rows[r].range.first + cells[c].range.first
                sb.replace(abs, abs + cells[c].value.length, LegacyTables.setCellText(cells[c].value, text))
            }
        }
        return sb.toString()
    }

    /** An RPP: its info, the A/B/C measures with their extra columns, the halves and the tail. */
    private fun rpp(s: PduSection, i: Int): String {
        // 2560 + 6 × 1300 = 10360, the same overall width as the readings table.
        val widths = listOf(2560) + List(6) { 1300 }
        val rows = mutableListOf<List<Cell>>()
        fun v(id: String?) = id?.let { s.readings[it] }?.trim().orEmpty()
        rows += listOf(Cell("${RppLayout.TITLE} - ${s.title(i)}", bold = true, span = 7, continuation = true))
        meta(s)?.let { rows += listOf(Cell(it, span = 7)) }
        for (info in RppLayout.info) {
            // An unmapped serial row takes the section's own serial number.
            val value = if (info.id == null && info.label.startsWith("Serial")) s.serial else v(info.id)
            rows += listOf(Cell(info.label, bold = true), Cell(value, span = 6))
        }
        for (m in RppLayout.measures) {
            rows += listOf(Cell("Parameter", bold = true)) +
                (listOf("A", "B", "C") + m.extras).map { Cell(it, bold = true) }
            rows += listOf(Cell(m.label)) + m.cells.map { id -> Cell(v(id), shade = id != null) }
        }
        for (h in RppLayout.halves)
            // Each half value spans three of the six value columns.
            rows += listOf(Cell(h.label), Cell(v(h.first), span = 3), Cell(v(h.second), span = 3))
        for (t in RppLayout.tail)
            rows += listOf(Cell(t.label), Cell(v(t.id), span = 6))
        if (s.notes.isNotBlank()) rows += listOf(Cell("Notes: ${s.notes.trim()}", span = 7))
        return ParameterTableXml.table(rows, widths)
    }

    /** The unmonitored PDUs, one row each under the inventory columns. */
    private fun inventory(list: List<Pair<Int, PduSection>>): String {
        val cols = InventoryLayout.columns
        val rows = mutableListOf<List<Cell>>()
        rows += listOf(Cell(InventoryLayout.TITLE, bold = true, span = cols.size, continuation = true))
        rows += cols.map { Cell(it.head, bold = true, continuation = true) }
        for ((i, s) in list) {
            rows += cols.map { c ->
                when {
                    // Columns with an id take that reading. The rest are matched by how their
                    // heading begins, and unmatched ones stay blank.
                    c.id != null -> Cell(s.readings[c.id]?.trim().orEmpty(), shade = true)
                    c.head.startsWith("PDU") -> Cell(s.title(i))
                    c.head.startsWith("Serial") -> Cell(s.serial)
                    c.head.startsWith("Location") -> Cell(s.location)
                    c.head.startsWith("Notes") -> Cell(s.notes)
                    else -> Cell("")
                }
            }
        }
        return ParameterTableXml.table(rows, cols.map { it.width })
    }

    /** The "S/N … · kW …" line under a PDU's title, null when neither is known. */
    private fun meta(s: PduSection): String? {
        // Blank parts are skipped. Serial "A1", blank kW and location "Room 2" give "S/N A1 · Room
        // 2".
        val parts = listOfNotNull(
            s.serial.trim().takeIf { it.isNotBlank() }?.let { "S/N $it" },
            s.kw.trim().takeIf { it.isNotBlank() },
            s.location.trim().takeIf { it.isNotBlank() }
        )
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }
}
