package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.BatteryDates
import com.rentania.upspm.core.visit.CalloutNotes
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Visit

object ReportSetup {
    private val scopeParagraph = Regex(
        """<w:p\b[^>]*>(?:(?!</w:p>).)*?Complete an all-points checklist\..*?</w:p>""",
        RegexOption.DOT_MATCHES_ALL,
    )

    private fun apply(
        template: ByteArray,
        visit: Visit,
        base: Office,
        order: Office?,
        fromPrevious: Boolean,
        own: Office? = null,
        foreign: Boolean = false,
        whole: Boolean = false,
    ): ByteArray {
        val pkg = OpcPackage.read(template)
        var doc = pkg.text("word/document.xml")
        var changed = false

        // 1. Header table: replaced by the office's own header when the template's
        // header cannot carry the office's labels.
        val tables = topTables(doc)
        // With no top-level table there is no header to compare, so nothing is changed.
        if (tables.isEmpty()) return template
        val tplHeader = doc.substring(tables[0].first, tables[0].last + 1)
        val keys = labelKeys(tplHeader)
        // Labels the template header already shows, normalised.
        val tplLabels = cellTexts(tplHeader).map(::norm).toSet()
        // Office labels the template has no cell for, neither directly nor through a synonym.
        val extra = base.labels.filter {
            // A label counts as covered when its synonym is shown, so an office label never forces
            // a new header just because the template uses the other wording.
            it !in tplLabels && synonyms[it]?.let { s -> s in tplLabels } != true
        }
        val baseLabels = base.labels + base.labels.mapNotNull { synonyms[it] }
        // When continuing from a previous report: a known label the template shows
        // but the office does not have.
        val lacks = fromPrevious && tplLabels.any { it in KNOWN && it !in baseLabels }
        val refill =
            whole ||
                extra.any { it in EXTRA_LABELS } || (base.rows > rowCount(tplHeader) && extra.isNotEmpty()) || lacks
        if (refill) {
            // A fresh battery without a date token gets one derived from its install date.
            val office = order ?: own ?: base
            val fresh = freshBattery(visit, office)
            val t = ReportTokens.from(visit)
            val tokens =
                if ("battery.date" in fresh && t["battery.date"].isNullOrBlank()) {
                    t + ("battery.date" to BatteryDates.month(visit.unit.battery.installedOn, BatteryDates.day(visit)))
                } else {
                    t
                }
            val header = fillHeader(base.header, keys, tokens, order, fromPrevious, own, foreign, fresh)
            doc = doc.substring(0, tables[0].first) + header + doc.substring(tables[0].last + 1)
            changed = true
        }

        // Checklist first: move the checklist table ahead of the layout table.
        // Tables are matched by their content, not by position.
        if (base.checklistFirst == true) {
            val found = topTables(doc)
            val ck = found.firstOrNull { doc.substring(it.first, it.last + 1).contains("{{ck.left.text}}") }
            val pt = found.firstOrNull { doc.substring(it.first, it.last + 1).contains("{{p.layout_title}}") }
            if (ck != null && pt != null && ck.first > pt.first) {
                val moved = doc.substring(ck.first, ck.last + 1)
                // A near-zero-height empty paragraph separates the moved table from the next one.
                val spacer =
                    "<w:p><w:pPr><w:spacing w:before=\"0\" w:after=\"0\"/><w:rPr><w:sz w:val=\"4\"/><w:szCs w:val=\"4\"/></w:rPr></w:pPr></w:p>"
                // The checklist table lies after the layout table, so cutting it out first leaves
                // pt.first pointing at the same place for the insert below.
                doc = doc.substring(0, ck.first) + doc.substring(ck.last + 1)
                doc = doc.substring(0, pt.first) + moved + spacer + doc.substring(pt.first)
                changed = true
            }
        }

        // PM scope cell: its paragraphs are rewritten from the office's scope lines
        // when they differ from what the template shows.
        val job = if (visit.isPdu()) null else JobType.forReport(visit)
        if (job == JobType.PM && !CalloutNotes.layout(visit)) {
            val lines = base.scope
            val m = scopeParagraph.find(doc)
            // The office's scope must itself contain the anchor line; otherwise the cell is left
            // as the template has it.
            if (m != null && lines.any { it == "Complete an all-points checklist." }) {
                val cellStart = doc.lastIndexOf("<w:tc>", m.range.first)
                val cellEnd = doc.indexOf("</w:tc>", m.range.last)
                // Cell content starts after the cell properties, if the cell has any.
                val propsEnd =
                    doc.indexOf("</w:tcPr>", cellStart).takeIf { it in cellStart until cellEnd }?.let { it + 9 }
                        ?: (cellStart + 6)
                if (cellStart >= 0 && cellEnd > cellStart) {
                    val now = paragraphs(doc.substring(propsEnd, cellEnd)).map { textOf(it).trim() }.filter { it.isNotBlank() }
                    // Blank paragraphs are left out of the comparison, so spacing alone never
                    // triggers a rewrite.
                    if (now != lines) {
                        // Each scope line becomes a copy of the matched template paragraph with
                        // only its text swapped, so every line keeps the template's paragraph and
                        // run formatting.
                        val rows = lines.joinToString("") { m.value.replace("Complete an all-points checklist.", it) }
                        doc = doc.substring(0, propsEnd) + rows + doc.substring(cellEnd)
                        changed = true
                    }
                }
            }
        }

        // 2. Checklist table: replaced by the office's checklist for this unit.
        if (job == JobType.PM && !CalloutNotes.layout(visit)) {
            val ordered = base.checklist?.let { checklistFrom(it, Checklist.itemsFor(visit.unit)) }
            val at = topTables(doc).firstOrNull { doc.substring(it.first, it.last + 1).contains("{{ck.left.text}}") }
            if (ordered != null && at != null) {
                doc = doc.substring(0, at.first) + ordered + doc.substring(at.last + 1)
                changed = true
            }
        }

        // An unchanged template goes back as the same bytes, without repackaging.
        if (!changed) return template

        // Styles the document now references but styles.xml lacks are copied from the
        // office; if any of them cannot be found, the template is returned unchanged.
        val styles = pkg.text("word/styles.xml")
        // Style ids are read by regex over the raw XML, so only ids written in exactly this
        // attribute form count as declared or used.
        val declared = Regex("""w:styleId="([^"]+)"""").findAll(styles).map { it.groupValues[1] }.toSet()
        val used = Regex("""<w:(?:pStyle|rStyle|tblStyle) w:val="([^"]+)"""").findAll(doc).map { it.groupValues[1] }.toSet()
        val missing = used - declared
        if (missing.isNotEmpty()) {
            val defs =
                missing.mapNotNull { id ->
                    Regex("""<w:style\b[^>]*w:styleId="${Regex.escape(id)}"[^>]*>.*?</w:style>""", RegexOption.DOT_MATCHES_ALL)
                        .find(base.styles)?.value
                }
            // Styles are added all or none: if even one referenced style is absent from the office
            // styles too, the whole rewrite is dropped rather than writing a document with
            // dangling style ids.
            if (defs.size != missing.size) return template
            pkg.put("word/styles.xml", styles.replace("""</w:styles>""", defs.joinToString("") + """</w:styles>"""))
        }

        pkg.put("word/document.xml", doc)
        return pkg.toBytes()
    }

    /**
     * A checklist line's identity: the normalised text with `&` read as "and" and
     * everything but letters and digits dropped.
     */
    private fun itemKey(s: String): String = Regex("[^a-z0-9]+").replace(norm(s).replace("&", "and"), "")
}
