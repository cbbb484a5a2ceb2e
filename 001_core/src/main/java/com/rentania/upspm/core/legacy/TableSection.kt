package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.Xml

/**
 * Finds the parameter part of a table that also carries a notes section, and cuts the table down to
 * that part.
 */
object TableSection {

    private val rowRegex = Regex("<w:tr\\b.*?</w:tr>", RegexOption.DOT_MATCHES_ALL)
    private val cellRegex = Regex("<w:tc\\b.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
    private val tcPrRegex = Regex("<w:tcPr\\b.*?</w:tcPr>", RegexOption.DOT_MATCHES_ALL)
    private val spanRegex = Regex("""<w:gridSpan\s+w:val="(\d+)"\s*/>""")
    private val beforeRegex = Regex("""<w:gridBefore\s+w:val="(\d+)"\s*/>""")
    private val gridColRegex = Regex("""<w:gridCol\b[^>]*?w:w="(\d+)"[^>]*/>""")

    /** Headings that may sit in a cell beside the parameter rows. */
    private val sideHeading = Regex("""(?i)^(service\s+checklist|service\s+notes)$""")

    /**
     * True when `rows` have a title, don't open with a "Customer" row, and some cell is a section
     * heading.
     */
    fun shared(rows: List<List<String>>): Boolean {
        val head = rows.firstOrNull().orEmpty().joinToString(" ").trim()
        // A table that opens with a "Customer" row, or that has no title, is never treated as
        // shared.
        if (head.startsWith("Customer") || ReportImporter.titleOf(rows).isBlank()) return false
        val cells = rows.flatten().map { it.trim() }
        return cells.any {
            stopRow.matches(it) || sideHeading.matches(it) || it == "SERVICE  CHECKLIST"
        }
    }

    /**
     * The parameter rows of a [shared] table as one complete `<w:tbl>`: everything from the first
     * notes-shaped row on is cut off, trailing blank rows are dropped, and columns from a side
     * heading's column on are removed. Returns null when the table isn't a single [shared] table or
     * what is left doesn't read as a parameter table.
     */
    fun of(tableXml: String): String? {
        // A nested table would add a second opening tag and shift the row and cell matches, so
        // only exactly one table is accepted.
        if (Regex("<w:tbl>").findAll(tableXml).count() != 1) return null
        val rows = rowRegex.findAll(tableXml).toList()
        if (rows.size < 2) return null
        val texts = rows.map { row ->
            cellRegex.findAll(row.value).map { LegacyTables.cellText(it.value) }.toList()
        }
        if (!shared(texts)) return null
        // The notes start at the first row after the first one that opens with a heading or holds
        // "Recommendations".
        val stopIndex = (1 until rows.size).firstOrNull { r ->
            val leadingCell = texts[r].firstOrNull { it.any(Char::isLetterOrDigit) }.orEmpty()
            // Both sides are squashed, so "SERVICE  CHECKLIST" with two spaces matches here in the
            // same way as in shared.
            stopRow.matches(squash(leadingCell)) || squash(leadingCell) == "SERVICE CHECKLIST" ||
                texts[r].any { it.trim() == "Recommendations" }
        } ?: rows.size
        // Grid column of a side heading beside the parameter rows, if any.
        val splitCol = (0 until stopIndex).firstNotNullOfOrNull { r ->
            starts(rows[r].value).zip(texts[r]).firstOrNull { (st, text) ->
                st.first > 0 && sideHeading.matches(squash(text))
            }?.first?.first
        }
        // The grid must reach the cut column.
        val head = tableXml.substring(0, rows.first().range.first)
        val grid = gridColRegex.findAll(head).map { it.groupValues[1].toInt() }.toList()
        // Column widths are summed up to splitCol, so a grid with fewer columns than the cut could
        // not size the kept cells.
        if (splitCol != null && grid.size < splitCol) return null
        val kept = (0 until stopIndex).mapNotNull { r ->
            if (splitCol == null) rows[r].value else cutRow(rows[r].value, splitCol, grid)
        }
        // Drop trailing rows whose cells are all blank.
        var keep = kept
        // Each row is wrapped in its own table so cellTexts can read it, and at least one row
        // always stays.
        while (keep.size > 1 && LegacyTables.cellTexts("<w:tbl>${keep.last()}</w:tbl>")
                .flatten().all { it.isBlank() }
        ) keep = keep.dropLast(1)
        // What is left must still read as a parameter table.
        val visible = (if (splitCol == null) head else cutHead(head, splitCol, grid)) + keep.joinToString("") + "</w:tbl>"
        val visibleCells = LegacyTables.cellTexts(visible)
        // visibleCells comes from a table with at least one row, so first() always has a row to
        // read.
        if (!ReportImporter.looksLikeParameterTable(
                visibleCells.first().joinToString(" "), visibleCells.flatten().joinToString(" "),
            )
        ) return null
        return visible
    }

    /** Every row of a table as cell texts. */
    fun rows(tableXml: String): List<List<String>> =
        rowRegex.findAll(tableXml).map { row -> cellRegex.findAll(row.value).map { cellPlainText(it) }.toList() }.toList()

    /**
     * Cells of tables with a shared parameter part that the parameter part itself doesn't contain.
     * Empty when the document already holds a table that reads as a parameter table.
     */
    fun besides(docx: ByteArray): Set<String> {
        val document = DocxText.read(docx)
        // When any table already reads as a parameter table on its own, nothing is reported.
        val explained = document.tableXmlsWhere { header, all ->
            ReportImporter.looksLikeParameterTable(header, all)
        }.isNotEmpty()
        if (explained) return emptySet()
        val all = document.tableXmlsWhere { _, _ -> true }
        return all.flatMap { table ->
            val shared = of(table) ?: return@flatMap emptyList()
            // Cell texts are squashed on both sides so that differences in whitespace alone don't
            // count as missing.
            val explainedHere = rows(shared).flatten().mapTo(mutableSetOf(), ::squash)
            rows(table).flatten().map(::squash)
                .filter { it.isNotEmpty() && it !in explainedHere }
        }.toSet()
    }

    /** Each cell's starting grid column and its span, in grid columns. */
    private fun starts(row: String): List<Pair<Int, Int>> {
        // A leading gridBefore shifts the first cell right, so grid columns count from there and
        // not from zero.
        var col = beforeRegex.find(row.substringBefore("<w:tc"))?.groupValues?.get(1)?.toInt() ?: 0
        return cellRegex.findAll(row).map { c ->
            val span = tcPrRegex.find(c.value)?.let { spanRegex.find(it.value)?.groupValues?.get(1)?.toInt() } ?: 1
            (col to span).also { col += span }
        }.toList()
    }

    private fun cutRow(row: String, cut: Int, grid: List<Int>): String? {
        val cells = cellRegex.findAll(row).toList()
        // A row without cells passes through unchanged.
        if (cells.isEmpty()) return row
        // Cells starting at or after the cut are dropped, and a cell that spans the cut is
        // narrowed. For example, a cell at column 1 spanning 3 with cut 3 keeps span 2 and the
        // width of grid columns 1 and 2.
        val kept = cells.zip(starts(row))
            .filter { (_, st) -> st.first < cut }
            .map { (cell, st) ->
                if (st.first + st.second <= cut) cell.value
                else narrow(cell.value, cut - st.first, grid.subList(st.first, cut).sum())
            }
        // Returning null makes mapNotNull in of drop a row whose every cell lies right of the cut.
        if (kept.isEmpty()) return null
        // Trailing cells are cut off, so their gridAfter/wAfter go too.
        val head = row.substring(0, cells.first().range.first)
            .replace(Regex("""<w:(gridAfter|wAfter)\b[^>]*/>"""), "")
        return head + kept.joinToString("") + row.substring(cells.last().range.last + 1)
    }

    /** Rewrites a crossing cell to [span] grid columns of [width] twips. */
    private fun narrow(cell: String, span: Int, width: Int): String {
        // A cell without <w:tcPr> passes through unchanged.
        val pr = tcPrRegex.find(cell) ?: return cell
        var newPr = pr.value
        // Set the merge to `span` columns, or drop it for a single column.
        newPr = if (span > 1) spanRegex.replace(newPr, """<w:gridSpan w:val="$span"/>""")
        else spanRegex.replace(newPr, "")
        // Only a dxa width is rewritten, so a percentage or auto width is left as it stands.
        newPr = Regex("""<w:tcW\b[^>]*w:type="dxa"[^>]*/>""")
            .replace(newPr, """<w:tcW w:w="$width" w:type="dxa"/>""")
        return cell.replaceRange(pr.range, newPr)
    }

    private fun cutHead(head: String, cut: Int, grid: List<Int>): String {
        var i = 0
        // The first cut gridCol entries are kept and the rest removed, and tblW becomes their sum.
        // With widths 2000, 3000 and 4000 and cut 2, tblW becomes 5000.
        val narrowed = gridColRegex.replace(head) {
            (if (i++ < cut) it.value else "")
        }
        return Regex("""<w:tblW\b[^>]*w:type="dxa"[^>]*/>""")
            .replace(narrowed, """<w:tblW w:w="${grid.take(cut).sum()}" w:type="dxa"/>""")
    }

    private val stopRow = Regex(
        """(?i)^(service\s+checklist|additional\s+comments:?|service\s+notes|parts|scope\s+of\s+work|""" +
            """results\s+and\s+action\s+taken|summary\s+and\s+recommendations)$""",
    )
    private fun squash(s: String) = s.trim().replace(Regex("""\s+"""), " ")

    /** A cell's text: paragraphs joined by newlines, trimmed. */
    private fun cellPlainText(c: MatchResult): String =
        paraRegex.findAll(c.value).joinToString("\n") { paraText(it) }.trim()

    private fun paraText(p: MatchResult): String =
        runText.findAll(p.value).joinToString("") {
            when {
                // A tab becomes a tab character and a line break becomes a newline, so the text
                // keeps the layout of the run.
                it.value.startsWith("<w:tab") -> "\t"
                it.value.startsWith("<w:br") || it.value.startsWith("<w:cr") -> "\n"
                else -> Xml.unescape(it.groupValues[1])
            }
        }.trim()

    private val paraRegex = Regex("<w:p\\b.*?</w:p>", RegexOption.DOT_MATCHES_ALL)
    private val runText =
        Regex("<w:t(?:\\s[^>]*)?>(.*?)</w:t>|<w:tab/>|<w:(?:br|cr)\\b[^>]*/>", RegexOption.DOT_MATCHES_ALL)
}
