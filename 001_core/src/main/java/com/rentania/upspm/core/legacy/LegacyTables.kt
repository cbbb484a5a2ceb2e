package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.ParameterField
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ParameterTableXml
import com.rentania.upspm.core.report.ReadingUnits
import com.rentania.upspm.core.report.Xml
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory

/**
 * Reads and rewrites the parameter tables carried over from an original report: the text of
 * their cells, the editable reading cells, and recorded readings written back into their cells.
 * A cell is named by its table, row and column as `tblT_rR_cC`.
 */
object LegacyTables {

    private val rowRegex = Regex("<w:tr\\b.*?</w:tr>", RegexOption.DOT_MATCHES_ALL)
    private val cellRegex = Regex("<w:tc\\b.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
    private val textRegex = Regex("<w:t\\b[^>]*>(.*?)</w:t>", RegexOption.DOT_MATCHES_ALL)
    private val runRegex = Regex("<w:r\\b.*?</w:r>", RegexOption.DOT_MATCHES_ALL)
    private val keyRegex = Regex("^tbl(\\d+)_r(\\d+)_c(\\d+)$")
    // Column, phase and section headings that are never readings
    private val HEADING = Regex("(?i)^(l[1-3](\\s*[-+/]\\s*l?[1-3])*|[abc]|phase\\s*[abc1-3]|[abc]\\s*[-+/]\\s*[abc]|[abc]n|parameters?|values?|units?|menu|code|reading|totals?|freq)$")
    private val tcRegex = Regex("<w:tc\\b.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)

    fun cellText(cellXml: String): String =
        textRegex.findAll(cellXml).joinToString("") { Xml.unescape(it.groupValues[1]) }.trim()

    /** Every cell of a table as text, row by row. */
    fun cellTexts(tableXml: String): List<List<String>> =
        rowRegex.findAll(tableXml).map { r -> cellRegex.findAll(r.value).map { c -> cellText(c.value) }.toList() }.toList()

    fun cellKey(table: Int, row: Int, col: Int) = "tbl${table}_r${row}_c$col"

    /** One editable reading cell of a carried table. */
    data class TableCell(val key: String, val table: Int, val row: Int, val col: Int, val rowLabel: String, val value: String)

    /**
     * The reading cells of all carried tables as an editable grid. The first row and column are
     * skipped, as are cells the layout already places, layout labels, headings and empty cells.
     * A cell is taken when it looks like a value: a short figure, or a short mixed-case word
     * beside a label cell — but a word is left out when a figure follows it in the next cell.
     * Each comes labelled with its row label, plus the phase letter when several figures follow
     * that label.
     */
    fun editableCells(tables: List<String>, layout: String): List<TableCell> {
        val out = mutableListOf<TableCell>()
        val layoutLabels = ParameterLayouts.labelGrid(layout).map { norm(it.label) }.toSet()
        tables.forEachIndexed { t, xml ->
            val texts = cellTexts(xml)
            val grid = placements(texts, layout, t, gridStarts(xml)).keys
            // Row 0 and column 0 are headers and labels, so both loops start at 1.
            for (r in 1 until texts.size) {
                val row = texts[r]
                for (c in 1 until row.size) {
                    val v = row[c].trim()
                    if (v.isBlank() || (r to c) in grid) continue
                    // Layout labels and headings are not readings
                    if (norm(v) in layoutLabels || HEADING.matches(v)) continue
                    val left = row[c - 1].trim()
                    // Three or more letters is enough for the left cell to count as a label.
                    val leftIsLabel = left.count { it.isLetter() } >= 3 || norm(left) in layoutLabels
                    if (!isValueLike(v, leftIsLabel)) continue
                    // A word directly followed by a figure cell is taken as a label for that
                    // figure, not as a reading.
                    if (v.none { it.isDigit() } && row.getOrNull(c + 1)?.any { it.isDigit() } == true) continue
                    val (rowLabel, labelCol) = labelFor(row, c)
                    // A cell that is its own row label is not a reading.
                    if (rowLabel.isBlank() || rowLabel == v) continue
                    // Figure cells running on from the label are the row's phases; with more than
                    // one, the cell's phase letter is added to its label.
                    val siblings = ((labelCol + 1) until row.size).takeWhile { i ->
                        i == c || (row[i].let { it.isNotBlank() && norm(it) !in layoutLabels && it.any { ch -> ch.isDigit() } })
                    }.size
                    // Phase letters are only given to the first three cells after the label:
                    // offset 1 is A, 2 is B, 3 is C.
                    val phase = if (siblings > 1 && c - labelCol in 1..3)
                        " (${('A' + (c - labelCol - 1))})" else ""
                    out.add(TableCell(cellKey(t, r, c), t, r, c, "$rowLabel$phase", v))
                }
            }
        }
        return out
    }

    /** Comparable label form: lowercase, alphanumerics only ("U1-LL" ≡ "U1 L-L"). */
    private fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9]"), "")

    /** Comparable table-title form: lowercase, whitespace collapsed; the first non-blank cell
     *  stands in when the table has no title. */
    fun titles(tables: List<String>): List<String> = tables.map { t ->
        ReportImporter.titleOf(cellTexts(t)).ifBlank { cellTexts(t).flatten().firstOrNull { it.isNotBlank() } ?: "" }
            .lowercase().replace(Regex("\\s+"), " ").trim()
    }

    private fun isValueLike(s: String, leftIsLabel: Boolean): Boolean = when {
        s.length > 30 -> false
        // A value with digits may have at most 12 letters, for example "12.5 kVA" passes but a
        // sentence with a number does not.
        s.any { it.isDigit() } -> s.count { it.isLetter() } <= 12 // readings and figure notes, not running text
        // A word reading is 2 to 20 characters, starts with a letter, has at most two words, and
        // is not all capitals, which keeps out codes and headings.
        leftIsLabel -> s.length >= 2 && s != s.uppercase() && s.matches(Regex("[A-Za-z][A-Za-z ./-]{0,19}")) && s.split(" ").size <= 2
        else -> false
    }

    /** The label of column [c]'s row: the nearest cell to its left with letters and no digits
     *  (or ending in "#n"), else the first cell. */
    private fun labelFor(row: List<String>, c: Int): Pair<String, Int> {
        for (i in c - 1 downTo 0) {
            val t = row[i].trim()
            if (t.isNotBlank() && t.any { it.isLetter() }) {
                // A text ending in "#" and a number, such as "Fan #2", still counts as a label
                // although it has a digit.
                if (t.none { it.isDigit() } || Regex("#\\s*\\d$").containsMatchIn(t)) return t to i
            }
        }
        // With no such cell to the left, the first cell is the label even if blank; callers skip
        // blank labels.
        return row[0].trim() to 0
    }

    /**
     * The layout the visit belongs to. A unit still on the "generic" layout is resolved by
     * matching its first stored table against the importer's layouts.
     */
    fun resolvedLayout(visit: Visit): String {
        val u = visit.unit
        if (u.parameterLayout != "generic") return u.parameterLayout
        // Visits with no nested tables fall back to the legacy single table, and a blank one
        // counts as none.
        val tables = visit.parameterTablesXml.ifEmpty { listOfNotNull(visit.legacyParameterTableXml.takeIf { it.isNotBlank() }) }
        val first = tables.firstOrNull()?.let { cellTexts(it) } ?: return u.parameterLayout
        // An empty first table gives no evidence, so the generic layout is kept.
        if (ReportImporter.isBlank(first)) return u.parameterLayout
        return ReportImporter.layoutFor(first, "${u.make} ${u.nickname}", "${u.series} ${u.model} ${u.nickname}")
    }

    /** The visit with its unit's layout set to [resolvedLayout]; unchanged when it already matches. */
    fun withResolvedLayout(visit: Visit): Visit {
        val layout = resolvedLayout(visit)
        // The same instance is returned when nothing changes, so callers can compare by identity.
        return if (layout == visit.unit.parameterLayout) visit
        else visit.copy(unit = visit.unit.copy(parameterLayout = layout))
    }

    /** Cell positions of vertically merged continuation cells; these are never written to. */
    fun mergedCells(tableXml: String): Set<Pair<Int, Int>> {
        val out = HashSet<Pair<Int, Int>>()
        rowRegex.findAll(tableXml).forEachIndexed { r, row ->
            tcRegex.findAll(row.value).forEachIndexed { c, cell ->
                if (Regex("<w:vMerge(\\s*/>|\\s+w:val=\"continue\")").containsMatchIn(cell.value)) out.add(r to c)
            }
        }
        return out
    }

    /**
     * Write the recorded reading [params] back into a carried table's cells.
     *
     * [layout] and [tableIndex] say where each reading goes in this table. Positions recorded at
     * import time (keys `tblT_rR_cC`) win over the layout. Reading cells this visit leaves blank
     * are left exactly as the report carried them.
     */
    fun patch(tableXml: String, layout: String, params: Map<String, String>, tableIndex: Int = 0): String {
        val rows = rowRegex.findAll(tableXml).toList()
        val cells = rows.map { cellRegex.findAll(it.value).toList() }
        val texts = cells.map { row -> row.map { cellText(it.value) } }

        // Positions: the layout's placements first, then positions recorded at import, which win
        val positions = LinkedHashMap<Pair<Int, Int>, String>()
        positions.putAll(placements(texts, layout, tableIndex, gridStarts(tableXml)))
        params.keys.forEach { k ->
            keyRegex.find(k)?.let { m ->
                val (t, r, c) = m.destructured
                // Recorded positions for other tables are ignored; a recorded key overwrites any
                // layout placement at the same cell because it is put in second.
                if (t.toInt() == tableIndex) positions[r.toInt() to c.toInt()] = k
            }
        }
        // With nothing to place, the input comes back unchanged.
        if (positions.isEmpty()) return tableXml
        // Never write a merged-over cell (see mergedCells)
        positions.keys.removeAll(mergedCells(tableXml))
        // Phased series that show only one figure in the table take a single value
        val single = singleFigureCells(positions, texts, params)

        // Patch from the bottom up so earlier offsets stay valid as later cells change size
        val sb = StringBuilder(tableXml)
        // Cells are rewritten from the last row and last cell backwards, so each replacement only
        // shifts text after it and the match offsets of the cells still to be patched stay valid.
        for (r in rows.indices.reversed()) for (c in cells[r].indices.reversed()) {
            val key = positions[r to c] ?: continue
            // A cell in a single-figure series takes the series value, or null, which becomes
            // blank and leaves the cell untouched; containsKey is needed because a mapped null
            // must still override params.
            val v = ReadingUnits.officeStyle((if (single.containsKey(r to c)) single[r to c] else params[key])?.trim() ?: "")
            // Unchanged values are skipped so the cell keeps its exact original XML, and label
            // cells are never overwritten even when a position points at them.
            if (v.isBlank() || v == texts[r][c] || ParameterLayouts.isLabelCell(texts[r], c)) continue
            val cell = cells[r][c]
            // Cell ranges are relative to their row match, so the row's start is added to get the
            // offset in the whole table.
            val abs = rows[r].range.first + cell.range.first
            sb.replace(abs, abs + cell.value.length, setCellText(cell.value, v))
        }
        return sb.toString()
    }

    /**
     * Cells of a phased parameter series (`key_a/_b/_c`) placed in one table row where exactly one
     * of those cells shows a figure and exactly one phase value is recorded: that value goes into
     * the cell showing the figure, and the series' other cells are cleared.
     */
    private fun singleFigureCells(
        positions: Map<Pair<Int, Int>, String>,
        texts: List<List<String>>,
        params: Map<String, String>,
    ): Map<Pair<Int, Int>, String?> {
        val out = HashMap<Pair<Int, Int>, String?>()
        val phased = Regex("^(.+)_([abc])$")

        // Position-style keys are excluded; grouping is by row and series base, so the same series
        // split across rows forms separate groups.
        val groups = positions.entries
            .filter { (_, k) -> !keyRegex.matches(k) && phased.matches(k) }
            .groupBy { (p, k) -> p.first to k.substringBeforeLast('_') }
        for ((rb, entries) in groups) {
            if (entries.size < 2) continue
            // Only cells whose printed text holds a digit count as showing a figure.
            val filled = entries.filter { (p, _) -> texts[p.first][p.second].any { it.isDigit() } }
            val values = listOf("a", "b", "c").mapNotNull { params["${rb.second}_$it"]?.trim()?.takeIf { v -> v.isNotBlank() } }
            // Exactly one figure cell and exactly one recorded phase value are required; otherwise
            // the series is left to normal patching.
            if (filled.size != 1 || values.size != 1) continue           // ambiguous: change nothing
            // The figure cell gets the value; the others map to null, which patch treats as blank
            // and so leaves them as they were.
            for ((p, _) in entries) out[p] = if (p == filled[0].key) values[0] else null
        }
        return out
    }

    /**
     * Whether the carried report's third phase column is a total rather than phase C. A row
     * headed as a total that names only phases A and B says so; otherwise rows of output amps,
     * kW or kVA vote by whether their third figure is the sum of the first two. With no vote,
     * single-phase units count as total.
     */
    fun thirdIsTotal(visit: Visit, history: List<Visit> = emptyList()): Boolean {
        fun has(row: List<String>, s: String): Boolean =
            row.any { it.trim().equals(s, ignoreCase = true) }

        var sums = 0; var others = 0
        val figure = Regex("\\d+(\\.\\d+)?")
        for (t in carriedTables(visit, history)) for (row in cellTexts(t)) {
            val phases = row.mapNotNull { ParameterLayouts.phaseOf(it)?.takeIf { ph -> !ph.second }?.first }
            val total = row.any { ParameterLayouts.isTotalHeading(it) }
            // A total heading beside phase markers for exactly phases 0 and 1 settles it at once,
            // before any row votes.
            if (total && phases.sorted() == listOf(0, 1)) return true
            if (total && has(row, "A") && has(row, "B") && !has(row, "C")) return true
            // A quantity label (letters, no digits) followed by three figures: does the third sum the first two?
            for (i in row.indices) {
                val label = row[i].trim()
                if (label.none { it.isLetter() } || label.any { it.isDigit() }) continue
                val q = ParameterLayouts.unitQuantity(label) ?: ParameterLayouts.quantityOf(label, "out")
                if (q !in setOf("amps", "kw", "kva")) continue
                val f = (i + 1..i + 3).map { k -> row.getOrNull(k)?.let { figure.find(it)?.value?.toDoubleOrNull() } }
                // Only rows with three positive figures after the label vote; a missing or zero
                // figure leaves the row out.
                if (f.all { it != null && it > 0.0 }) {
                    // Tolerance is 6% of the third figure, but never below 0.15; for example 10 +
                    // 10 against 20.5 differs by 0.5, within 1.23, so it counts as a sum.
                    if (Math.abs(f[0]!! + f[1]!! - f[2]!!) <= maxOf(0.06 * f[2]!!, 0.15)) sums++ else others++
                }
            }
        }
        // A majority of summing rows decides total; a tie with any non-summing row means phase C.
        if (sums > others) return true
        if (others > 0) return false
        // Only when no row voted does the unit's phase count decide.
        return visit.unit.phases == 1
    }

    /**
     * When the third column is a total, moves each photo-read `_a` value whose header marks it as
     * the total into its empty `_c` field, together with its source and label.
     */
    internal fun totalsMoved(visit: Visit, history: List<Visit> = emptyList()): Visit =
        if (!thirdIsTotal(visit, history)) visit else {
            val ids = ParameterLayouts.fields(visit.unit.parameterLayout).map { it.id }.toSet()
            val p = visit.parameters.toMutableMap(); val s = visit.parameterSources.toMutableMap()
            val l = visit.parameterLabels.toMutableMap()
            // Iterates the original parameters while writing to copies, so moving entries never
            // disturbs the loop.
            visit.parameters.forEach { (id, v) ->
                if (id.endsWith("_a") && v.isNotBlank()) {
                    val base = id.removeSuffix("_a"); val c = "${base}_c"
                    // Voltage and load-percent series are never moved, and an existing _c value is
                    // never overwritten.
                    if (c in ids && !base.contains(Regex("_(vll|vln|volts|load_percent)$")) && p[c].isNullOrBlank()) {
                        // Only a photo-read value moves: when its own header names a total, or
                        // names no phase while its B neighbour's header does
                        val own = s[id] ?: ""
                        val named = own.startsWith("photo:")
                        val hdr = if (named) (l[id] ?: "").lowercase() else ""
                        val peer = if (named) (l["${base}_b"] ?: "").lowercase() else ""
                        val isTotal = Regex("\\btotal\\b").containsMatchIn(hdr)
                            || (hdr.isNotBlank() && !namesPhase.containsMatchIn(hdr) && namesPhase.containsMatchIn(peer))
                        if (isTotal) {
                            // Value, source and label move together so the _c field keeps its
                            // provenance and the _a entry is gone from all three maps.
                            p[c] = v; p.remove(id)
                            s[id]?.let { s[c] = it }; s.remove(id)
                            l[id]?.let { l[c] = it }; l.remove(id)
                        }
                    }
                }
            }
            visit.copy(parameters = p, parameterLabels = l, parameterSources = s)
        }

    // Header words that name a single phase
    private val namesPhase = Regex("phase|\\bl[123]\\b|\\bph\\s*[123ab]\\b|n\\s*-\\s*l|l\\s*-\\s*n")
    // Parameter keys that never count as unplaced readings
    private val NOT_READINGS = setOf("event", "hist")

    fun printsCarriedTables(layout: String): Boolean = true

    /**
     * The tables printed for this visit: its own, or a longer set from a visit up the carry-over
     * chain whose tables begin with the same titles.
     */
    fun carriedTables(visit: Visit, history: List<Visit> = emptyList()): List<String> {
        // A visit's own tables — nested parts, else the legacy single table
        fun own(v: Visit): List<String> =
            v.parameterTablesXml.ifEmpty { listOfNotNull(v.legacyParameterTableXml.takeIf { it.isNotBlank() }) }

        var best = own(visit)
        val byId = history.associateBy { it.id }
        var from = visit.carriedOverFromVisitId
        val seen = HashSet<String>()
        // The seen set stops the walk on a cycle in carried-over ids; a missing source visit also
        // ends it.
        while (from.isNotBlank() && seen.add(from)) {
            val src = byId[from] ?: break
            val theirs = own(src)
            // A longer set is only taken when its leading titles equal the current set's titles,
            // so the visit's own tables are a prefix of it.
            if (theirs.size > best.size && titles(theirs).take(best.size) == titles(best)) best = theirs
            from = src.carriedOverFromVisitId
        }
        return best
    }

    /**
     * Where each parameter sits in a table: menu-coded layouts by menu position; otherwise only
     * the first table is placed, by the layout's grid.
     */
    fun placements(texts: List<List<String>>, layout: String, tableIndex: Int,
                   cols: List<List<Int>>? = null): Map<Pair<Int, Int>, String> = when {
        ParameterLayouts.isMenuCoded(layout) -> ReportImporter.menuPositions(texts).toMap()
        // Non-menu layouts place fields only in the first table; later tables rely on recorded
        // positions alone.
        tableIndex != 0 -> emptyMap()
        layout == "toshiba-g9000" -> ReportImporter.g9000Positions(texts)
        else -> ParameterLayouts.gridPositions(texts, layout, true, cols)
    }

    /** Grid column where each cell begins (gridBefore + spans walked across the row). */
    fun gridStarts(tableXml: String): List<List<Int>> = rowRegex.findAll(tableXml).map { r ->
        var at = beforeRegex.find(r.value.substringBefore("<w:tc"))?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // Each cell's start is the running column before adding its span, so a cell spanning two
        // columns moves the next cell's start by two.
        cellRegex.findAll(r.value).map { c -> at.also { at += spanRegex.find(c.value)?.groupValues?.get(1)?.toIntOrNull() ?: 1 } }.toList()
    }.toList()

    private val spanRegex = Regex("<w:gridSpan\\b[^>]*w:val=\"(\\d+)\"")
    private val beforeRegex = Regex("<w:gridBefore\\b[^>]*w:val=\"(\\d+)\"")

    /**
     * The readings entered on this visit. On an imported visit ("imp-" id) these are the values
     * with a source other than "carried"; otherwise every value except carried ones that still
     * equal the value of the visit they were carried from.
     */
    fun todays(visitIn: Visit, history: List<Visit> = emptyList()): Map<String, String> {
        val visit = totalsMoved(visitIn, history)
        // The visit itself is excluded so a self-referencing carry-over id cannot hide its own
        // values.
        val from = history.firstOrNull { it.id == visit.carriedOverFromVisitId && it.id != visit.id }
        return visit.parameters.filter { (k, v) ->
            val src = visit.parameterSources[k] ?: ""
            // Imported visits count only values with a non-blank source other than "carried".
            if (visit.id.startsWith("imp-")) src.isNotBlank() && src != VisitFactory.CARRIED
            else if (src == VisitFactory.CARRIED) {
                // A carried value stays a reading of this visit when its source visit is unknown
                // or the value differs from it.
                from == null || from.parameters[k]?.trim() != v.trim()
            } else true
        }
    }

    /**
     * Readings this visit entered that no carried table places, in field order; menu-coded
     * layouts add their unknown menu codes after the layout's fields. Values without a digit,
     * carried values and [NOT_READINGS] keys are left out, and imported visits have none.
     */
    fun unplaced(visitIn: Visit, history: List<Visit> = emptyList()): List<Pair<ParameterField, String>> {
        val layout = visitIn.unit.parameterLayout
        val tables = carriedTables(visitIn, history)
        // Imported visits and visits with no carried tables never report unplaced readings.
        if (tables.isEmpty() || visitIn.id.startsWith("imp-")) return emptyList()
        val visit = totalsMoved(visitIn, history)
        // Merged continuation cells are not places
        val placedValues = tables.flatMapIndexed { i, t -> placements(cellTexts(t), layout, i, gridStarts(t))
            .filterKeys { p -> p !in mergedCells(t) }.values }.toSet()
        val extra = if (ParameterLayouts.isMenuCoded(layout)) visit.parameters.keys
            .filter { it.matches(Regex("m\\d{3}")) && ParameterLayouts.fields(layout).none { f -> f.id == it } }
            .sorted().map { ParameterField(it, ParameterLayouts.label(layout, it, visit.parameterLabels), "") }
            else emptyList()
        return (ParameterLayouts.fields(layout, thirdIsTotal(visit, history)) + extra).mapNotNull { f ->
            val v = visit.parameters[f.id]?.trim() ?: return@mapNotNull null
            // A value counts as placed if its key is placed in any carried table; values without
            // digits and carried values are left out.
            if (v.isNotBlank() && f.id !in placedValues && f.id !in NOT_READINGS && v.any { it.isDigit() }
                && (visit.parameterSources[f.id] != VisitFactory.CARRIED)) f to v else null
        }
    }

    /** Readings with no home in the report, as a two-column table. */
    fun unplacedTableXml(visit: Visit, history: List<Visit> = emptyList()): String {
        // An empty string means no table is to be printed.
        val rows = unplaced(visit, history); if (rows.isEmpty()) return ""
        val cells = listOf(listOf(ParameterTableXml.Cell("Readings taken this visit that have no place in the table above",
            bold = true, span = 2, continuation = true))) + rows.map { (f, v) ->
            listOf(ParameterTableXml.Cell(f.label), ParameterTableXml.Cell(v, shade = true))
        }
        return ParameterTableXml.table(cells, listOf(6440, 4000))
    }

    /** Replace the text of a cell with [value], keeping the first text run's formatting. */
    internal fun setCellText(cellXml: String, value: String): String {
        // The value is escaped once here and used in both the run-replacement and the inserted-run
        // paths.
        val escaped = Xml.escape(value)
        val runs = textRegex.findAll(cellXml).toList()
        if (runs.isNotEmpty()) {
            val sb = StringBuilder(cellXml)
            for (m in runs.reversed()) {
                // The first text run receives the whole value and every later run is emptied, so
                // multi-run text collapses into one.
                val body = if (m === runs.first()) escaped else ""
                if (m === runs.first()) {
                    // keep the original opening tag, ensure xml:space preserve
                    val open = m.value.substring(0, m.value.indexOf('>') + 1)
                    // xml:space="preserve" is added so leading or trailing spaces in the value
                    // survive.
                    val fixedOpen = if (open.contains("xml:space")) open else open.dropLast(1) + " xml:space=\"preserve\">"
                    sb.replace(m.range.first, m.range.last + 1, fixedOpen + body + "</w:t>")
                } else sb.replace(m.range.first, m.range.last + 1, "")
            }
            return sb.toString()
        }
        // No text run at all (empty cell): insert one before the first paragraph end
        val pEnd = cellXml.indexOf("</w:p>")
        // A cell without a paragraph end is returned unchanged.
        if (pEnd < 0) return cellXml
        // Reuse the paragraph's rPr so the typed value matches the cell's formatting
        val rPr = Regex("<w:pPr>.*?<w:rPr>(.*?)</w:rPr>.*?</w:pPr>", RegexOption.DOT_MATCHES_ALL)
            .find(cellXml.substring(0, pEnd))?.groupValues?.get(1)
        val run = "<w:r>${rPr?.let { "<w:rPr>$it</w:rPr>" } ?: ""}<w:t xml:space=\"preserve\">$escaped</w:t></w:r>"
        return cellXml.substring(0, pEnd) + run + cellXml.substring(pEnd)
    }
}
