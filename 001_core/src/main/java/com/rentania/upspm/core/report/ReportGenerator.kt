package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.battery.ChemistryDecision
import com.rentania.upspm.core.battery.LithiumOutlook
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.visit.CalloutNotes
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistItem
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitDay
import com.rentania.upspm.core.visit.VisitFactory

import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.io.readBytes
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Fills the service-report .docx template with a visit's data, its charts and its photos.
 *
 * Works on the template's physical part names (word/document.xml, word/charts/chart1.xml,
 * word/embeddings/Microsoft_Excel_Worksheet.xlsx, …); the chart relationship id is read off the
 * template's chart block.
 */
class ReportGenerator(
    private val template: ByteArray,
    private val creator: String = "Tech Connect",
    private val zone: ZoneId = ZoneId.systemDefault()
) {
    internal val REPAIR_SCOPE = listOf(
        "Investigate the problem reported.",
        "Repair or service the equipment as needed.",
        "Record the work, the parts and the unit's status on departure."
    )

    fun onTemplate(change: (ByteArray) -> ByteArray): ReportGenerator {
        val t = change(template)
        // Returns this same generator when the change hands back the very same array, so a no-op
        // change costs no new instance. Any other array, even one with equal contents, gives a new
        // generator with the same creator and zone.
        return if (t === template) this else ReportGenerator(t, creator, zone)
    }

    fun generate(
        visitIn: Visit,
        photos: Map<String, ReportImage?> = emptyMap(),
        signature: ReportImage? = null,
        trends: List<TrendChart.Data> = emptyList(),
        generex: GenerexImages? = null,
        chemistry: ChemistryDecision? = null,
        outlook: OutlookChart.Data? = null,
        history: List<Visit> = emptyList()
    ): ByteArray {
        val pkg = OpcPackage.read(template)
        var doc = pkg.text(DOCUMENT)
        val visit0 = LegacyTables.withResolvedLayout(visitIn)
        val pdu = visit0.isPdu
        // A PDU visit is always reported as a PM.
        val job = if (pdu) JobType.PM else JobType.forReport(visit0)
        // The summary is rewritten only when the job type chosen for the report differs from the
        // visit's own. PDU visits always keep their summary.
        val visit1 = if (pdu || job == JobType.of(visit0)) visit0
            else visit0.copy(jobSummary = job.summary)
        // A completed job's report carries only the job's note on the batteries.
        val visit = if (job.positive) visit1.copy(
            serviceNotes = ServiceNotes(batteries = JobType.positiveBatteriesNote(visit1, job))
        ) else visit1
        // This runs before the PDU and repair branches, so those branches receive the document
        // already cut down for a completed job.
        if (job.positive) doc = onlyTheWork(doc, job)
        if (pdu) return generatePdu(pkg, doc, visit, photos, signature)
        if (job.repair) return generateRepair(pkg, doc, visit, photos, signature, history, chemistry)
        // A callout is reported like a repair, with its own notes and scope.
        if (CalloutNotes.layout(visit0))
            return generateRepair(pkg, doc, visit, photos, signature, history, chemistry, true)

        doc = renderChecklist(doc, visit)
        doc = renderParameterTable(doc, visit, history)
        val decision = chemistry ?: BatteryChemistry.detect(visit0)
        val lithium = decision.lithium
        // Lithium strings are charted only when impedance was read; otherwise their
        // module voltages are printed as text.
        val lithiumCharts = lithium && LithiumOutlook.impedanceRead(visit.stringTests)
        val lithiumTable = lithium && !lithiumCharts
        // Strings carried over from an earlier visit are not charted again.
        val notToday = VisitFactory.carriedStrings(visit0, history)
        // Carried strings are taken out only from the charted copy. The notice below still looks
        // at every string of the visit.
        val charted0 = if (notToday.isEmpty()) visit else
            visit.copy(stringTests = visit.stringTests.filter { it.label !in notToday })
        val charted = if (lithiumCharts) charted0.copy(
            stringTests = LithiumOutlook.withoutLines(charted0.stringTests)
        ) else charted0
        // Carried strings that hold readings are named in a notice above the charts.
        val notRetested = visit.stringTests.filter {
            // A carried string is named only if it has jars and is not the chart-import template
            // sample. Empty or sample strings are left out silently.
            it.label in notToday && it.jars.isNotEmpty() && !ChartImport.isTemplateSample(it)
        }.map { it.label }
        // A date is used only when every named string carries the same non-blank date. Several
        // dates, or none, fall back to the visit's own carried-over date.
        val testedOn = visit.stringTests.filter { it.label in notRetested }
            .map { it.carriedFromDate }.filter { it.isNotBlank() }.distinct().singleOrNull()
        val notice = notRetestedLine(notRetested, testedOn ?: visit0.carriedOverFromDate)
        val outlookOn = visit0.outlookInReport
        val lifetime = if (outlookOn) trends else emptyList()
        // A completed job's report never gets the Generex section, even when images are passed in.
        val images = if (job.positive) null else generex
        doc = renderCharts(
            doc, charted, pkg, lifetime, images, lithiumTable,
            if (!lithiumCharts && outlookOn) outlook else null, notice, lithiumCharts
        )
        doc = GenerexSection.fillHeader(doc, visit.unit.network)
        doc = renderEvents(doc, visit)
        // The outlook notes paragraph is not printed.
        doc = outlookParagraph.replace(doc, "")
        // Blank notes lose their lines before the tokens are filled in.
        val shown = Narrative.printable(visit, history)
        doc = withoutBlankNotes(doc, shown)
        doc = replaceTokens(doc, ReportTokens.from(shown))
        // Keeps the spaces of the filled-in text.
        doc = doc.replace("<w:t>", "<w:t xml:space=\"preserve\">")
        // Photos already shown in the Generex section are not repeated.
        val printedPhotos = if (generex != null && !generex.isEmpty && !job.positive
            && generex.samePhotos.isNotEmpty()) photos - generex.samePhotos else photos
        // Jobs with typed notes only get no appendix.
        if (!job.typedNotesOnly)
            doc = Appendix(pkg).render(doc, visit, printedPhotos, signature)
        doc = PageFlow.keepTablesTogether(doc)
        pkg.put(DOCUMENT, doc)
        scrubProperties(pkg, visit)
        return finished(pkg)
    }

    private fun generatePdu(
        pkg: OpcPackage,
        doc0: String,
        visit: Visit,
        photos: Map<String, ReportImage?>,
        signature: ReportImage?
    ): ByteArray {
        var doc = doc0
        // A PDU has no batteries to test.
        doc = removeParagraph(doc) { it.trim() == "Test the batteries." }
        doc = renderChecklist(doc, visit)
        doc = renderPduTables(doc, visit)
        doc = renderCharts(
            doc, visit.copy(stringTests = emptyList()),
            pkg, emptyList(), null, false, null, "", false
        )
        doc = renderEvents(doc, visit)
        doc = outlookParagraph.replace(doc, "")
        // The batteries notes line goes, with an empty paragraph right before it.
        doc = removeParagraph(doc, withEmptyBefore = true) { "{{notes.batteries}}" in it }
        doc = doc.replace(">UPS Notes<", ">PDU Notes<")
        val shown = Narrative.printable(visit)
        doc = withoutBlankNotes(doc, shown)
        // Battery and runtime fields do not apply to a PDU.
        val tokens = ReportTokens.from(shown).toMutableMap()
        // These tokens are forced to "N/A" after the values are built, so they override whatever
        // the visit holds.
        for (k in listOf(
            "battery.model", "battery.date", "battery.installed", "battery.total_qty",
            "unit.runtime", "flags.batt_conn", "flags.batt_monitor"
        )) tokens[k] = "N/A"
        doc = replaceTokens(doc, tokens)
        doc = doc.replace("<w:t>", "<w:t xml:space=\"preserve\">")
        doc = Appendix(pkg).render(doc, visit, photos, signature)
        doc = PageFlow.keepTablesTogether(doc)
        pkg.put(DOCUMENT, doc)
        scrubProperties(pkg, visit, "PDU Service Report")
        return finished(pkg)
    }

    private fun generateRepair(
        pkg: OpcPackage,
        doc0: String,
        visit: Visit,
        photos: Map<String, ReportImage?>,
        signature: ReportImage?,
        history: List<Visit>,
        chemistry: ChemistryDecision?,
        callout: Boolean = false
    ): ByteArray {
        // The notes and scope cells are rebuilt first, while the `{{notes.*}}` tokens and the
        // scope sentence are still in the template text.
        var doc = if (callout) calloutNotesCell(doc0) else repairNotesCell(doc0, visit)
        // No checklist table on a repair or a callout.
        doc = removeTable(doc, token = "{{ck.left.text}}")
        // The parameter table shows only today's readings; without any it is dropped.
        val todays = RepairNotes.todaysParameters(visit)
        // The legacy tables are cleared so the table is rendered from today's parameters alone,
        // never from a stored or carried table.
        val readVisit = visit.copy(parameters = todays, legacyParameterTableXml = "", parameterTablesXml = emptyList())
        doc = if (todays.isEmpty()) removeTable(doc, token = "{{p.layout_title}}")
            else renderParameterTable(doc, readVisit, emptyList())
        val notToday = VisitFactory.carriedStrings(visit, history)
        val tested = visit.stringTests.filter {
            it.label !in notToday && it.jars.isNotEmpty() && !ChartImport.isTemplateSample(it)
        }
        val decision = chemistry ?: BatteryChemistry.detect(visit)
        val lithium = decision.lithium
        val lithiumCharts = lithium && LithiumOutlook.impedanceRead(tested)
        val charted = visit.copy(
            stringTests = if (lithiumCharts) LithiumOutlook.withoutLines(tested) else tested
        )
        doc = renderCharts(
            doc, charted, pkg, emptyList(), null,
            lithium && !lithiumCharts && tested.isNotEmpty(), null, "", lithiumCharts
        )
        // Runs of empty paragraphs after the action-required table are folded.
        doc = foldEmptyLines(doc, doc.indexOf("{{visit.action_required}}"))
        val shown = Narrative.printable(visit, history).copy(parameters = todays)
        val tokens = ReportTokens.from(shown).toMutableMap()
        val n = visit.serviceNotes
        // Each section is trimmed, so a section made only of whitespace prints as empty.
        for ((k, _) in RepairNotes.SECTIONS) tokens["notes.$k"] = RepairNotes.text(n, k).trim()
        val parts = RepairNotes.parts(n)
        // With two or more parts, a leading newline starts the list on its own line below the
        // label. For example, one part gives "Fuse", and two give "\nFuse…".
        tokens["notes.parts"] = if (parts.size <= 1) RepairNotes.partsText(n)
            else "\n" + RepairNotes.partsText(n)
        if (callout) tokens["notes.callout"] = CalloutNotes.text(visit)
        doc = replaceTokens(doc, tokens)
        doc = doc.replace("<w:t>", "<w:t xml:space=\"preserve\">")
        // The appendix is rendered without the visit's parts list; the parts are in the notes.
        doc = Appendix(pkg).render(doc, visit.copy(serviceNotes = visit.serviceNotes.copy(parts = emptyList())), photos, signature)
        doc = PageFlow.keepTablesTogether(doc)
        pkg.put(DOCUMENT, doc)
        scrubProperties(pkg, visit)
        return finished(pkg)
    }

    /** Turns the batteries notes cell into the callout notes cell and fills the scope cell with
     * the callout scope. */
    internal fun calloutNotesCell(xml: String): String {
        var out = xml
        batteriesParagraph.find(out)?.let { m ->
            val cellStart = out.lastIndexOf("<w:tc>", m.range.first)
            val cellEnd = out.indexOf("</w:tc>", m.range.last)
            // The cell's properties are kept. If no `</w:tcPr>` falls inside this cell, the new
            // content goes right after the `<w:tc>` tag.
            val propsEnd = out.indexOf("</w:tcPr>", cellStart).let {
                if (it in cellStart until cellEnd) it + "</w:tcPr>".length else cellStart + "<w:tc>".length
            }
            // The run holding the "Batteries:" label is removed, together with any runs before it
            // in the same paragraph.
            val para = m.value
                .replace(Regex("<w:r\\b[^>]*>(?:(?!</w:r>).)*?<w:t[^>]*>Batteries:</w:t></w:r>", RegexOption.DOT_MATCHES_ALL), "")
                .replace(" {{notes.batteries}}", "{{notes.callout}}")
                .replace("{{notes.batteries}}", "{{notes.callout}}")
                .replace(Regex("w14:paraId=\"[^\"]*\""), "")
            // When no enclosing cell is found, the document is left as it was.
            if (cellStart >= 0 && cellEnd > cellStart) {
                out = out.substring(0, propsEnd) + para + out.substring(cellEnd)
            }
        }
        scopeParagraph.find(out)?.let { m ->
            val cellStart = out.lastIndexOf("<w:tc>", m.range.first)
            val cellEnd = out.indexOf("</w:tc>", m.range.last)
            val propsEnd = out.indexOf("</w:tcPr>", cellStart).let {
                if (it in cellStart until cellEnd) it + "</w:tcPr>".length else cellStart + "<w:tc>".length
            }
            // The template's scope paragraph is repeated once per scope line, keeping its
            // formatting.
            val rows = CalloutNotes.SCOPE.joinToString("") { line ->
                m.value.replace("Complete an all-points checklist.", Xml.wordText(line))
            }
            if (cellStart >= 0 && cellEnd > cellStart) {
                out = out.substring(0, propsEnd) + rows + out.substring(cellEnd)
            }
        }
        return out
    }

    /**
     * Repair-report counterpart of [renderChecklist]: the single free-text notes cell becomes
     * one paragraph per filled repair section, a "Parts replaced" paragraph when parts were
     * listed, and the departure section last. Empty sections are left out.
     */
    internal fun repairNotesCell(xml: String, visit: Visit): String {
        var out = xml
        val notes = visit.serviceNotes

        batteriesParagraph.find(out)?.let { m ->
            val cellStart = out.lastIndexOf("<w:tc>", m.range.first)
            val cellEnd = out.indexOf("</w:tc>", m.range.last)
            val propsEnd = out.indexOf("</w:tcPr>", cellStart).let {
                if (it in cellStart until cellEnd) it + "</w:tcPr>".length else cellStart + "<w:tc>".length
            }
            // This is a small blank paragraph placed between sections, indented like the notes.
            val blank = "<w:p><w:pPr><w:ind w:left=\"342\"/>" +
                "<w:rPr><w:sz w:val=\"14\"/><w:szCs w:val=\"16\"/></w:rPr></w:pPr></w:p>"

            fun para(label: String, token: String): String = m.value
                .replace(">Batteries:<", ">${Xml.escape(label)}:<")
                .replace("{{notes.batteries}}", "{{$token}}")
                .replace(Regex("w14:paraId=\"[^\"]*\""), "")

            // Sections keep the order of RepairNotes.SECTIONS. Departure is pulled out so it
            // always comes after the parts line.
            val sections = RepairNotes.SECTIONS.map { (k, label) -> Triple(k, label, RepairNotes.text(notes, k)) }
            val before = sections
                .filter { it.first != "departure" && it.third.isNotBlank() }
                .map { (k, label, _) -> para(label, "notes.$k") }
            // The parts paragraph appears only when at least one part is listed, even if the other
            // sections are empty.
            val partsLine = para("Parts replaced", "notes.parts")
                .takeIf { RepairNotes.parts(notes).isNotEmpty() }
            val after = sections
                .filter { it.first == "departure" && it.third.isNotBlank() }
                .map { (k, label, _) -> para(label, "notes.$k") }

            val shown: List<String> = before + listOfNotNull(partsLine) + after

            // Sections are separated by a small blank paragraph.
            val body = shown.takeIf { it.isNotEmpty() }?.joinToString(blank) ?: "<w:p/>"
            if (cellStart >= 0 && cellEnd > cellStart) {
                out = out.substring(0, propsEnd) + body + out.substring(cellEnd)
            }
        }

        // Repair scope, where there is no checklist to complete (see REPAIR_SCOPE).
        scopeParagraph.find(out)?.let { m ->
            val cellStart = out.lastIndexOf("<w:tc>", m.range.first)
            val cellEnd = out.indexOf("</w:tc>", m.range.last)
            val propsEnd = out.indexOf("</w:tcPr>", cellStart).let {
                if (it in cellStart until cellEnd) it + "</w:tcPr>".length else cellStart + "<w:tc>".length
            }
            val rows = REPAIR_SCOPE.joinToString("") { line ->
                m.value.replace("Complete an all-points checklist.", Xml.wordText(line))
            }
            if (cellStart >= 0 && cellEnd > cellStart) {
                out = out.substring(0, propsEnd) + rows + out.substring(cellEnd)
            }
        }
        return out
    }

    /**
     * Between the end of the table after [from] and the section properties, each run of empty
     * paragraphs outside tables is folded into one tiny spacer paragraph.
     */
    internal fun foldEmptyLines(xml: String, from: Int): String {
        // A negative position means no anchor token was found, and the document is returned
        // unchanged.
        if (from < 0) return xml
        val tablesEnd = xml.indexOf("</w:tbl>", from)
            .takeIf { it >= 0 }?.plus("</w:tbl>".length) ?: return xml
        val sectPr = xml.lastIndexOf("<w:sectPr")
        // If no section properties follow the table, there is nothing to fold.
        if (sectPr <= tablesEnd) return xml
        val tight = "<w:p><w:pPr><w:spacing w:before=\"0\" w:after=\"0\"/>" +
            "<w:rPr><w:sz w:val=\"4\"/><w:szCs w:val=\"4\"/></w:rPr></w:pPr></w:p>"
        val out = StringBuilder(xml.substring(0, tablesEnd))
        var depth = 0
        var pendingEmpty = false
        // Table boundaries are tracked as tags so that paragraphs inside nested or following
        // tables are never folded.
        val tag = Regex("<w:tbl>|</w:tbl>|<w:p\\b[^>]*?/>|<w:p\\b[^>]*>(?:(?!</w:p>).)*?</w:p>", RegexOption.DOT_MATCHES_ALL)
        var i = tablesEnd
        while (i < sectPr) {
            // A match at or after the section properties counts as no match.
            val m = tag.find(xml, i)?.takeIf { it.range.first < sectPr }
            if (m == null) {
                out.append(xml, i, sectPr)
                break
            }
            val between = xml.substring(i, m.range.first)
            // Any non-blank text between matches ends a pending run of empty paragraphs before
            // that text is copied. Inside tables, everything is copied as is.
            if (depth > 0 || between.isNotBlank()) {
                if (pendingEmpty) { out.append(tight); pendingEmpty = false }
                out.append(between)
            }
            when (val tag = m.value) {
                "<w:tbl>" -> { if (depth == 0 && pendingEmpty) { out.append(tight); pendingEmpty = false }; depth++; out.append(tag) }
                "</w:tbl>" -> { depth--; out.append(tag) }
                else -> {
                    if (depth > 0) { out.append(tag); }
                    else if (tag.contains(Regex("<w:t[ >]|<w:drawing|<w:br|<w:pict|<w:object"))) {
                        if (pendingEmpty) { out.append(tight); pendingEmpty = false }
                        out.append(tag)
                    } else pendingEmpty = true
                }
            }
            i = m.range.last + 1
        }
        // A run that reaches the section properties still leaves one spacer.
        if (pendingEmpty) out.append(tight)
        out.append(xml.substring(sectPr))
        return out.toString()
    }

    /** Drops the table holding [token] from the body. */
    internal fun removeTable(xml: String, token: String): String {
        val tok = xml.indexOf(token)
        if (tok < 0) return xml
        // Only the table directly around the token is cut. The token is assumed not to sit in a
        // nested table.
        val start = xml.lastIndexOf("<w:tbl>", tok)
        if (start < 0) return xml
        val end = xml.indexOf("</w:tbl>", tok)
        if (end < 0) return xml
        return xml.substring(0, start) + xml.substring(end + "</w:tbl>".length)
    }

    /** Replaces the parameter table with the PDU tables. */
    private fun renderPduTables(xml: String, visit: Visit): String {
        val tok = xml.indexOf("{{p.layout_title}}")
        if (tok < 0) return xml
        val start = xml.lastIndexOf("<w:tbl>", tok)
        if (start < 0) return xml
        val end = xml.indexOf("</w:tbl>", tok)
        if (end < 0) return xml
        // The parameter table is replaced whole, token row and all, by the generated PDU tables.
        return xml.substring(0, start) + PduTables.word(Pdu.sectionsOf(visit), visit.unit) +
            xml.substring(end + "</w:tbl>".length)
    }

    /** Removes the first template paragraph whose flattened text satisfies [match].
     * [withEmptyBefore] also removes an empty paragraph directly before it. */
    internal fun removeParagraph(
        xml: String, withEmptyBefore: Boolean = false, match: (String) -> Boolean
    ): String {
        var prev: MatchResult? = null
        for (m in anyParagraph.findAll(xml)) {
            if (m.value.startsWith("<w:pPr") || m.value.startsWith("<w:pict")) continue
            val text = Regex("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>").findAll(m.value)
                .joinToString("") { it.groupValues[1] }
            if (match(text)) {
                val p = prev
                // The paragraph above goes only when it ends exactly where the match starts, so
                // nothing between them is lost.
                val blankAbove = p != null && withEmptyBefore && p.range.last + 1 == m.range.first &&
                    !p.value.contains(Regex("<w:t[ >]|<w:drawing|<w:br"))
                val from = if (blankAbove) p!!.range.first else m.range.first
                return xml.substring(0, from) + xml.substring(m.range.last + 1)
            }
            prev = m
        }
        return xml
    }

    /** Cuts the report down to the job's own work: everything after the action-required table
     * is dropped, the batteries note is labelled for the job and the scope lists the job's steps.
     */
    internal fun onlyTheWork(xml: String, job: JobType): String {
        var out = xml
        // Everything between the action-required table and the section properties goes.
        val tableEnd = out.indexOf("{{visit.action_required}}").takeIf { it >= 0 }
            ?.let { out.indexOf("</w:tbl>", it) }?.takeIf { it >= 0 }?.plus("</w:tbl>".length)
        val sectPr = out.lastIndexOf("<w:sectPr")
        // Without the token, or when the table ends after the last section properties, nothing is
        // cut.
        if (tableEnd != null && tableEnd < sectPr)
            out = out.substring(0, tableEnd) + "<w:p/>" + out.substring(sectPr)
        // The batteries note is labelled for the job.
        batteriesParagraph.find(out)?.let { m ->
            val cellStart = out.lastIndexOf("<w:tc>", m.range.first)
            val cellEnd = out.indexOf("</w:tc>", m.range.last)
            val propsEnd = out.indexOf("</w:tcPr>", cellStart).let {
                if (it in cellStart until cellEnd) it + "</w:tcPr>".length else cellStart + "<w:tc>".length
            }
            if (cellStart >= 0 && cellEnd > cellStart) {
                out = out.substring(0, propsEnd) +
                    m.value.replace(">Batteries:<", ">${job.reportLabel}:<") +
                    out.substring(cellEnd)
            }
        }
        // The scope lists the job's own steps.
        scopeParagraph.find(out)?.let { m ->
            val cellStart = out.lastIndexOf("<w:tc>", m.range.first)
            val cellEnd = out.indexOf("</w:tc>", m.range.last)
            val propsEnd = out.indexOf("</w:tcPr>", cellStart).let {
                if (it in cellStart until cellEnd) it + "</w:tcPr>".length else cellStart + "<w:tc>".length
            }
            // A new unit takes precedence over the battery cases. Without new batteries, the job
            // is treated as replacing failed batteries.
            val lines = when {
                job.newUnit -> listOf(
                    "Install the new UPS and its batteries.",
                    "Start the unit up and verify its operation.",
                    "Leave the unit in normal operation."
                )
                !job.newBatteries -> listOf(
                    "Remove the failed batteries and install the replacements.",
                    "Check placement and connections of the replacement batteries.",
                    "Return the unit to normal operation."
                )
                else -> listOf(
                    "Remove the existing batteries and install the new set.",
                    "Check placement and connections of the new batteries.",
                    "Return the unit to normal operation on the new set."
                )
            }
            val rows = lines.joinToString("") { line ->
                m.value.replace("Complete an all-points checklist.", Xml.wordText(line))
            }
            if (cellStart >= 0 && cellEnd > cellStart) {
                out = out.substring(0, propsEnd) + rows + out.substring(cellEnd)
            }
        }
        return out
    }

    /**
     * Shades the table cells holding [MANUAL_TOKENS] with [MANUAL_FILL]. An existing `<w:shd>`
     * is replaced; otherwise it goes before the first cell property that follows it, or at the
     * end of `<w:tcPr>`.
     */
    private fun shadeManualCells(xml: String): String {
        var out = xml
        for (token in MANUAL_TOKENS) {
            val at = out.indexOf(token)
            if (at < 0) continue
            val tcStart = maxOf(out.lastIndexOf("<w:tc>", at), out.lastIndexOf("<w:tc ", at))
            if (tcStart < 0) continue
            val tcOpenEnd = out.indexOf('>', tcStart) + 1
            val shd = "<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"$MANUAL_FILL\"/>"
            val prStart = out.indexOf("<w:tcPr>", tcOpenEnd)
            if (prStart !in tcOpenEnd until at) {
                out = out.substring(0, tcOpenEnd) + "<w:tcPr>" + shd + "</w:tcPr>" + out.substring(tcOpenEnd)
                continue
            }
            val prEnd = out.indexOf("</w:tcPr>", prStart)
            val pr = out.substring(prStart, prEnd)
            val fixed = when {
                pr.contains("<w:shd ") -> pr.replace(Regex("<w:shd [^>]*/>"), shd)
                else -> {
                    val anchor = listOf("<w:noWrap", "<w:tcMar", "<w:textDirection", "<w:tcFitText",
                        "<w:vAlign", "<w:hideMark").map { pr.indexOf(it) }.filter { it >= 0 }.minOrNull()
                    when {
                        anchor == null -> pr + shd
                        else -> pr.substring(0, anchor) + shd + pr.substring(anchor)
                    }
                }
            }
            out = out.substring(0, prStart) + fixed + out.substring(prEnd)
        }
        return out
    }

    /**
     * Adds an "Event log" notes paragraph, styled after the checklist notes paragraph, right
     * after the outlook (or else the batteries) notes paragraph, with a blank line before it.
     */
    private fun renderEvents(xml: String, visit: Visit): String {
        // A visit without an event log keeps the template unchanged, and no spacer is added
        // either.
        if (visit.serviceNotes.events.isBlank()) return xml
        val style = checklistParagraph.find(xml) ?: return xml
        // The outlook paragraph is preferred as the anchor. When neither notes paragraph exists,
        // nothing is added.
        val after = outlookParagraph.find(xml) ?: batteriesParagraph.find(xml) ?: return xml
        val row = style.value
            .replace(">Checklist:<", ">Event log:<")
            .replace("{{notes.checklist}}", "{{notes.events}}")
            .replace(Regex("w14:paraId=\"[^\"]*\""), "w14:paraId=\"5A77100D\"")
        val spacer = "<w:p><w:pPr><w:ind w:left=\"342\"/></w:pPr></w:p>"
        return xml.substring(0, after.range.last + 1) +
            spacer + row + xml.substring(after.range.last + 1)
    }

    /** Drops the notes lines whose notes are blank in [shown]. */
    internal fun withoutBlankNotes(xml: String, shown: Visit): String {
        val n = shown.serviceNotes
        val blank = mapOf(
            "inspection" to n.inspection, "measurements" to n.measurements,
            "batteries" to n.batteries, "checklist" to n.checklist, "events" to n.events
        ).filterValues { it.isBlank() }.keys
        var out = xml
        // Every occurrence of a blank note's token is removed, one line per pass, until none
        // remains.
        for (k in blank) while (true) {
            val at = out.indexOf("{{notes.$k}}").takeIf { it >= 0 } ?: break
            out = dropNotesLine(out, at)
        }
        return out
    }

    private fun dropNotesLine(xml: String, at: Int): String {
        val paras = anyParagraph.findAll(xml).toList()
        // The paragraph list is rebuilt on each call, because earlier removals shift every offset.
        val owner = paras.firstOrNull { at in it.range } ?: run {
            // A token outside any paragraph: only the token goes.
            return xml.substring(0, at) + xml.substring(xml.indexOf("}}", at) + 2)
        }
        val i = paras.indexOfFirst { it.range == owner.range }
        // An adjacent empty paragraph goes with the line, the one before it first.
        fun empty(m: MatchResult?) = m != null &&
            !Regex("<w:t[ >]|<w:drawing|<w:br|<w:pict").containsMatchIn(m.value)
        val before = paras.getOrNull(i - 1)?.takeIf { it.range.last + 1 == owner.range.first }
        val after = paras.getOrNull(i + 1)?.takeIf { it.range.first == owner.range.last + 1 }
        val range = when {
            // The empty paragraph before the line is preferred. Only one neighbour is ever removed
            // along with the line.
            empty(before) -> before!!.range.first..owner.range.last
            empty(after) -> owner.range.first..after!!.range.last
            else -> owner.range
        }
        val gone = xml.substring(0, range.first) + xml.substring(range.last + 1)
        // A table cell must keep at least one paragraph.
        val tcClose = gone.indexOf("</w:tc>", range.first)
        val tcOpen = gone.lastIndexOf("<w:tc", range.first)
        if (tcClose < 0 || tcOpen < 0 || Regex("<w:p[ >/]").containsMatchIn(gone.substring(tcOpen, tcClose)))
            return gone
        return gone.substring(0, tcClose) + "<w:p/>" + gone.substring(tcClose)
    }

    private fun replaceTokens(xml: String, values: Map<String, String>): String =
        TOKEN.replace(xml) { m -> values[m.groupValues[1]]?.let { Xml.wordText(it) }.orEmpty() }

    /** Repeats the checklist's template row once per line, the left and right column items side
     * by side with their printed comments. */
    private fun renderChecklist(xml0: String, visit: Visit): String {
        val tok = xml0.indexOf("{{ck.left.text}}")
        if (tok < 0) return xml0
        // The template row is expected to have attributes (`<w:tr `). A bare `<w:tr>` is not
        // found, and the checklist is left unfilled.
        val rowStart = xml0.lastIndexOf("<w:tr ", tok)
        if (rowStart < 0) return xml0
        val rowEnd = xml0.indexOf("</w:tr>", rowStart) + "</w:tr>".length
        val pattern = xml0.substring(rowStart, rowEnd)
        val comments = ChecklistComments.printed(visit)
        val items = Checklist.itemsFor(visit.unit)
        val left = items.filter { it.column == 1 }
        val right = items.filter { it.column == 2 }
        fun cell(it: ChecklistItem?, what: String) = Xml.wordText(
            when (what) { "text" -> it?.text.orEmpty(); else -> it?.let { if (it.id in comments) comments[it.id].orEmpty() else "" }.orEmpty() }
        )
        // The row count is the longer column. For example, 7 left items and 5 right items give 7
        // rows, the last two with empty right cells.
        val rows = (0 until maxOf(left.size, right.size)).joinToString("") { i ->
            val l = left.getOrNull(i)
            val r = right.getOrNull(i)
            pattern
                .replace("{{ck.left.text}}", cell(l, "text"))
                .replace("{{ck.left.comment}}", cell(l, "comment"))
                .replace("{{ck.right.text}}", cell(r, "text"))
                .replace("{{ck.right.comment}}", cell(r, "comment"))
        }
        return xml0.substring(0, rowStart) + rows + xml0.substring(rowEnd)
    }

    /** Replaces the parameter table with the carried legacy tables, or with the visit's stored
     * legacy table when no parameter was entered, or else with a table rendered from the
     * parameters. A "toshiba-g9000" layout without carried tables keeps the template's table. */
    private fun renderParameterTable(xml: String, visit: Visit, history: List<Visit>): String {
        val layout = visit.unit.parameterLayout
        val carried = LegacyTables.carriedTables(visit, history)
        // This layout keeps the template's own table unless there are carried tables to show.
        if (layout == "toshiba-g9000" && carried.isEmpty()) return xml
        val tok = xml.indexOf("{{p.layout_title}}")
        if (tok < 0) return xml
        val start = xml.lastIndexOf("<w:tbl>", tok)
        if (start < 0) return xml
        val end = xml.indexOf("</w:tbl>", tok)
        if (end < 0) return xml
        val today = LegacyTables.todays(visit, history)
        val replacement = if (carried.isNotEmpty()) {
            carried.mapIndexed { i, t ->
                LegacyTables.patch(t, layout, today, i)
            }.joinToString("<w:p><w:pPr><w:spacing w:before=\"120\" w:after=\"120\"/></w:pPr></w:p>")
        } else {
            val noneFilled = visit.parameters.values.all { it.isBlank() }
            // A stored legacy table is used only when every parameter is blank. A single entered
            // value makes the table render from the parameters.
            if (noneFilled && visit.legacyParameterTableXml.isNotBlank()) visit.legacyParameterTableXml
            else ParameterTableXml.render(visit)
        }
        return xml.substring(0, start) + replacement + xml.substring(end + "</w:tbl>".length)
    }

    /**
     * The notice naming the strings not re-tested on this visit; empty when there are none.
     *
     * [fromDate] is the date of the report the last test is on, or blank when unknown.
     */
    internal fun notRetestedLine(labels: List<String>, fromDate: String): String {
        if (labels.isEmpty()) return ""
        // For ["1", "2", "3"], this gives "Strings 1, 2 and 3 were". For ["A"], it gives "String A
        // was".
        val names = if (labels.size == 1) "String ${labels[0]} was"
            else "Strings ${labels.dropLast(1).joinToString(", ")} and ${labels.last()} were"
        val on = fromDate.takeIf { it.isNotBlank() }
            ?.let { " of ${ReportTokens.formatDate(it)}" }.orEmpty()
        return "$names not re-tested on this visit; the last test is on the previous report$on."
    }

    /**
     * Replaces the template's chart block with one chart per string part, then the outlook
     * chart and the trend charts. For lithium strings without impedance charts the module
     * voltages are printed instead. Each added chart gets its own chart part, workbook,
     * relationship and content type.
     */
    private fun renderCharts(
        xml0: String,
        visit: Visit,
        pkg: OpcPackage,
        trends: List<TrendChart.Data> = emptyList(),
        generex: GenerexImages? = null,
        lithium: Boolean = false,
        outlook: OutlookChart.Data? = null,
        notice: String = "",
        lithiumCharts: Boolean = false
    ): String {
        // Spacers are folded before the block is located, since folding shifts every later offset.
        val xml = foldSpacers(xml0, xml0.indexOf("{{chart.begin}}"))
        val b = xml.indexOf("{{chart.begin}}")
        if (b < 0) return xml
        // The block runs from the paragraph holding {{chart.begin}} to the one holding {{chart.end}}.
        val blockStart = xml.lastIndexOf("<w:p ", b)
        val e = xml.indexOf("{{chart.end}}", b)
        val blockEnd = xml.indexOf("</w:p>", e) + "</w:p>".length
        val block = xml.substring(blockStart, blockEnd)

        if (lithium) {
            val gx = generex?.takeIf { !it.isEmpty }
                ?.let { GenerexSection.paragraphs(Appendix(pkg, 7000), it) }.orEmpty()
            // The lithium text branch touches no chart parts, relationships or content types, and
            // the template chart part is left as it is.
            return xml.substring(0, blockStart) + lithiumParagraphs(visit) + gx + xml.substring(blockEnd)
        }

        val relsName = "word/_rels/document.xml.rels"
        var rels = pkg.text(relsName)
        // The chart relationship id comes from the block, with rId8 used when the block names
        // none.
        val chartRid = Regex("r:id=\"(rId\\d+)\"").find(block)?.groupValues?.get(1) ?: "rId8"
        val templateChart = pkg.text("word/charts/chart1.xml")
        val chartRels = pkg.text("word/charts/_rels/chart1.xml.rels")
        var contentTypes = pkg.text("[Content_Types].xml")

        val out = StringBuilder()
        // The notice is kept with the chart that follows it.
        if (notice.isNotBlank())
            out.append("<w:p><w:pPr><w:keepNext/><w:spacing w:before=\"120\" w:after=\"120\"/></w:pPr>" +
                "<w:r><w:rPr><w:sz w:val=\"20\"/><w:szCs w:val=\"20\"/></w:rPr><w:t>${Xml.escape(notice)}</w:t></w:r></w:p>")
        val spans = ReadingSpans.forVisit(visit, lithiumCharts.takeIf { it })
        // Start of the last string's block, kept with the outlook chart below it.
        var lastBlockAt = -1
        ChartGroups.splitAll(visit.stringTests, visit.unit.batteriesPerChart).forEachIndexed { i, part ->
            lastBlockAt = out.length
            val test = part.test
            val n = i + 1
            val chartPart = "word/charts/chart$n.xml"
            // For example, chart 1 keeps Microsoft_Excel_Worksheet.xlsx, and chart 3 uses
            // chart3.xml with Microsoft_Excel_Worksheet3.xlsx.
            val workbookPart = "word/embeddings/Microsoft_Excel_Worksheet${if (n == 1) "" else n}.xlsx"
            // The first chart reuses the template's chart part and relationship.
            val rid = if (n == 1) chartRid else "rIdChart$n"
            val label = if (part.split) "${test.label}, ${part.range}" else test.label
            val span = spans[test.label] ?: ReadingSpan.SINGLE

            pkg.put(chartPart, ChartXml.render(templateChart, test, part.whole, span, part.split))
            pkg.put(workbookPart, ChartXml.workbook(test, span))

            // Chart 1 overwrites the template's own parts, so only later charts need new part
            // relationships, content types and document relationships.
            if (n > 1) {
                pkg.put("word/charts/_rels/chart$n.xml.rels",
                    chartRels.replace("Microsoft_Excel_Worksheet.xlsx", "Microsoft_Excel_Worksheet$n.xlsx"))
                contentTypes = contentTypes.replace("</Types>",
                    "<Override PartName=\"/$chartPart\" ContentType=\"application/vnd.openxmlformats-officedocument.drawingml.chart+xml\"/></Types>")
                rels = rels.replace("</Relationships>",
                    "<Relationship Id=\"$rid\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart\" Target=\"charts/chart$n.xml\"/></Relationships>")
            }

            var s = block.replace("{{chart.begin}}", "").replace("{{chart.end}}", "")
                .replace("{{chart.label}}", Xml.escape(label))
            // The battery model, when known, leads the reference caption.
            val model = visit.unit.battery.model.trim()
            val subject = if (model.isNotBlank()) "${Xml.escape(model)} " else ""
            s = s.replace("Reference: {{chart.reference}}", "${subject}Reference: {{chart.reference}}")
            val reference = when {
                test.referenceImpedanceMilliOhm <= 0.0 -> "none on file"
                // When a reading covers several batteries, the caption gives both the per-battery
                // reference and the per-reading reference. Locale.US keeps the decimal point a
                // dot.
                span.referenceFactor > 1 -> "%.1fm\u2126 a battery, %.1fm\u2126 a reading of %s (bars R1, R2 ... are readings)"
                    .format(Locale.US, test.referenceImpedanceMilliOhm, span.reference(test), ReadingSpans.word(span.batteries))
                span.multi -> "%.1fm\u2126 a reading of %s batteries"
                    .format(Locale.US, test.referenceImpedanceMilliOhm, ReadingSpans.word(span.batteries))
                else -> "%.1fm\u2126".format(Locale.US, test.referenceImpedanceMilliOhm)
            }
            s = s.replace("{{chart.reference}}", reference)
                .replace("r:id=\"$chartRid\"", "r:id=\"$rid\"")
                .replace(Regex("<wp:docPr id=\"\\d+\" name=\"[^\"]*\""),
                    "<wp:docPr id=\"${1000 + n}\" name=\"Chart String ${Xml.escape(label)}\"")
            // A split string's charts are drawn shorter.
            if (part.split) s = s.replace(splitExtent) { m ->
                "<wp:extent cx=\"${m.groupValues[1]}\" " +
                    "cy=\"${(m.groupValues[2].toLong() * SPLIT_HEIGHT).toLong()}\"/>"
            }
            out.append(s)
        }

        // The outlook is shown only with strings charted or a notice printed.
        val outlookShown = outlook?.takeIf {
            it.available && (visit.stringTests.isNotEmpty() || notice.isNotBlank())
        }
        if (outlookShown != null) {
            // The last string's paragraphs get keepNext so they stay on the page with the outlook
            // chart.
            if (lastBlockAt >= 0) {
                val tail = out.substring(lastBlockAt)
                out.replace(lastBlockAt, out.length, keepNext(tail))
            }
            // As wide as the template's chart, in whole twips of 635 EMU.
            val textEmu = splitExtent.find(block)?.groupValues?.get(1)?.toLongOrNull()
                ?: 6623685L
            // Whole twips are taken first, so the width is a multiple of 635. For example, 6623685
            // / 635 = 10431 twips.
            val textTwips = textEmu / 635
            val width = OutlookChart.widthFor(textTwips * 635)
            val chartPart = "word/charts/chartOutlook.xml"
            val rid = "rIdChartOutlook"
            pkg.put(chartPart, OutlookChart.render(outlookShown, width, OutlookChart.heightFor(width)))
            contentTypes = contentTypes.replace("</Types>",
                "<Override PartName=\"/$chartPart\" ContentType=\"application/vnd.openxmlformats-officedocument.drawingml.chart+xml\"/></Types>")
            rels = rels.replace("</Relationships>",
                "<Relationship Id=\"$rid\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart\" Target=\"charts/chartOutlook.xml\"/></Relationships>")
            out.append("<w:p><w:pPr><w:keepNext/><w:spacing w:before=\"0\" w:after=\"0\"/><w:rPr><w:sz w:val=\"12\"/></w:rPr></w:pPr></w:p>")
            out.append(OutlookChart.wordRow(outlookShown, rid, textTwips))
            out.append("<w:p><w:pPr><w:spacing w:before=\"0\" w:after=\"0\"/><w:rPr><w:sz w:val=\"12\"/></w:rPr></w:pPr></w:p>")
        }

        // Unavailable trends are skipped, so trend numbering counts only the charts that are
        // shown.
        val shownTrends = trends.filter { it.available }
        shownTrends.forEachIndexed { t, d ->
            val chartPart = "word/charts/chartTrend${t + 1}.xml"
            val rid = "rIdChartTrend${t + 1}"
            pkg.put(chartPart, TrendChart.render(d))
            contentTypes = contentTypes.replace("</Types>",
                "<Override PartName=\"/$chartPart\" ContentType=\"application/vnd.openxmlformats-officedocument.drawingml.chart+xml\"/></Types>")
            rels = rels.replace("</Relationships>",
                "<Relationship Id=\"$rid\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart\" Target=\"charts/chartTrend${t + 1}.xml\"/></Relationships>")
            val s = block
                // The string heading and reference caption become the trend's own.
                .replace("{{chart.begin}}String {{chart.label}}", Xml.escape(d.heading))
                .replace("{{chart.end}}", "")
                .replace("Reference: {{chart.reference}}", Xml.escape(d.caption()))
                .replace("r:id=\"$chartRid\"", "r:id=\"$rid\"")
                .replace(Regex("<wp:docPr id=\"\\d+\" name=\"[^\"]*\""),
                    "<wp:docPr id=\"${1990 + t}\" name=\"Chart Battery Trend ${t + 1}\"")
            out.append(s)
        }
        // Relationships and content types are written once, after every chart part has been added.
        pkg.put(relsName, rels)
        pkg.put("[Content_Types].xml", contentTypes)
        // With nothing to chart and no notice, the block is dropped.
        val body = if (visit.stringTests.isEmpty() && shownTrends.isEmpty() && outlookShown == null
            && notice.isBlank()) "" else out.toString()
        val gx = generex?.takeIf { !it.isEmpty }
            ?.let { GenerexSection.paragraphs(Appendix(pkg, 7000), it) }.orEmpty()
        return xml.substring(0, blockStart) + body + gx + xml.substring(blockEnd)
    }

    /** Module voltage lines for lithium strings, printed in place of the charts under a note. */
    internal fun lithiumParagraphs(visit: Visit): String {
        fun p(text: String, size: Int) = "<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>" +
            "<w:r><w:rPr><w:sz w:val=\"$size\"/>" +
            "<w:szCs w:val=\"$size\"/></w:rPr><w:t>${Xml.escape(text)}</w:t></w:r></w:p>"
        val note = "Lithium-ion modules are checked with the manufacturer's tool; no impedance " +
            "trend is kept."
        val cells = visit.stringTests.mapNotNull { s ->
            val v = s.jars.map { it.voltage }.filter { it >= 1.0 }
            if (v.isEmpty()) null
            else "String %s: %d modules, %.2f to %.2f V".format(Locale.US, s.label, v.size, v.min(), v.max())
        }
        return p(note, 20) + cells.joinToString("") { p(it, 16) }
    }

    /**
     * Collapses the run of empty paragraphs right before the paragraph at [tokenAt] into one:
     * the topmost of them is kept. A paragraph with text, a drawing, a break, a section or a
     * table-cell boundary ends the run.
     */
    internal fun foldSpacers(xml: String, tokenAt: Int): String {
        if (tokenAt < 0) return xml
        val paraStart = xml.lastIndexOf("<w:p ", tokenAt)
        if (paraStart < 0) return xml
        var i = paraStart
        val blanks = mutableListOf<String>()  // collected upward
        while (true) {
            val rem = xml.substring(0, i)
            if (!rem.endsWith("</w:p>")) break
            // Both forms of the paragraph opening tag are searched, and the nearer one wins.
            val pStart = maxOf(rem.lastIndexOf("<w:p "), rem.lastIndexOf("<w:p>"))
            if (pStart < 0) break
            val para = rem.substring(pStart)
            // Text, drawings, breaks, section properties, page breaks or a cell boundary stop the
            // walk, so folding never crosses a cell or section.
            if (para.contains(Regex("<w:t[ >]|<w:drawing|<w:br |<w:br/>|<w:pict|<w:sectPr|<w:pageBreakBefore|</w:tc>|<w:tc[ >]"))) break
            blanks.add(para)
            i = pStart
        }
        if (blanks.isEmpty()) return xml
        // The blanks were collected upward, so the last one in the list is the topmost. The others
        // between it and the token paragraph are dropped.
        return xml.substring(0, i) + blanks.last() + xml.substring(paraStart)
    }

    /** Adds `<w:keepNext/>` to the paragraphs in [xml], except styled ones and those that
     * already have it. */
    internal fun keepNext(xml: String): String {
        // Paragraphs without properties get an empty `<w:pPr>` first.
        val spaced = Regex("<w:p\\b([^>]*)>(?!<w:pPr>)").replace(xml, "<w:p\$1><w:pPr></w:pPr>")
        return Regex("<w:pPr>(?!<w:pStyle)(?!<w:keepNext)").replace(spaced, "<w:pPr><w:keepNext/>")
    }

    /** Strips docVars from the settings and resets the creator, dates, title and subject in
     * docProps/core.xml. */
    private fun scrubProperties(pkg: OpcPackage, visit: Visit, title: String = "UPS Service Report") {
        val settings = "word/settings.xml"
        if (pkg.has(settings)) {
            val s = pkg.text(settings)
            val stripped = stripDocVars(s)
            if (stripped != s) pkg.put(settings, stripped)
        }
        val name = "docProps/core.xml"
        if (!pkg.has(name)) return
        // Modified is always now in UTC. Created falls back to now when the visit gives no stamp.
        val now = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))
        val created = VisitDay.createdStamp(visit, zone) ?: now
        // The creator is escaped for the XML and for the regex replacement.
        val by = Regex.escapeReplacement(Xml.escape(creator))
        var core = pkg.text(name)
        core = Regex("<dc:creator>[^<]*</dc:creator>").replace(core, "<dc:creator>$by</dc:creator>")
        core = Regex("<cp:lastModifiedBy>[^<]*</cp:lastModifiedBy>")
            .replace(core, "<cp:lastModifiedBy>$by</cp:lastModifiedBy>")
        core = Regex("<dcterms:created([^>]*)>[^<]*</dcterms:created>")
            .replace(core, "<dcterms:created\$1>$created</dcterms:created>")
        core = Regex("<dcterms:modified([^>]*)>[^<]*</dcterms:modified>")
            .replace(core, "<dcterms:modified\$1>$now</dcterms:modified>")
        core = Regex("<dc:title>[^<]*</dc:title>").replace(core, "<dc:title>$title</dc:title>")
        core = Regex("<dc:subject>[^<]*</dc:subject>").replace(core, "<dc:subject></dc:subject>")
        pkg.put(name, core)
    }

    private fun finished(pkg: OpcPackage): ByteArray {
        // Track changes is switched on last, after all content and properties are final.
        trackChangesOn(pkg)
        return pkg.toBytes()
    }

    private fun trackChangesOn(pkg: OpcPackage) {
        val name = "word/settings.xml"
        if (pkg.has(name)) {
            val s = pkg.text(name)
            val tracked = withTrackChanges(s)
            if (tracked != s) pkg.put(name, tracked)
        }
    }

    companion object {
        private const val DOCUMENT = "word/document.xml"
        const val MANUAL_FILL = "C6EFCE"
        const val YELLOW_FILL = "FFFF00"
        // Tokens whose table cells are filled in by hand.
        val MANUAL_TOKENS = listOf(
            "{{visit.decibel}}", "{{flags.batt_monitor}}", "{{flags.batt_conn}}"
        )

        /** A template token, `{{key}}`. */
        private val TOKEN = Regex("\\{\\{([a-z0-9_.]+)\\}\\}")

        /** Removes the `docVars` block from word/settings.xml. */
        internal fun stripDocVars(settings: String): String =
            DOC_VARS.replace(settings, "")

        /**
         * Settings elements that CT_Settings orders after `w:trackRevisions`; the new element
         * goes right before the first of them, or else before `</w:settings>`.
         */
        private val AFTER_TRACK = Regex(
            "<(w:(doNotTrackMoves|doNotTrackFormatting|documentProtection|autoFormatOverride|" +
                "styleLockTheme|styleLockQFSet|defaultTabStop|autoHyphenation|consecutiveHyphenLimit|" +
                "hyphenationZone|doNotHyphenateCaps|showEnvelope|summaryLength|clickAndTypeStyle|" +
                "defaultTableStyle|evenAndOddHeaders|bookFoldRevPrinting|bookFoldPrinting|" +
                "bookFoldPrintingSheets|drawingGridHorizontalSpacing|drawingGridVerticalSpacing|" +
                "displayHorizontalDrawingGridEvery|displayVerticalDrawingGridEvery|" +
                "doNotUseMarginsForDrawingGridOrigin|drawingGridHorizontalOrigin|" +
                "drawingGridVerticalOrigin|doNotShadeFormData|noPunctuationKerning|" +
                "characterSpacingControl|printTwoOnOne|strictFirstAndLastChars|noLineBreaksAfter|" +
                "noLineBreaksBefore|savePreviewPicture|doNotValidateAgainstSchema|" +
                "saveInvalidXml|ignoreMixedContent|alwaysShowPlaceholderText|" +
                "doNotDemarcateInvalidXml|saveXmlDataOnly|useXSLTWhenSaving|saveThroughXslt|" +
                "showXMLTags|alwaysMergeEmptyNamespace|updateFields|hdrShapeDefaults|" +
                "footnotePr|endnotePr|compat|docVars|rsids|attachedSchema|themeFontLang|" +
                "clrSchemeMapping|doNotIncludeSubdocsInStats|doNotAutoCompressPictures|forceUpgrade|" +
                "captions|readModeInkLockDown|smartTagType|schemaLibrary|shapeDefaults|" +
                "doNotEmbedSmartTags|decimalSymbol|listSeparator)|m:mathPr|sl:schemaLibrary|o:shapedefaults)\\b"
        )

        /** Turns track changes on in word/settings.xml, unless it already is. */
        internal fun withTrackChanges(settings: String): String {
            // A settings file that already has trackRevisions, in any form, is returned unchanged.
            if (settings.contains(Regex("<w:trackRevisions\\b"))) return settings
            // Inserting before the first element that the schema orders after trackRevisions keeps
            // settings.xml valid. With no `</w:settings>`, the file is left as is.
            val at = AFTER_TRACK.find(settings)?.range?.first
                ?: settings.lastIndexOf("</w:settings>").takeIf { it >= 0 }
                ?: return settings
            return settings.substring(0, at) + "<w:trackRevisions/>" + settings.substring(at)
        }
        private val DOC_VARS = Regex(
            "<w:docVars>.*?</w:docVars>|<w:docVars\\s*/>", RegexOption.DOT_MATCHES_ALL
        )

        /**
         * This matches both self-closing `<w:p/>` paragraphs and full ones. The lazy body stops at
         * the first `</w:p>`.
         */
        private val anyParagraph = Regex("<w:p\\b[^>]*?(?:/>|>(?:(?!</w:p>).)*?</w:p>)", RegexOption.DOT_MATCHES_ALL)

        /**
         * The match starts at the nearest paragraph opening before the scope sentence, so the
         * whole paragraph is captured.
         */
        private val scopeParagraph = Regex(
            "<w:p\\b[^>]*>(?:(?!</w:p>).)*?Complete an all-points checklist\\..*?</w:p>",
            RegexOption.DOT_MATCHES_ALL
        )

        // The whole paragraphs holding the notes tokens.
        private val batteriesParagraph = Regex(
            "<w:p\\b[^>]*>(?:(?!</w:p>).)*?\\{\\{notes\\.batteries\\}\\}.*?</w:p>", RegexOption.DOT_MATCHES_ALL
        )
        private val checklistParagraph = Regex(
            "<w:p\\b[^>]*>(?:(?!</w:p>).)*?\\{\\{notes\\.checklist\\}\\}.*?</w:p>", RegexOption.DOT_MATCHES_ALL
        )
        private val outlookParagraph = Regex(
            "<w:p\\b[^>]*>(?:(?!</w:p>).)*?\\{\\{notes\\.outlook\\}\\}.*?</w:p>", RegexOption.DOT_MATCHES_ALL
        )

        // Height factor of a split string's chart.
        const val SPLIT_HEIGHT = 0.58

        private val splitExtent = Regex("<wp:extent cx=\"(\\d+)\" cy=\"(\\d+)\"/>")

        /** A generator on the bundled service-report.docx template. */
        fun default(creator: String = "Tech Connect"): ReportGenerator =
            ReportGenerator(templateBytes(), creator)

        fun templateBytes(): ByteArray =
            ReportGenerator::class.java.getResourceAsStream("/templates/service-report.docx")
                ?.readBytes() ?: error("service-report.docx template missing from resources")

        /** A generator on the bundled demo template. */
        fun demo(): ReportGenerator {
            val bytes = ReportGenerator::class.java.getResourceAsStream("/templates/service-report-demo.docx")
                ?.readBytes() ?: error("service-report-demo.docx template missing from resources")
            return ReportGenerator(bytes, creator = "Ohmee")
        }
    }

    /** An image to embed, with its pixel size and content type. */
    class ReportImage(
        val bytes: ByteArray,
        val widthPx: Int,
        val heightPx: Int,
        val contentType: String = "image/jpeg"
    ) {
        /**
         * Any content type other than image/png is given the jpg extension.
         */
        val extension get() = if (contentType == "image/png") "png" else "jpg"
    }

    /** Images and tables for the Generex section. */
    class GenerexImages(
        val tables: List<ReportImage>,
        val info: ReportImage?,
        val bacs: BacsTable.Data? = null,
        // Photos already shown in the Generex section, left out of the appendix.
        val samePhotos: Set<String> = emptySet()
    ) {
        /**
         * samePhotos does not count toward isEmpty, since it only names photos to leave out of the
         * appendix.
         */
        val isEmpty get() = tables.isEmpty() && info == null && bacs == null
    }
}
