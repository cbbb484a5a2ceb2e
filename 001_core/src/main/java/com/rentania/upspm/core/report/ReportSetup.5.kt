package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.BatteryDates
import com.rentania.upspm.core.visit.ChecklistItem
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Visit

object ReportSetup {

    /**
     * Rewrites the office document's checklist table so that each matched item's status cell
     * holds a `{{ck.c.<id>}}` slot. Items the table has no row for are added as new rows shaped
     * like a row with two label/status pairs. Returns the new part, or null when the table isn't
     * recognised, too few items match, or the table already lists the items in the app's order.
     */
    private fun checklistFrom(office: String, items: List<ChecklistItem>): String? {
        if (items.isEmpty()) return null
        val byKey = items.associateBy { itemKey(it.text) }
        val used = HashSet<String>()
        val rows = ROW.findAll(office).toList()
        val out = StringBuilder()
        var cur = 0
        // A row with two matched label/status pairs, reused as the shape of added rows.
        var scaffold: String? = null
        val ticked = ArrayList<String>()
        for (row in rows) {
            // Text between rows is copied untouched; cur always points just past the last row
            // handled, and the tail after the final row is appended after any added rows.
            out.append(office, cur, row.range.first)
            cur = row.range.last + 1
            val t = row.value
            val cells = CELL.findAll(t).toList()
            val slot = cells.map { byKey[itemKey(textOf(it.value))] }
            if (slot.all { it == null }) { out.append(t); continue }
            // Status cell index to its replacement XML.
            val fills = HashMap<Int, String>()
            run {
                var i = 0
                while (i < cells.size - 1) {
                    val match = slot[i]
                    // An item can claim only one status cell; a second row whose label matches an
                    // already used item gets an emptied status cell instead of a slot.
                    val claim = if (match != null && !used.contains(match.id)) match else null
                    val state = textOf(cells[i].value)
                    // A non-blank label followed by a cell that doesn't continue a vertical merge
                    // forms a label/status pair; otherwise move on by one cell.
                    if (!continued(cells[i + 1].value) && state.isNotBlank()) {
                        // Every paired label is recorded in table order, matched or not, so the
                        // order comparison below sees the office table exactly as written.
                        ticked.add(state.trim())
                        if (claim != null) {
                            used.add(claim.id)
                            fills[i + 1] =
                                withLines(cells[i + 1].value, listOf("{{ck.c.${claim.id}}}"), raw = true)
                        } else fills[i + 1] = withLines(cells[i + 1].value, listOf(), raw = false)
                        i += 2
                    } else i++
                }
            }
            // A four-cell row whose both labels matched is the pattern for added rows.
            if (cells.size == 4 && slot[0] != null && slot[2] != null) scaffold = t
            // Only cells with a fill are replaced; every other cell and the markup between cells
            // are copied unchanged.
            var pos = 0
            for ((ordinal, cell) in cells.withIndex()) {
                val f = fills[ordinal] ?: continue
                out.append(t, pos, cell.range.first).append(f)
                pos = cell.range.last + 1
            }
            out.append(t, pos, t.length)
        }
        // Fewer than 60% of the items matched: leave the office table as it is.
        if (used.size * 10 < items.size * 6) return null
        // The table already lists the items as the app orders them (columns 1 and 2 interleaved).
        val app = items.filter { it.column == 1 }
        val cec = items.filter { it.column == 2 }
        // Interleaving takes app[0], cec[0], app[1], cec[1] and so on, skipping whichever column
        // has run out, for example 3 app and 1 cec items give app0, cec0, app1, app2.
        val designSame = ticked == (0 until maxOf(app.size, cec.size)).flatMap { pair ->
            listOfNotNull(app.getOrNull(pair)?.text?.trim(), cec.getOrNull(pair)?.text?.trim())
        }
        if (designSame) return null
        // Unmatched items get new rows, two per row, shaped like the pattern row.
        val leftover = items.filter { it.id !in used }
        if (leftover.isNotEmpty()) {
            // Without a four-cell row whose labels both matched, there is no shape for the
            // leftover items, so the whole rewrite is abandoned.
            val pattern = scaffold ?: return null
            val patternCells = CELL.findAll(pattern).toList()
            for (pair in leftover.chunked(2)) {
                val fill = listOf(
                    listOf(Xml.escape(pair[0].text)),
                    listOf("{{ck.c.${pair[0].id}}}"),
                    listOfNotNull(pair.getOrNull(1)?.text?.let { Xml.escape(it) }),
                    listOfNotNull(pair.getOrNull(1)?.let { "{{ck.c.${it.id}}}" })
                )
                var pos = 0
                // This assumes the pattern row has exactly four cells, one per entry in fill,
                // which the scaffold check guarantees.
                patternCells.forEachIndexed { k, c ->
                    out.append(pattern, pos, c.range.first).append(withLines(c.value, fill[k], raw = true))
                    pos = c.range.last + 1
                }
                out.append(pattern, pos, pattern.length)
            }
        }
        out.append(office, cur, office.length)
        return out.toString()
    }

    /**
     * Normalises a label: unescaped, non-breaking spaces and whitespace runs collapsed to single
     * spaces, trailing colons dropped, lower-cased.
     */
    internal fun norm(s: String): String =
        Xml.unescape(s).replace('\u00a0', ' ').replace(Regex("\\s+"), " ").trim().trimEnd(':').trim().lowercase()

    /** Whether the key is one that the visit itself supplies. */
    private fun ofTheVisit(key: String): Boolean =
        key.startsWith("visit.") || key.startsWith("flags.") || key == "unit.runtime" || key == "report.name"

    /**
     * Keys that take fresh battery dates: both battery keys on a new-batteries job, otherwise
     * `battery.date` when the unit's install date is newer than the office's.
     */
    internal fun freshBattery(visit: Visit, office: Office?): Set<String> {
        if (JobType.of(visit).newBatteries) return setOf("battery.date", "battery.installed")
        // With no office or no stored install date the comparison runs against an empty string.
        val installedOn = office?.values?.get("battery.installed")?.joinToString(" ").orEmpty()
        return if (BatteryDates.newerSet(visit.unit.battery.installedOn, installedOn))
            setOf("battery.date") else emptySet()
    }

    /** Template labels onto the token the office writes them with. */
    private fun labelKeys(header: String): Map<String, String> {
        // Office tokens override the template keys for the same label, so the copy keeps
        // TEMPLATE_KEYS itself unchanged.
        val out = HashMap(TEMPLATE_KEYS)
        for ((label, value) in pairs(header)) {
            // Only a value that starts with a single lower-case template token is taken as the
            // office's key for that label.
            val field = Regex("^\\s*\\{\\{([a-z0-9_.]+)\\}\\}").find(textOf(value))?.groupValues?.get(1) ?: continue
            // Phone, cell and customer labels keep their template keys.
            if (label !in setOf("phone", "cell", "customer")) out[label] = field
        }
        return out
    }

    /**
     * Resolves an engine label to its key; contact names, phones and cells go by contact number,
     * other labels by the given keys, directly or through a synonym.
     */
    private fun key(label: String, keys: Map<String, String>, contact: Int): String? = when (label) {
        "contact 1", "contact 2" -> "contact" + label.last() + ".name"
        "cell" -> "contact$contact.cell"
        "phone" -> "contact$contact.phone"
        else -> keys[label] ?: synonyms[label]?.let(keys::get)
    }

    // ---- a minimal OOXML walker --------------------------------------------------------------

    private fun textOf(xml: String) = Xml.unescape(TEXT.findAll(xml).joinToString("") { it.groupValues[1] })
    private fun paragraphs(xml: String) = PARA.findAll(xml).map { it.value }.toList()
    private fun cellTexts(table: String) = CELL.findAll(table).map { textOf(it.value) }.toList()
    private fun rowCount(table: String) = ROW.findAll(table).count()

    // Whether the cell continues a vertical merge.
    private fun continued(cell: String) = Regex("<w:vMerge/>|<w:vMerge w:val=\"continue\"/>").containsMatchIn(cell)
}
