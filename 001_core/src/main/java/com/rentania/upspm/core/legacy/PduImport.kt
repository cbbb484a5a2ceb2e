package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.visit.InventoryLayout
import com.rentania.upspm.core.visit.PduLayout
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.PduTable
import com.rentania.upspm.core.visit.RppLayout

/**
 * Import mapping for the **PDU Parameters** pages. Each Word table is one
 * PDU block, read into [PduSection]s keyed by the ids of [PduLayout],
 * [RppLayout] or [InventoryLayout].
 *
 * Quirk handled: a row is read in the four columns after its Parameter
 * column; when the first of them is blank and the other three are filled,
 * the values start one column later.
 */
object PduImport {

    /**
     * Group 1 is the PDU name after the title. For example, "PDU Parameters - A1" gives "A1", and
     * an empty group falls back to "PDU n".
     */
    private val TITLE = Regex("""(?i)^\s*PDU\s+(?:System\s+)?Parameters\s*[-–—:]?\s*(.*)$""")
    private val INVENTORY_TITLE = Regex("""(?i)^\s*PDU\s+Preventative\s+Maintenance\s+Information\s*$""")
    private val HZ = Regex("""(?i)^Hz\s*([0-9]+(?:\.[0-9]+)?)$""")
    private val KVA = Regex("""(?i)^kVA\s*([0-9]+(?:\.[0-9]+)?)$""")
    private val BREAKER = Regex("""(?i)^Breaker\s*#\s*(\d+)$""")
    private val NUM = Regex("""^-?\d+(?:\.\d+)?$""")

    /** A table opening a section: its first non-blank cell is a PDU title. */
    fun isBlock(table: List<List<String>>): Boolean {
        val first = table.firstOrNull()?.firstOrNull { it.isNotBlank() }?.trim()
        return first != null && (TITLE.matches(first) || INVENTORY_TITLE.matches(first))
    }

    /** Which kind of PDU table a block is. */
    fun tableOf(table: List<List<String>>): PduTable =
        when {
            // The inventory check runs first, so an inventory table is never taken as RPP.
            table.firstOrNull()?.firstOrNull { it.isNotBlank() }?.trim()
                ?.let { INVENTORY_TITLE.matches(it) } == true -> PduTable.INVENTORY
            // A table is RPP when any cell equals the first RPP measure label after normalising.
            table.any { row -> row.any { norm(it) == norm(RppLayout.measures.first().label) } } -> PduTable.RPP
            else -> PduTable.MONITORED
        }

    /** Whether a first row's text is a PDU block title. */
    fun isTitle(firstRow: String): Boolean =
        firstRow.trim().let { TITLE.matches(it) || INVENTORY_TITLE.matches(it) }

    /** Extract every PDU section from the tables, in table order, then
     * append the hot-spot lines found in the document body to the notes of
     * the PDU whose name contains their tag. Lines whose tag matches no PDU
     * are dropped. */
    fun sections(
        tables: List<List<List<String>>>,
        documentXml: String = "",
        blockXmls: List<String> = emptyList(),
    ): List<PduSection> {
        val blocks = tables.filter { isBlock(it) }
        // The raw block XML is used only when there is exactly one entry per block, so index i
        // lines up with its block. Otherwise every block is read from its cell texts.
        val blockRaw = blockXmls.takeIf { it.size == blocks.size }
        val out = mutableListOf<PduSection>()
        blocks.forEachIndexed { i, b ->
            when (tableOf(b)) {
                // out.size is passed as the start index, so ids keep counting across blocks. An
                // RPP or inventory block can add zero, one or several sections.
                PduTable.INVENTORY -> out += inventory(b, out.size)
                PduTable.RPP -> out += rpp(b, out.size)
                PduTable.MONITORED -> {
                    // Prefer the block's raw XML so its cell map is kept.
                    val s = blockRaw?.get(i)?.let { raw ->
                        section(LegacyTables.cellTexts(raw), out.size, raw)
                    } ?: section(b, out.size)
                    out += s
                }
            }
        }
        hotSpots(documentXml).forEach { (pdu, lines) ->
            val idx = out.indexOfFirst { s ->
                Regex("""\b${Regex.escape(pdu)}\b""", RegexOption.IGNORE_CASE).containsMatchIn(s.name)
            }
            if (idx >= 0) {
                val note = "$pdu hot spots: ${lines.joinToString("; ")}."
                val s = out[idx]
                out[idx] = s.copy(
                    notes = listOf(s.notes, note).filter { it.isNotBlank() }.joinToString(" "),
                )
            }
        }
        return out
    }

    fun section(table: List<List<String>>, index: Int, xml: String = ""): PduSection {
        val title = table.first().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        val name = TITLE.find(title)?.groupValues?.get(1)?.trim().orEmpty()

        // A header row needs at least two "Parameter" cells. With none, no readings are taken, but
        // the title, S/N and Notes lines are still read.
        val headerRowIdx = table.indexOfFirst { r -> r.count { it.trim().equals("Parameter", true) } >= 2 }
        val readings = linkedMapOf<String, String>()
        val rawCells = linkedMapOf<String, String>()

        if (headerRowIdx >= 0) {
            val headers = table[headerRowIdx]
            val groupTitles = PduLayout.groups.map { it.title }
            // Column index where each "Parameter" block starts. The group
            // title in the next row picks the block's group; its position is
            // the fallback.
            val starts = headers.mapIndexedNotNull { i, h ->
                i.takeIf { h.trim().equals("Parameter", true) }
            }
            val groups = table.getOrNull(headerRowIdx + 1).orEmpty()
            val panelStart = BooleanArray(starts.size)
            // The group title found under a block's start column wins. The block's position in
            // PduLayout.groups is used only when no title matches. A null group means that block
            // is skipped.
            val startGroup = starts.mapIndexed { gi, ci ->
                PduLayout.groups.firstOrNull { it.title.equals(groups.getOrNull(ci)?.trim(), ignoreCase = true) }
                    ?: PduLayout.groups.getOrNull(gi)
            }

            for (r in headerRowIdx + 1 until table.size) {
                val row = table[r]
                // A "Panel" parameter-column cell switches this block to its
                // panel rows.
                startGroup.forEachIndexed { gi, group ->
                    val start = starts[gi]
                    group ?: return@forEachIndexed
                    val param = row.getOrNull(start)?.trim().orEmpty()
                    // Repeated group-title rows are not parameters.
                    if (param.isBlank() || param in groupTitles) return@forEachIndexed
                    if (param.equals("Panel", ignoreCase = true)) {
                        // The flag stays set for the rest of the table, for this block only.
                        panelStart[gi] = true
                        return@forEachIndexed
                    }
                    // Among rows with this label, the one matching the Panel
                    // mode wins, else the first.
                    val key = norm(param)
                    val candidates = group.rows.filter { it !== PduLayout.PANEL_HEAD && norm(it.label) == key }
                    // Labels shared by panel and non-panel rows are split by the current Panel
                    // mode.
                    val def = candidates.firstOrNull { it.panels == panelStart[gi] }
                        ?: candidates.firstOrNull()

                    if (def != null) {
                        // Read the four columns after the Parameter column.
                        var cols = (1..4).map { start + it }
                        val probe = cols.map { row.getOrNull(it)?.trim().orEmpty() }
                        // Shift example: with start = 0 the columns are 1,2,3,4. If column 1 is
                        // blank and 2 to 4 are filled, they become 2,3,4,-1. Panel rows are never
                        // shifted.
                        if (!def.panels && probe[0].isBlank() && probe.drop(1).all { it.isNotBlank() }) {
                            // Values sit one column further on; the last
                            // cell gets none.
                            cols = (1..4).map { start + it }.drop(1) + listOf(-1)
                        }
                        def.cells.forEachIndexed { i, id ->
                            id ?: return@forEachIndexed
                            val col = cols.getOrNull(i) ?: return@forEachIndexed
                            // -1 marks the fourth cell left empty after a shift.
                            if (col < 0) return@forEachIndexed
                            val raw = row.getOrNull(col)?.trim().orEmpty()
                            // A Hz or kVA cell may carry its unit ("Hz 60");
                            // other cells skip values that read as Hz or kVA.
                            val unit = def.hints.getOrNull(i)
                            // Examples: a Hz cell "Hz 60" gives "60" and a bare "60" gives "60",
                            // while "abc" gives nothing. A cell with no unit drops "kVA 10" but
                            // keeps "230".
                            val v = when (unit) {
                                "Hz" -> HZ.find(raw)?.groupValues?.get(1) ?: raw.takeIf(NUM::matches)
                                "kVA" -> KVA.find(raw)?.groupValues?.get(1) ?: raw.takeIf(NUM::matches)
                                else -> raw.takeIf { HZ.find(it) == null && KVA.find(it) == null }
                            }.orEmpty()
                            // Blank values are not stored, so an earlier reading under the same id
                            // is kept.
                            if (v.isNotBlank()) readings[id] = v
                            // The map key is "row_col", for example "5_3" -> "hz:id". It is
                            // written for every mapped cell even when its value is blank, and only
                            // when XML was given.
                            if (xml.isNotBlank()) rawCells["${r}_$col"] = (unit?.lowercase()?.plus(":") ?: "") + id
                        }
                    }
                }
            }
        }

        // Rows holding exactly one non-blank cell are free-text lines. The title row is excluded.
        val lines = table.drop(1)
            .filter { r -> r.count { it.isNotBlank() } == 1 }
            .map { r -> r.first { it.isNotBlank() }.trim() }
        // For example, "S/N 123 · 10 kW · B" gives serial "123" and kw "10 kW · B".
        val meta = lines.firstOrNull { it.startsWith("S/N ") }?.split(" · ").orEmpty()
        val notesCell = lines.firstOrNull { it.startsWith("Notes:") }?.removePrefix("Notes:")?.trim().orEmpty()

        // The raw XML is kept only when at least one cell was mapped.
        val rawXml = if (rawCells.isEmpty()) "" else xml
        return PduSection(
            id = "pdu${index + 1}",
            name = name.ifBlank { "PDU ${index + 1}" },
            serial = meta.firstOrNull()?.removePrefix("S/N ")?.trim().orEmpty(),
            kw = meta.drop(1).joinToString(" · ").trim(),
            readings = readings,
            notes = notesCell,
            tableKind = PduTable.MONITORED.id,
            rawCells = rawXml,
            cellsRaw = rawCells,
        )
    }

    /** RPP System block: one table carrying two PDUs' records. Each row
     * below the header holds up to two label runs, the left one for the
     * first PDU and the right one for the second; a label's values are the
     * cells up to the next label. */
    fun rpp(table: List<List<String>>, start: Int): List<PduSection> {
        val labelled = (RppLayout.info.map { it.label } +
            RppLayout.measures.map { it.label } +
            RppLayout.halves.map { it.label } +
            RppLayout.tail.map { it.label } +
            listOf("Comments")).associateBy { norm(it) }
        fun rppLabel(text: String): String? =
            labelled[norm(text)]
                ?: labelled.entries.firstOrNull { (k, _) ->
                    norm(text).length >= 8 && k.startsWith(norm(text).take(10))
                }?.value
        // The two PDU names come from the first row without labels, taken
        // only while no name is known yet.
        val names = Array(2) { "" }
        val reads = Array(2) { linkedMapOf<String, String>() }
        val serials = Array(2) { "" }
        val notesCell = Array(2) { "" }
        val headerRow = table.indexOfFirst { r -> r.count { it.trim().equals("Parameter", true) } >= 1 }
        for ((ri, row) in table.withIndex()) {
            // When no header row is found, headerRow is -1 and only the title row is skipped.
            if (ri <= headerRow || ri == 0) continue   // skip the title row and everything up to the header
            val labelCols = row.indices.filter { rppLabel(row[it].trim()) != null }
            if (labelCols.isEmpty()) {
                // Names are taken once, from the first unlabelled row after the header. Later
                // unlabelled rows are ignored.
                if (names.all { it.isBlank() }) row.map { it.trim() }.filter { it.isNotBlank() }.take(2)
                    .forEachIndexed { i, n -> names[i] = n }
                continue
            }
            // Only the first two labels of a row are read, one per PDU.
            labelCols.take(2).forEachIndexed { side, c ->
                val label = rppLabel(row[c].trim())!!
                // The value run stops at the next label in the row, counting labels past the first
                // two, or at the row end.
                val valCols = row.subList(c + 1, labelCols.getOrNull(side + 1) ?: row.size)
                val vals = valCols.map { it.trim() }
                val read = reads[side]
                // Info rows take the first non-blank value; an info row
                // without an id is the serial.
                RppLayout.info.firstOrNull { it.label == label }?.let { info ->
                    vals.firstOrNull { it.isNotBlank() }.orEmpty().let { c ->
                        if (info.id == null) {
                            // The serial is overwritten even with a blank value.
                            serials[side] = c
                        } else if (c.isNotBlank()) {
                            read[info.id] = c
                        }
                    }
                }
                // Tail rows take the first non-blank value.
                RppLayout.tail.firstOrNull { it.label == label }?.let { t ->
                    vals.firstOrNull { it.isNotBlank() }?.let { read[t.id!!] = it }
                }
                if (label == "Comments") notesCell[side] = vals.firstOrNull { it.isNotBlank() }.orEmpty()
                // Split rows: the first two non-blank values, left first.
                RppLayout.halves.firstOrNull { it.label == label }?.let { h ->
                    val present = vals.filter { it.isNotBlank() }
                    present.getOrNull(0)?.let { read[h.first] = it }
                    present.getOrNull(1)?.let { read[h.second] = it }
                }
                // Measure rows: each non-blank value goes to its cell id in order.
                RppLayout.measures.firstOrNull { it.label == label }?.let { m ->
                    m.cells.forEachIndexed { i, id -> if (id != null && vals.getOrNull(i).orEmpty().isNotBlank()) read[id] = vals[i] }
                }
            }
        }
        // A side with neither a name nor readings yields no section; the
        // remaining ones are numbered consecutively.
        val built = (0..1).mapNotNull { i ->
            if (names[i].isBlank() && reads[i].isEmpty()) return@mapNotNull null
            PduSection(id = "pdu${start + i + 1}", name = names[i].ifBlank { "PDU ${start + i + 1}" },
                serial = serials[i], notes = notesCell[i],
                readings = reads[i], tableKind = PduTable.RPP.id)
        }
        // Ids are renumbered so a dropped left side leaves no gap. For example, start = 2 with
        // only the right side kept gives "pdu3".
        return built.mapIndexed { i, s -> s.copy(id = "pdu${start + i + 1}") }
    }

    /** Preventative Maintenance Information table: one row per PDU. Returns
     * an empty list when no header row holds both a "PDU #" and a serial
     * column. A Notes value of "OK" is dropped. */
    fun inventory(table: List<List<String>>, start: Int): List<PduSection> {
        // The header is the first row with both a "PDU #" cell and a cell starting with "serial".
        val head = table.indexOfFirst { r -> r.any { norm(it) == norm("PDU #") } && r.any { norm(it).startsWith("serial") } }
        if (head < 0) return emptyList()
        val heads = table[head].map { norm(it) }
        // An exact normalised match is tried first, then the first header starting with the name.
        // A missing column reads as "".
        fun col(name: String) = heads.indexOf(norm(name)).takeIf { it >= 0 }
            ?: heads.indexOfFirst { it.startsWith(norm(name)) }.takeIf { it >= 0 }
        fun at(r: List<String>, name: String) = col(name)?.let { r.getOrNull(it)?.trim() }.orEmpty()
        val out = mutableListOf<PduSection>()
        for (r in table.drop(head + 1)) {
            val name = at(r, "PDU #")
            // Rows without a PDU # are skipped and take no id number.
            if (name.isBlank()) continue
            val readings = InventoryLayout.columns.filter { it.id != null }
                .associate { it.id!! to at(r, it.head) }.filterValues(String::isNotBlank)
            out += PduSection(id = "pdu${start + out.size + 1}", name = name,
                serial = at(r, "Serial No."), kw = at(r, "Location"),
                notes = at(r, "Notes").let { if (it.equals("OK", true)) "" else it }, readings = readings,
                tableKind = PduTable.INVENTORY.id)
        }
        return out
    }

    /** Hot-spot lines per PDU tag, read from the document body in order.
     *
     * A paragraph "<tag> hot spots" starts a PDU and a paragraph
     * "Breaker #N" names the breaker; the next table with at least two rows
     * and a "Current %" column yields one line for that breaker when its
     * percentage is a number, adding current, rating and phase when given. */
    internal fun hotSpots(documentXml: String): Map<String, List<String>> {
        val result = linkedMapOf<String, MutableList<String>>()
        var pdu: String? = null
        var breaker: String? = null
        for (m in BODY_ITEM.findAll(documentXml)) {
            val item = m.value
            // The pattern lists tables first, so paragraphs inside a table are taken with the
            // table, not on their own.
            if (!item.startsWith("<w:tbl>")) {
                val text = hotSpotsText(item)
                // A hot-spot heading starts a new PDU and clears the breaker.
                val heading = HOT_HEAD.find(text)
                if (heading != null) {
                    // The tag is the text before "hot spots". For example, "UPS1 hot spots" gives
                    // "UPS1".
                    pdu = heading.groupValues[1]
                    breaker = null
                    continue
                }
                // A later Breaker paragraph replaces an earlier one that no table consumed.
                BREAKER.find(text)?.let { breaker = it.groupValues[1] }
                continue
            }
            // Tables before both a hot-spot heading and a breaker are ignored.
            val p = pdu ?: continue
            val b = breaker ?: continue
            val rows = Regex("""<w:tr\b.*?</w:tr>""", RegexOption.DOT_MATCHES_ALL)
                .findAll(item).map { row ->
                    Regex("""<w:tc>.*?</w:tc>""", RegexOption.DOT_MATCHES_ALL)
                        .findAll(row.value).map { hotSpotsText(it.value) }.toList()
                }.toList()
            val head = rows.firstOrNull().orEmpty().map { it.lowercase() }
            // Only the first row is read as headers and only the second as data. Further rows are
            // ignored.
            if (rows.size < 2 || head.none { it.startsWith("current %") }) continue
            val pct = hotSpotsCol(head, rows, "current %")
            // A non-numeric or blank percentage adds no line and keeps the breaker for the next
            // table.
            if (!NUM.matches(pct)) continue
            val ph = hotSpotsCol(head, rows, "phase")
            val irms = hotSpotsCol(head, rows, "i rms")
            val rating = hotSpotsCol(head, rows, "rating")
            // Example: "Breaker #3 at 85% (12 A of 16 A, phase B)". Current and rating are added
            // only when both are present, and the phase only within that bracket.
            result.getOrPut(p) { mutableListOf() } += "Breaker #$b at $pct%" +
                if (irms.isNotBlank() && rating.isNotBlank())
                    " (" + irms + " A of " + rating + " A" +
                        (if (ph.isNotBlank()) ", phase $ph" else "") + ")" else ""
            breaker = null  // consumed by this table
        }
        return result
    }

    /** PDU sections from raw table XML. Tables that don't open a PDU block
     * are skipped; each block keeps its raw XML for the cell map. */
    fun fromTablesXml(tablesXml: List<String>): List<PduSection> {
        // The XML list and the cell-text list passed on are the same length, so sections() uses
        // the raw XML for every block.
        val blocks = tablesXml.filter { isBlock(LegacyTables.cellTexts(it)) }
        return sections(blocks.map(LegacyTables::cellTexts), blockXmls = blocks)
    }

    /**
     * Keeps only a-z, 0-9, %, # and /. For example, "Serial No." becomes "serialno" and "PDU #"
     * becomes "pdu#".
     */
    private fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9%#/]"), "")

    private val BODY_ITEM = Regex("""<w:tbl>.*?</w:tbl>|<w:p\b[^>]*>.*?</w:p>""", RegexOption.DOT_MATCHES_ALL)
    private val TEXT = Regex("""<w:t(?:\s[^>]*)?>([^<]*)</w:t>""")
    private val HOT_HEAD = Regex("""(?i)^(\S+?)\s*hot\s*spots?$""")

    private fun hotSpotsText(xml: String) =
        TEXT.findAll(xml).joinToString("") { it.groupValues[1] }.trim()

    private fun hotSpotsCol(head: List<String>, rows: List<List<String>>, name: String): String {
        val i = head.indexOfFirst { it.startsWith(name) }
        // Headers are matched by prefix, so "current %" also matches "current % load".
        return if (i >= 0) rows[1].getOrNull(i).orEmpty() else ""
    }
}
