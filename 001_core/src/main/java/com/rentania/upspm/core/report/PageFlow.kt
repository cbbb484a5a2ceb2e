package com.rentania.upspm.core.report

/**
 * Page-break hints for the finished document body, so Word and LibreOffice do not split the
 * short tables of the report across pages.
 */
object PageFlow {
    /**
     * The lazy match with DOT_MATCHES_ALL runs across lines but stops at the first closing tag.
     * Only bare `<w:tbl>` openings are matched.
     */
    private val TABLE = Regex("<w:tbl>.*?</w:tbl>", RegexOption.DOT_MATCHES_ALL)
    /**
     * The \b keeps `<w:trPr>` from being read as the start of a row.
     */
    private val ROW = Regex("<w:tr\\b[^>]*>.*?</w:tr>", RegexOption.DOT_MATCHES_ALL)

    /** Tables of at most this many rows are kept on one page. */
    const val SMALL_ROWS = 15

    /**
     * Keeps each small, un-nested table on one page: every row gets `<w:cantSplit/>`, and the
     * paragraphs of every row but the last get `<w:keepNext/>`. Tables holding another table
     * (their match would stop at the inner end) and long tables are left as they are.
     */
    fun keepTablesTogether(doc: String): String = TABLE.replace(doc) { t ->
        val body = t.value
        // The lazy match stops at the first </w:tbl>; a second <w:tbl> inside means nesting.
        if (body.indexOf("<w:tbl>", 1) >= 0) return@replace body
        val rows = ROW.findAll(body).toList()
        // Tables of one row, or of more than SMALL_ROWS rows, are returned unchanged.
        if (rows.size < 2 || rows.size > SMALL_ROWS) return@replace body
        val out = StringBuilder()
        var at = 0
        rows.forEachIndexed { i, r ->
            out.append(body, at, r.range.first)
            var row = cantSplit(r.value)
            // The last row gets no keepNext, so the table is not chained to whatever follows it.
            if (i < rows.size - 1) row = keepNext(row)
            out.append(row)
            at = r.range.last + 1
        }
        out.append(body.substring(at))
        out.toString()
    }

    private fun cantSplit(row: String): String {
        if ("<w:cantSplit" in row) return row
        val tag = row.indexOf('>') + 1
        // trPr must come after an optional tblPrEx, so cantSplit goes in after that element.
        val open = if (row.startsWith("<w:tblPrEx>", tag)) {
            row.indexOf("</w:tblPrEx>", tag) + "</w:tblPrEx>".length
        } else tag
        // An existing trPr gets cantSplit as its first child.
        return if (row.startsWith("<w:trPr>", open)) {
            row.substring(0, open) + "<w:trPr><w:cantSplit/>" + row.substring(open + "<w:trPr>".length)
        } else row.substring(0, open) + "<w:trPr><w:cantSplit/></w:trPr>" + row.substring(open)
    }

    /** `<w:keepNext/>` first in each paragraph's properties, unless it is already there. */
    private fun keepNext(row: String): String {
        // Paragraphs without properties get an empty pPr to hold keepNext. `[^>/]` skips
        // self-closing `<w:p/>`, and \b skips `<w:pPr>`.
        val spaced = Regex("<w:p\\b([^>/]*)>(?!<w:pPr>)").replace(row, "<w:p\$1><w:pPr></w:pPr>")
        // A pPr that opens with pStyle is left to fixStyled. One that already opens with keepNext
        // is left alone.
        return Regex("<w:pPr>(?!<w:pStyle)(?!<w:keepNext)").replace(spaced) { m ->
            "<w:pPr><w:keepNext/>"
        }.let { fixStyled(it) }
    }

    /** Styled paragraphs take keepNext after their pStyle, which must come first. */
    private fun fixStyled(xml: String): String =
        Regex("(<w:pPr><w:pStyle [^>]*/>)(?!<w:keepNext)").replace(xml, "\$1<w:keepNext/>")
}
