package com.rentania.upspm.core.report

import com.rentania.upspm.core.home.VisitSummary
import java.time.LocalDate
import kotlin.jvm.internal.Ref

object ReportSetup {

    private val TEMPLATE_KEYS: Map<String, String>

    private val ROW: Regex
    private val CELL: Regex

    // Rewrite a cell keeping its first paragraph's formatting and seed each line as its
    // own paragraph. Raw lines are written unescaped, so {{...}} tokens pass through.
    private fun withLines(cell: String, lines: List<String>, rawToken: Boolean): String {
        // The opening tag keeps the cell's tcPr, so width, borders and shading survive the
        // rewrite.
        val open = Regex("^<w:tc>(?:<w:tcPr>.*?</w:tcPr>)?", RegexOption.DOT_MATCHES_ALL).find(cell)?.value ?: "<w:tc>"
        val first = paragraphs(cell.substring(open.length)).firstOrNull() ?: "<w:p/>"
        val pPr = Regex("<w:pPr>.*?</w:pPr>", RegexOption.DOT_MATCHES_ALL).find(first)?.value ?: ""
        // The first run's formatting in the cell is used. Failing that, the run formatting stored
        // in the first paragraph's pPr is used.
        val rPr = Regex("<w:r\\b[^>]*>\\s*(<w:rPr>.*?</w:rPr>)", RegexOption.DOT_MATCHES_ALL).find(cell)?.groupValues?.get(1)
            ?: Regex("<w:pPr>.*?(<w:rPr>.*?</w:rPr>).*?</w:pPr>", RegexOption.DOT_MATCHES_ALL).find(first)?.groupValues?.get(1)
            ?: ""
        // With no lines the cell still gets one paragraph, because a table cell must contain at
        // least one.
        if (lines.isEmpty()) return "$open<w:p>$pPr</w:p></w:tc>"
        val body = lines.joinToString("") { line ->
            val text = if (rawToken) line else Xml.escape(line)
            "<w:p>$pPr<w:r>$rPr<w:t xml:space=\"preserve\">$text</w:t></w:r></w:p>"
        }
        return "$open$body</w:tc>"
    }

    // Fill a header table's cells. A foreign header is walked with stray cells cleared;
    // otherwise the cells are filled in place. The Customer row then gets the report
    // name and visit date tokens.
    private fun fillHeader(
        header: String, keys: Map<String, String>, tokens: Map<String, String>,
        order: Office, fromPrevious: Boolean, own: Office? = null,
        foreign: Boolean = false, fresh: Set<String> = emptySet()
    ): String {
        // An IntRef lets the cell callbacks share one counter starting at 1 and change it between
        // cells.
        val contact = Ref.IntRef()
        contact.element = 1

        // Keys this visit sets itself or that are marked fresh.
        fun visitOwn(k: String): Boolean = ofTheVisit(k) || k in fresh

        // The site address counts only together with its city/state/zip line.
        fun has(k: String): Boolean =
            if (k == "site.address") (tokens["site.address"] ?: "").isNotBlank() && (tokens["site.city_state_zip"] ?: "").isNotBlank()
            else (tokens[k] ?: "").isNotBlank()

        // The token lines for a key; the site address spans two lines.
        fun tokenLines(k: String): List<String> =
            if (k == "site.address") listOf("{{site.address}}", "{{site.city_state_zip}}") else listOf("{{$k}}")

        // An office's lines for a key, or null when it has none.
        fun lines(o: Office?, k: String): List<String>? = o?.values?.get(k)?.takeIf { it.isNotEmpty() }

        // Clear a cell's text but keep its formatting; null for a cell that has no text.
        val blank: (String) -> String? = { cell -> if (textOf(cell).isBlank()) null else withLines(cell, emptyList(), false) }

        val filled = if (foreign) {
            walk(header, blank) { label, label2, cell, row ->
                fillForeignCell(contact, keys, fresh, order, own, blank, tokens, label, label2, cell, row)
            }
        } else {
            walk(header, change = { label, label2, cell, row ->
                fillOwnCell(contact, keys, order, fromPrevious, fresh, tokens, label, label2, cell, row)
            })
        }

        // Seed the report name and visit date into the fourth and third cells of the
        // Customer row.
        val row = ROW.find(filled) ?: return filled
        val cells = CELL.findAll(row.value).toList()
        // Only the first row ROW matches is checked. A header whose first row has fewer than four
        // cells, or no Customer label, is returned unseeded.
        if (cells.size < 4 || norm(textOf(cells[0].value)) != "customer") return filled

        val seeded = StringBuilder(row.value)
        // The fourth cell is replaced before the third. The third cell's offsets sit earlier in
        // the row, so they stay valid after the fourth is rewritten.
        listOf(cells[3] to "report.name", cells[2] to "visit.datetime").forEach { (cell, key) ->
            seeded.replace(cell.range.first, cell.range.last + 1, withLines(cell.value, listOf("{{$key}}"), true))
        }
        // The cell ranges are relative to the row text. The row's own range places the seeded row
        // back into the whole header.
        return filled.substring(0, row.range.first) + seeded + filled.substring(row.range.last + 1)
    }

    // Returns the table with tracked changes accepted and Word's paragraph/text ids,
    // proofing marks and bookmarks stripped, or null when it holds drawings, fields,
    // links, notes, comments or content controls, or uses a namespace prefix other than
    // w, w14 and xml.
    internal fun movable(table: String): String? {
        // Paragraph and text ids, proofing marks and bookmarks are removed before the checks
        // below, so they never count against the table.
        val tbl = accepted(table).replace(Regex(" w14:paraId=\"[^\"]*\"| w14:textId=\"[^\"]*\""), "")
            .replace(Regex("<w:proofErr\\b[^>]*/>"), "")
            .replace(Regex("<w:bookmark(?:Start|End)\\b[^>]*/>"), "")
        if (tbl.contains(Regex("<w:(?:drawing|pict|object|hyperlink|fldSimple|fldChar|instrText|sdt|txbxContent|footnoteReference|endnoteReference|commentReference|commentRangeStart)\\b"))) return null
        // Relationship attributes refer to parts of the source document; refuse.
        if (tbl.contains(Regex("\\br:[a-zA-Z]+="))) return null
        // Prefixes are gathered from both element names and attribute names. The xml:space
        // attribute is why xml is allowed.
        val prefixes = Regex("</?([a-zA-Z0-9]+):").findAll(tbl).map { it.groupValues[1] }.toSet() +
                Regex("\\s([a-zA-Z0-9]+):[a-zA-Z]+=").findAll(tbl).map { it.groupValues[1] }
        return if ((prefixes - setOf("w", "w14", "xml")).isEmpty()) tbl else null
    }

    // Accept Word's tracked changes: drop deleted and moved-from content and the
    // formatting-change records, unwrap insertions and moves, and remove the move-range
    // and cell insert/delete markers.
    internal fun accepted(xml: String): String {
        var s = xml
        // moveFrom is the source half of a move: reject it (the moveTo side is accepted),
        // so the pair keeps the text once.
        s = s.replace(Regex("<w:(del|moveFrom)\\b[^>]*?(?:/>|>.*?</w:\\1>)", RegexOption.DOT_MATCHES_ALL), "")
        // Change records hold the earlier formatting. Dropping them keeps only the current
        // properties.
        s = s.replace(Regex("<w:(rPrChange|pPrChange|tcPrChange|tblPrChange|trPrChange|tblGridChange|sectPrChange|numberingChange)\\b[^>]*?(?:/>|>.*?</w:\\1>)", RegexOption.DOT_MATCHES_ALL), "")
        // Only the ins and moveTo tags go; the runs inside them stay in place.
        s = s.replace(Regex("</?w:(?:ins|moveTo)\\b[^>]*>"), "")
        s = s.replace(Regex("<w:(?:moveFromRange|moveToRange)(?:Start|End)\\b[^>]*/>"), "")
        return s.replace(Regex("<w:cell(?:Ins|Del)\\b[^>]*/>"), "")
    }

    // The top-level tables of a document (nested tables stay inside theirs).
    internal fun topTables(doc: String): List<IntRange> {
        val out = ArrayList<IntRange>()
        var depth = 0
        var start = -1
        for (m in Regex("<w:tbl>|</w:tbl>").findAll(doc)) {
            if (m.value == "<w:tbl>") {
                if (depth == 0) start = m.range.first
                depth++
            } else if (--depth == 0 && start >= 0) {
                out.add(start..m.range.last)
            }
        }
        return out
    }

    /**
     * Only the first ten characters are parsed, as an ISO yyyy-MM-dd date. Anything else gives
     * null.
     */
    private fun layoutDay(s: VisitSummary): LocalDate? =
        runCatching { LocalDate.parse(s.startedAt.take(10)) }.getOrNull()

    // A prior (or undatable) visit qualifies only within a year of the newest
    // for the layout carry-forward; pass null to skip the gate.
    private fun layoutInLine(newest: LocalDate?, s: VisitSummary): Boolean {
        if (newest != null) {
            // A visit dated exactly one year before the newest still qualifies, because isBefore
            // is strict. A visit with no parseable day is kept.
            val inLine = layoutDay(s)?.let { !it.isBefore(newest.minusYears(1)) } ?: true
            if (!inLine) return false
        }
        return true
    }
}
