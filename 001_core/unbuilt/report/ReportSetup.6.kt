package com.rentania.upspm.core.report

// Reads report header tables (WordprocessingML rows and cells), collects their
// label/value cells and marks header cells with data keys.
object ReportSetup {

    private val TEMPLATE_KEYS: Map<String, String>

    private val KNOWN: Set<String>

    private val ROW: Regex

    private val CELL: Regex

    private val markAliases: Map<String, String>

    /**
     * The (label, value-cell) pairs of a report header table, in printed order.
     * A cell whose text starts with a "{{" marker and that opens its row (or
     * follows another marker or a blank cell) takes its label from the cell in
     * the same column of the row above; any other cell labels the cell after it.
     */
    private fun pairs(header: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        // Holds the previous row's (grid column, cell) pairs. It is empty for the first row, so a
        // marker cell there never finds a label.
        var above = listOf<Pair<Int, String>>()
        for (row in ROW.findAll(header)) {
            val cells = CELL.findAll(row.value).map { it.value }.toList()
            var col = 0
            val placed = cells.map { cell ->
                val x = col
                // Columns are counted in grid units, so a cell that spans two grid columns moves
                // the next cell two columns on. With no gridSpan a cell counts as one column.
                col += Regex("<w:gridSpan w:val=\"(\\d+)\"")
                    .find(cell)?.groupValues?.get(1)?.toInt() ?: 1
                x to cell
            }
            for (i in cells.indices) {
                val t = textOf(cells[i])
                when {
                    t.trim().startsWith("{{") && (i == 0 ||
                        textOf(cells[i - 1]).trim().startsWith("{{") ||
                        textOf(cells[i - 1]).isBlank()) -> {
                        // the label sits in the same grid column of the row above
                        above.firstOrNull { it.first == placed[i].first }?.let {
                            out += norm(textOf(it.second)) to cells[i]
                        }
                    }
                    // A cell that is not a marker labels its right neighbour, and the last cell in
                    // a row has no value. Marker cells with no matching column above are dropped.
                    i + 1 < cells.size -> out += norm(t) to cells[i + 1]
                }
            }
            // Only the row directly above is used for labels, never rows further up.
            above = placed
        }
        return out
    }

    /**
     * Printed header values by key, collected through [walk]. The third and
     * fourth cells of the first row give the visit datetime and report name.
     */
    private fun headerValues(header: String): Map<String, List<String>> {
        val out = HashMap<String, List<String>>()
        // Goes up only when a key repeats, so the first contact's keys keep "1".
        var contact = 1
        walk(header) { label, _, value, _ ->
            KeyMapping.match(label, TEMPLATE_KEYS)?.let { canonical ->
                val v = textOf(value).trim()
                if (KeyMapping.usable(canonical, v)) {
                    // Every "1" in the canonical key becomes the current contact number, so a key
                    // with a "1" anywhere else is rewritten too.
                    val k = canonical.replace("1", "$contact")
                    // When a key is already taken, the contact number goes up for later labels;
                    // the value still overwrites the taken key. For example, a second "contact 1"
                    // value replaces the first, and the next match becomes "contact 2".
                    if (out.putIfAbsent(k, listOf(v)) != null) contact++
                    out[k] = listOf(v)
                }
            }
            // The rebuilt text is discarded here; walk is used only to visit the label/value
            // pairs.
            value
        }
        ROW.find(header)?.let { row ->
            val cells = CELL.findAll(row.value).map { it.value }.toList()
            // Rows with fewer than four cells add no datetime or report name. These two values
            // overwrite whatever walk found for those keys.
            if (cells.size >= 4) {
                out["visit.datetime"] = listOf(textOf(cells[2]).trim())
                out["report.name"] = listOf(textOf(cells[3]).trim())
            }
        }
        return out
    }

    /**
     * Rebuilds [header] row by row. A label cell followed by its value cell is
     * passed to [change] as (label, label cell, value cell, row index); a cell
     * below a label that headed a label/label pair gets that label instead.
     * Other unpaired label cells go to [stray]. Non-null results replace the cell.
     */
    private fun walk(
        header: String,
        stray: ((String) -> String?)? = null,
        change: (String, String, String, Int) -> String?,
    ): String {
        val rows = ROW.findAll(header).toList()
        val sb = StringBuilder()
        // End of the last copied row in [header], so text between and around rows is copied
        // unchanged.
        var at = 0
        var above: Map<Int, Pair<String, String>> = emptyMap()
        rows.forEachIndexed { rowIndex, r ->
            sb.append(header, at, r.range.first)
            // Regex ranges end inclusively, hence the +1.
            at = r.range.last + 1
            val cells = CELL.findAll(r.value).toList()
            var col = 0
            val cols = cells.map { c ->
                val x = col
                col += Regex("<w:gridSpan w:val=\"(\\d+)\"")
                    .find(c.value)?.groupValues?.get(1)?.toInt() ?: 1
                x
            }
            val over = HashMap<Int, Pair<String, String>>()
            val repl = HashMap<Int, String>()
            var i = 0
            while (i < cells.size) {
                val label = norm(textOf(cells[i].value))
                // Headers are keyed by grid column, so a header matches a cell only when both
                // start in the same column.
                val head = above[cols[i]]
                // A cell under a label/label header is paired with that header unless it is itself
                // a known label or a continued cell. The header map only reaches the next row,
                // because above is replaced after each row.
                if (head != null && label !in KNOWN && !continued(cells[i].value)) {
                    change(head.first, head.second, cells[i].value, rowIndex)?.let { repl[i] = it }
                    i++
                    continue
                }
                val next = cells.getOrNull(i + 1)
                val nextText = next?.let { norm(textOf(it.value)) } ?: ""
                // a label directly followed by another label: its value is in the row below
                val overValue = label in KNOWN && nextText in KNOWN && nextText !in setOf("y", "n")
                if (overValue && !continued(cells[i].value)) {
                    over[cols[i]] = label to cells[i].value
                }
                // A cell that is not a label but comes right before a known label is skipped, so
                // the known label can pair with the cell after it.
                val beforeLabel = label !in KNOWN && nextText in KNOWN
                val skip = label.isBlank() || continued(cells[i].value) || next == null ||
                    continued(next.value) || overValue || beforeLabel
                // A pair is formed only from a known label or text that has at least one letter.
                // Number-only cells are never treated as labels.
                if (!skip && (label in KNOWN || label.any { it.isLetter() })) {
                    // next is non-null here because skip already covers next == null.
                    change(label, cells[i].value, next!!.value, rowIndex)?.let { repl[i + 1] = it }
                    // Both cells of a pair are used up, so a value cell never becomes the label of
                    // the next pair.
                    i += 2
                    continue
                }
                if (stray != null && label.isNotBlank() && label !in KNOWN && !continued(cells[i].value)) {
                    stray(cells[i].value)?.let { repl[i] = it }
                }
                i++
            }
            if (repl.isEmpty()) {
                sb.append(r.value)
            } else {
                // Cells with no replacement are copied unchanged from the original row text
                // between replaced ranges.
                var from = 0
                cells.forEachIndexed { k, c ->
                    repl[k]?.let { n ->
                        sb.append(r.value, from, c.range.first).append(n)
                        from = c.range.last + 1
                    }
                }
                sb.append(r.value, from, r.value.length)
            }
            above = over
        }
        // Copies whatever follows the last row.
        sb.append(header, at, header.length)
        return sb.toString()
    }

    /**
     * Data key a header cell labelled [label] is marked with: the template key,
     * else the template key of its alias, else a key derived from the label.
     */
    private fun markKey(label: String, contact: Int): String {
        // The direct template key comes first, then the alias's key, then the derived label key.
        key(label, TEMPLATE_KEYS, contact)?.let { return it }
        markAliases[label]?.let { key(it, TEMPLATE_KEYS, contact)?.let { k -> return k } }
        // no template key: keep only the label's lowercase letters and digits
        return "label:" + label.replace(Regex("[^a-z0-9]"), "")
    }

    /** Whether [table] is a report header table: its first cell reads "customer". */
    internal fun isHeader(table: String): Boolean {
        val row = CELL.find(table)?.value ?: return false
        // Only the first cell of the table is checked. A table with no cells is never a header.
        return norm(textOf(row)) == "customer"
    }

    /**
     * The header's value cells by key, collected through [walk]; the third and
     * fourth cells of the first row are added as visit datetime and report name
     * unless those keys are already present.
     */
    private fun valueCells(header: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var contact = 1
        walk(header) { label, _, value, _ ->
            KeyMapping.match(label, TEMPLATE_KEYS)?.let { out.putIfAbsent(it.replace("1", "$contact"), value) }
            value
        }
        ROW.find(header)?.let { row ->
            val cells = CELL.findAll(row.value).map { it.value }.toList()
            if (cells.size >= 4) {
                // Keys that walk already found keep their cells. The raw cell XML is stored, not
                // its text.
                out.putIfAbsent("visit.datetime", cells[2])
                out.putIfAbsent("report.name", cells[3])
            }
        }
        return out
    }

    /**
     * Marks the value cells of [header] with [mark] (key, the matching cell of
     * [previous], the current cell); cells for which [mark] returns null are
     * kept. Returns null unless both tables are report headers.
     */
    internal fun markHeader(
        header: String,
        previous: String,
        mark: (key: String, oldText: String?, newText: String) -> String?,
    ): String? {
        // Both tables must pass the "customer" check. Otherwise nothing is marked and the caller
        // gets null.
        if (!isHeader(header) || !isHeader(previous)) return null
        val old = valueCells(previous)
        // contact is never changed here, so every key is built with contact 1.
        var contact = 1
        var out = walk(header) { label, _, value, _ ->
            val k = markKey(label, contact)
            // old[k] is null when [previous] has no cell for that key.
            mark(k, old[k], value)
        }
        // the third and fourth cells of the first row hold the visit datetime and report name
        ROW.find(out)?.let { row ->
            val cells = CELL.findAll(row.value).toList()
            if (cells.size >= 4) {
                val editable = StringBuilder(row.value)
                // Cell 3 is replaced before cell 2, so cell 2's range in the unedited row still
                // points at the right characters in the StringBuilder.
                listOf(3 to "report.name", 2 to "visit.datetime").forEach { (i, k) ->
                    mark(k, old[k], cells[i].value)?.let {
                        editable.replace(cells[i].range.first, cells[i].range.last + 1, it)
                    }
                }
                // The splice uses the row's range inside the already walked text, so the first-row
                // cells are marked after any change walk made to them.
                out = out.substring(0, row.range.first) + editable + out.substring(row.range.last + 1)
            }
        }
        return out
    }
}
