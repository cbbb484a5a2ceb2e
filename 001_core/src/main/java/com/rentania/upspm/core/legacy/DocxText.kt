package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.OpcPackage
import com.rentania.upspm.core.report.Xml
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads a legacy `.docx` into what the cross-checks need: the body tables (as rows
 * of cell strings, in document order), the plain paragraph texts, and the chart captions
 * (plus any embedded Excel workbook bytes, in chart order).
 */
class DocxText private constructor(
    val tables: List<List<List<String>>>,
    /** Every top-level `<w:p>` text in document order (title block, notes, captions). */
    val paragraphs: List<String>,
    /** Embedded chart workbooks, in chart order. */
    val chartWorkbooks: List<ByteArray>,
    /** Chart captions, in the order the charts appear. */
    val chartCaptions: List<String>,
    /** The ACCEPTED clean XML (track-markup stripped) — the doc `tables` came from. */
    val cleanXml: String,
    /** Cell-preserving body tables: per row, per cell, the text plus its grid column and
     *  span (from `gridBefore`/`gridSpan`). */
    val grids: List<List<List<GridCell>>> = emptyList(),
    /** True when `settings.xml` declares `<w:trackRevisions/>`. */
    val trackChanges: Boolean = false,
) {
    /** Table XMLs whose FIRST row (markup-stripped) contains [marker] — e.g. the
     *  measurement table keyed by its column header. */
    fun tableXmlsTitled(marker: String): List<String> = tableXmlsWhere { firstRow, _ -> firstRow.contains(marker) }

    /** Table XMLs where [match] (first-row text, whole-table text) holds. */
    fun tableXmlsWhere(match: (String, String) -> Boolean): List<String> {
        val out = ArrayList<String>()
        var from = 0
        val tags = Regex("<[^>]+>")
        while (true) {
            // This plain string scan matches only a bare `<w:tbl>` open tag. A table nested inside
            // a cell ends the block at its own `</w:tbl>`.
            val s = cleanXml.indexOf("<w:tbl>", from)
            if (s < 0) return out
            val e = cleanXml.indexOf("</w:tbl>", s)
            if (e < 0) return out
            val block = cleanXml.substring(s, e + "</w:tbl>".length)
            val rowEnd = block.indexOf("</w:tr>")
            // Tags are replaced with spaces, not removed, so text from neighbouring cells stays
            // separated for `contains` checks.
            val firstRow = tags.replace(block.substring(0, if (rowEnd >= 0) rowEnd else block.length), " ").let(Xml::unescape)
            val whole = Xml.unescape(tags.replace(block, " "))
            if (match(firstRow, whole)) out += block
            // The scan resumes after the end tag's start index, so each table block is visited
            // once, in document order.
            from = e + 1
        }
    }

    /** The raw `<w:tbl>` XML of the first table whose markup-stripped text contains [marker].
     *  Operates on the accepted ([cleanXml]) document. */
    fun tableXmlContaining(marker: String): String? {
        var from = 0
        while (true) {
            val s = cleanXml.indexOf("<w:tbl>", from)
            if (s < 0) return null
            val e = cleanXml.indexOf("</w:tbl>", s)
            if (e < 0) return null
            val block = cleanXml.substring(s, e + "</w:tbl>".length)
            // Unlike [tableXmlsWhere], tags are removed with no space, so text split across runs
            // matches as one string.
            if (block.replace(Regex("<[^>]+>"), "").contains(marker)) return block
            from = e + 1
        }
    }

    /**
     * A body-table cell with its position: [text] lives on grid column [col] and occupies
     * [span] columns (`gridSpan`); [continued] marks a vertical-merge *continuation* cell
     * (`vMerge` without `val="restart"`).
     */
    data class GridCell(val text: String, val col: Int, val span: Int, val continued: Boolean)

    companion object {
        private const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        private val cellRef = Regex("r=\"([A-Z]+)\\d+\"")

        fun read(docx: ByteArray): DocxText {
            val pkg = OpcPackage.read(docx)
            var xml = pkg.text("word/document.xml")
            // Parse the ACCEPTED document: pending deletions and moved-from content are dropped,
            // insertions and moved-to content are kept without their revision wrappers.
            xml = Regex("<w:(del|ins|moveFrom|moveTo)\\b[^>]*/>").replace(xml, "")
            // Whole `<w:del>` and `<w:moveFrom>` blocks are dropped with their content, and the
            // non-greedy match stops at the first closing tag. This relies on these revision
            // elements not nesting inside themselves.
            xml = Regex("<w:del\\b[^>]*>.*?</w:del>", RegexOption.DOT_MATCHES_ALL).replace(xml, "")
            xml = Regex("<w:moveFrom\\b[^>]*>.*?</w:moveFrom>", RegexOption.DOT_MATCHES_ALL).replace(xml, "")
            // For insertions and moved-to content only the wrapper tags are removed, so their runs
            // become ordinary body content.
            xml = Regex("</?w:ins\\b[^>]*>").replace(xml, "")
            xml = Regex("</?w:moveTo\\b[^>]*>").replace(xml, "")
            val dbf = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // No external entities or DTDs are fetched while parsing the package XML.
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            }
            val doc: Document = dbf.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray()))
            // This assumes the document has a `w:body`. Without one the cast fails on null.
            val body = doc.getElementsByTagNameNS(W, "body").item(0) as Element

            val tables = ArrayList<List<List<String>>>()
            val grids = ArrayList<List<List<GridCell>>>()
            val paragraphs = ArrayList<String>()
            val captions = ArrayList<String>()
            var child = body.firstChild
            while (child != null) {
                // Only direct children of the body are read, so paragraphs inside tables are not
                // added to `paragraphs`.
                if (child is Element && child.namespaceURI == W) when (child.localName) {
                    // The cell-preserving grid and the flattened rows, both from one parse.
                    "tbl" -> { tables.add(readTable(child)); grids.add(readGrid(child)) }
                    "p" -> {
                        val t = paragraphText(child)
                        paragraphs.add(t)
                        // The caption is the text of the paragraph that holds the chart itself.
                        if (hasChart(child)) captions.add(t)
                    }
                }
                child = child.nextSibling
            }

            val rels = pkg.text("word/_rels/document.xml.rels")
            // Chart ids are collected from the cleaned XML, so charts inside deleted content are
            // not looked up.
            val chartOrder = Regex("<c:chart [^>]*r:id=\"([^\"]+)\"")
                .findAll(xml).map { it.groupValues[1] }.toList()
            // Charts whose relationship, rels part or embedded part cannot be found are skipped,
            // so indexes here can fall out of step with `chartCaptions`.
            val workbooks = chartOrder.mapNotNull { rid ->
                // Id-first OR Target-first (OPC does not fix attribute order).
                val t = Regex("Id=\"${Regex.escape(rid)}\"[^>]*Target=\"([^\"]+)\"").find(rels)?.groupValues?.get(1)
                    ?: Regex("Target=\"([^\"]+)\"[^>]*Id=\"${Regex.escape(rid)}\"").find(rels)?.groupValues?.get(1)
                    ?: return@mapNotNull null
                // The relationship target is normalised to a `word/`-rooted part name whether it
                // was written absolute or relative.
                val chartPart = "word/" + t.removePrefix("/word/").removePrefix("word/")
                val chartRels = "word/charts/_rels/" + chartPart.substringAfterLast('/') + ".rels"
                if (!pkg.has(chartRels)) return@mapNotNull null
                // Only the first embeddings target of each chart's rels part is used.
                val et = Regex("Target=\"([^\"]*embeddings/[^\"]+)\"").find(pkg.text(chartRels))
                    ?.groupValues?.get(1) ?: return@mapNotNull null
                val embPart = "word/" + et.removePrefix("../")
                if (pkg.has(embPart)) pkg.part(embPart) else null
            }
            // Track changes count as on unless `w:val` turns them off.
            val track = pkg.has("word/settings.xml") &&
                Regex("<w:trackRevisions\\b(?![^>]*w:val=\"(false|0|off)\")")
                    .containsMatchIn(pkg.text("word/settings.xml"))
            return DocxText(tables, paragraphs, workbooks, captions, xml, grids, track)
        }

        /**
         * The body table as a GRID: per row, each cell with its `gridBefore`-shifted column
         * and `gridSpan` width, so a row skipping a column (the vertical merge) is detectable.
         */
        private fun readGrid(tbl: Element): List<List<GridCell>> {
            val rows = ArrayList<List<GridCell>>()
            var r = tbl.firstChild
            while (r != null) {
                if (r is Element && r.localName == "tr" && r.namespaceURI == W) {
                    // Columns start at `gridBefore`, so a row that skips leading grid columns
                    // reports its first cell at that offset. For example, `gridBefore=1` with
                    // spans 2 and 1 gives cols 1 and 3.
                    var col = gridIntVal(r.gridChild("trPr")?.gridChild("gridBefore")) ?: 0
                    val cells = ArrayList<GridCell>()
                    var c = r.firstChild
                    while (c != null) {
                        if (c is Element && c.localName == "tc" && c.namespaceURI == W) {
                            val tcPr = c.gridChild("tcPr")
                            // Missing, unparseable or non-positive spans count as 1, so `col`
                            // always advances.
                            val span = (gridIntVal(tcPr?.gridChild("gridSpan")) ?: 1).coerceAtLeast(1)
                            val vm = tcPr?.gridChild("vMerge")
                            // A `vMerge` with no `val`, or any value other than "restart", marks a
                            // continuation cell.
                            val continued = vm != null && vm.getAttributeNS(W, "val") != "restart"
                            cells.add(GridCell(cellText(c), col, span, continued))
                            col += span
                        }
                        c = c.nextSibling
                    }
                    rows.add(cells)
                }
                r = r.nextSibling
            }
            return rows
        }

        private fun readTable(tbl: Element): List<List<String>> {
            val rows = ArrayList<List<String>>()
            var r = tbl.firstChild
            while (r != null) {
                if (r is Element && r.localName == "tr" && r.namespaceURI == W) {
                    val cells = ArrayList<String>()
                    var c = r.firstChild
                    while (c != null) {
                        if (c is Element && c.localName == "tc" && c.namespaceURI == W) cells.add(cellText(c))
                        c = c.nextSibling
                    }
                    rows.add(cells)
                }
                r = r.nextSibling
            }
            return rows
        }

        private fun cellText(tc: Element): String {
            val parts = ArrayList<String>()
            var p = tc.firstChild
            while (p != null) {
                if (p is Element && p.localName == "p" && p.namespaceURI == W) parts.add(paragraphText(p))
                p = p.nextSibling
            }
            // The paragraphs of a cell are joined with newlines and then the whole cell is
            // trimmed.
            return parts.joinToString("\n").trim()
        }

        private fun paragraphText(p: Element): String {
            val sb = StringBuilder()
            fun walk(n: Node) {
                if (n is Element && n.namespaceURI == W) when (n.localName) {
                    "t" -> sb.append(n.textContent)
                    "br", "cr" -> sb.append('\n')
                    "tab" -> sb.append('\t')
                    // Legacy VML and DrawingML content is not read as paragraph text.
                    "pict" -> return
                    "drawing" -> return
                }
                var c = n.firstChild
                while (c != null) { walk(c); c = c.nextSibling }
            }
            walk(p)
            return sb.toString().trim()
        }

        private fun hasChart(p: Element): Boolean =
            p.getElementsByTagNameNS("http://schemas.openxmlformats.org/drawingml/2006/chart", "chart").length > 0

        // ---- xlsx, string-level ----

        /** The first worksheet as rows of (column-letters → value). Only columns that carry
         *  a cell with a reference appear. */
        fun sheetRows(xlsx: ByteArray): List<Map<String, String>> {
            val pkg = OpcPackage.read(xlsx)
            val shared = if (pkg.has("xl/sharedStrings.xml")) sharedStrings(pkg.text("xl/sharedStrings.xml"))
            else emptyList()
            // This takes the first part whose name starts with the worksheet prefix in the map's
            // key order, which is not necessarily `sheet1`.
            val sheetName = pkg.parts.keys.firstOrNull { it.startsWith("xl/worksheets/sheet") } ?: return emptyList()
            val sheet = pkg.text(sheetName)
            val rows = ArrayList<Map<String, String>>()
            var at = 0
            while (true) {
                val rs = sheet.indexOf("<row", at)
                if (rs < 0) break
                val re = sheet.indexOf('>', rs)
                if (re < 0) break
                // A self-closing `<row/>` still adds an empty map, so list positions keep tracking
                // row elements rather than only the rows that hold data.
                if (sheet[re - 1] == '/') { at = re + 1; rows.add(emptyMap()); continue }
                val rowEnd = sheet.indexOf("</row>", re).let { if (it >= 0) it else sheet.length }
                rows.add(cellsOf(sheet, re + 1, rowEnd, shared))
                // The scan skips past `</row>` (6 chars). If that tag is missing, it moves past
                // the end and the loop stops.
                at = rowEnd + 6
            }
            return rows
        }

        private fun sharedStrings(xml: String): List<String> {
            val out = ArrayList<String>()
            var at = 0
            while (true) {
                val s = xml.indexOf("<si>", at)
                if (s < 0) break
                val e = xml.indexOf("</si>", s)
                if (e < 0) break
                out.add(texts(xml, s, e))
                // The scan moves past `</si>` (5 chars). Each `<si>` yields one entry, even an
                // empty one, so shared-string indexes stay aligned.
                at = e + 5
            }
            return out
        }

        private fun texts(xml: String, from: Int, to: Int): String {
            val sb = StringBuilder()
            var at = from
            while (true) {
                val t = xml.indexOf("<t", at)
                if (t < 0 || t >= to) break
                val open = xml.indexOf('>', t)
                if (open < 0 || open >= to) break
                // A self-closing `<t/>` adds nothing.
                if (xml[open - 1] == '/') { at = open + 1; continue }
                val close = xml.indexOf("</t>", open)
                // Text is taken only when `</t>` closes within the range.
                if (close < 0 || close > to) break
                sb.append(Xml.unescape(xml.substring(open + 1, close)))
                at = close + 4
            }
            return sb.toString()
        }

        private fun cellsOf(sheet: String, from: Int, to: Int, shared: List<String>): Map<String, String> {
            val cells = LinkedHashMap<String, String>()
            var at = from
            while (true) {
                val c = sheet.indexOf("<c ", at)
                if (c < 0 || c >= to) break
                val open = sheet.indexOf('>', c)
                if (open < 0 || open >= to) break
                val tag = sheet.substring(c, open)
                // A cell without an `r` reference is consumed but not stored. A repeated column
                // letter in one row overwrites the earlier value.
                val col = cellRef.find(tag)?.groupValues?.get(1)
                val selfClosing = sheet[open - 1] == '/'
                var inner = ""
                if (selfClosing) at = open + 1 else {
                    // A missing `</c>`, or one past the row end, is clamped to the row end so the
                    // value never reads into the next row.
                    val close = sheet.indexOf("</c>", open).let { if (it in 0..to) it else to }
                    inner = sheet.substring(open + 1, close); at = close + 4
                }
                if (col != null) {
                    val vi = inner.indexOf("<v>")
                    val v = if (vi >= 0) {
                        val ve = inner.indexOf("</v>", vi)
                        if (ve >= 0) inner.substring(vi + 3, ve) else null
                    } else null
                    val ti = inner.indexOf("<is>")
                    val isText = if (ti >= 0) texts(inner, ti, inner.length) else null
                    val value = isText
                        ?: if (v != null && tag.contains("t=\"s\"")) shared.getOrNull(v.toIntOrNull() ?: -1) ?: v else v ?: ""
                    cells[col] = value
                }
            }
            return cells
        }

        /** First direct child of this element with the given [name] in the WordprocessingML namespace. */
        private fun Element.gridChild(name: String): Element? {
            var n = firstChild
            while (n != null) {
                if (n is Element && n.localName == name && n.namespaceURI == W) return n
                n = n.nextSibling
            }
            return null
        }

        /** The integer value of a grid `w:val` attribute (`gridBefore`/`gridSpan`), or null. */
        private fun gridIntVal(e: Element?): Int? = e?.getAttributeNS(W, "val")?.toIntOrNull()
    }
}
