package com.rentania.upspm.core.report

import com.rentania.upspm.core.home.VisitSummary
import com.rentania.upspm.core.legacy.ReportImporter
import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.BatteryDates
import com.rentania.upspm.core.visit.CalloutNotes
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistItem
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.LayoutStamp
import com.rentania.upspm.core.visit.UnitIdentity
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitDay
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.core.visit.WorkOrderTime
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

object ReportSetup {

    /** Where a report's layout was taken from. */
    enum class Source { PREVIOUS, WORK_ORDER, TEMPLATE, CUSTOMER }

    /** File name of the source layout document. */
    const val SOURCE = "source.docx"

    /** Report-template layout version written into each new stamp. */
    const val LAYOUT_VERSION = 4

    /** Customer-folder name prefixes whose reports use the customer-wide layout. */
    val CUSTOMER_WIDE_LAYOUT = listOf("byu")

    /**
     * This is read with Instant.parse, so it must stay an ISO-8601 UTC instant or legacyStamp
     * throws.
     */
    const val CUSTOMER_LAYOUT_SINCE = "2026-10-23T17:58:00Z"

    /** File names like `Acme - 12345-A2F9C.docx`, optionally with a `rev N`
     *  suffix before the extension. The job number is the 4-6 digit field
     *  after the dash. */
    private val JOB_IN_NAME =
        Regex("\\s-\\s*(\\d{4,6})-[A-Za-z0-9]+(?:\\s+rev\\s*\\d+)?\\.docx$", RegexOption.IGNORE_CASE)

    /** Word parts the engine touches: the document body and the style definitions. */
    private const val DOCUMENT = "word/document.xml"

    private const val STYLES = "word/styles.xml"

    /** The anchor line that identifies the scope paragraph. */
    private const val CHECKLIST_LINE = "Complete an all-points checklist."

    /**
     * The lazy prefix may not cross a closing </w:p>, so the match starts in the paragraph that
     * holds the anchor line and not in an earlier one. It then ends at the first </w:p> after the
     * anchor.
     */
    private val scopeParagraph =
        Regex("<w:p\\b[^>]*>(?:(?!</w:p>).)*?Complete an all-points checklist\\..*?</w:p>", RegexOption.DOT_MATCHES_ALL)

    /**
     * Label spellings found in source docx files -> the template's own label.
     */
    private val synonyms = mapOf(
        "engineer 1" to "lead eng 1",
        "lead engineer" to "lead eng 1",
        "engineer 2" to "eng 2",
        "engineer 3" to "eng 3",
        "ups serial" to "serial #",
        "serial" to "serial #",
        "serial number" to "serial #",
        "~ run time" to "~ runtime",
        "run time" to "~ runtime",
        "runtime" to "~ runtime",
        "email(s)" to "email (s)",
        "email" to "email (s)",
        "emails" to "email (s)",
        "mfg date" to "mfg. date",
        "date" to "batt date",       // a bare "Date:" label is read as the battery date
        "battery date" to "batt date",
        "inst date" to "inst date",
        "install date" to "inst date",
        "total qty" to "tot qty",
        "location" to "loc",
        // the address row may arrive as one glued label
        "addresscity state zip" to "address city state zip",
        "batt monitor" to "batt monitor",
        "battery monitor" to "batt monitor",
        "batt conn" to "batt conn",
        "battery conn" to "batt conn",
    )

    /**
     * Labels recognised beyond the template's mappings: the parser's header
     * fields plus the other, fan and capacitor fields.
     */
    private val EXTRA_LABELS = GenerexSection.HEADER_LABELS.keys + setOf(
        "other 1", "other 2", "fans qty", "fans model no",
        "ac caps install date", "dc caps install date",
        "fan(s) install date(s)", "fan(s) replacement date(s)",
    )

    /** label -> mapping key. The parser's header labels map to `unit.` keys. */
    private val TEMPLATE_KEYS = mapOf(
        "customer" to "report.customer_title",
        "address city state zip" to "site.address",
        "address" to "site.address2",
        "make" to "unit.make", "kva" to "unit.kva", "kw" to "unit.kw",
        "series" to "unit.series", "input" to "unit.input_voltage", "output" to "unit.output_voltage",
        "loc" to "unit.location", "model" to "unit.model",
        "config" to "unit.configuration",
        "serial #" to "unit.serial", "mfg. date" to "unit.manufactured", "installed" to "unit.installed",
        "~ runtime" to "unit.runtime", "id / other" to "unit.id_other",
        "batteries" to "battery.model", "batt date" to "battery.date", "inst date" to "battery.installed",
        "tot qty" to "battery.total_qty", "decibel level" to "visit.decibel", "email (s)" to "contact1.email",
        "batt conn" to "flags.batt_conn",
        "mgr." to "visit.manager", "lead eng 1" to "visit.engineer1", "eng 2" to "visit.engineer2",
        "eng 3" to "visit.engineer3", "batt monitor" to "flags.batt_monitor", "contract" to "visit.contract",
        "air filters" to "unit.air_filters",
        "ups notes" to "unit.notes", "memo" to "visit.memo", "job summary" to "visit.job_summary",
        "previous action required" to "visit.previous_action",
        "bypass" to "flags.bypass", "one line" to "flags.one_line", "tc stickers" to "flags.stickers", "breakers" to "flags.breakers",
    ) + GenerexSection.HEADER_LABELS.mapValues { "unit.${it.value}" }

    /**
     * Every label spelling accepted as recognised. The contact labels are known here even though
     * TEMPLATE_KEYS gives them no key.
     */
    private val KNOWN = TEMPLATE_KEYS.keys + synonyms.keys + setOf("phone", "cell", "contact 1", "contact 2") + EXTRA_LABELS

    /**
     * Header labels onto their keys, and the test for a printed header value worth keeping.
     */
    private object KeyMapping {
        /** The key [label] fills, with contact keys numbered 1; null for a label with no key. */
        fun match(label: String, keys: Map<String, String>): String? =
            key(label, keys, 1) ?: markAliases[label]?.let { key(it, keys, 1) }

        /**
         * False for a value that says nothing for [key]: blank, a `{{token}}` left unfilled, or a
         * label read where its value should be.
         */
        fun usable(key: String, value: String): Boolean =
            value.isNotBlank() && !Regex("\\{\\{[^}]*}}").containsMatchIn(value) && norm(value) !in KNOWN
    }

    /** Keys the exporter derives rather than reading from a label. */
    private val DERIVED = setOf("unit.id_other")

    private val ROW = Regex("<w:tr\\b[^>]*>.*?</w:tr>", RegexOption.DOT_MATCHES_ALL)
    /**
     * This matches only a bare <w:tc> opening tag. A cell tag that carries attributes is not
     * matched.
     */
    private val CELL = Regex("<w:tc>.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
    /**
     * This also matches self-closing empty paragraphs (<w:p/>), so blank lines are counted as
     * paragraphs.
     */
    private val PARA = Regex("<w:p\\b[^>]*?(?:/>|>.*?</w:p>)", RegexOption.DOT_MATCHES_ALL)
    /**
     * The group may capture an empty string. Text with attributes such as xml:space is still
     * matched.
     */
    private val TEXT = Regex("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>")

    /** Spellings of the manufacture-date label that map to the canonical one. */
    private val markAliases = mapOf(
        "mf date" to "mfg. date",
        "mf. date" to "mfg. date",
        "mfg date" to "mfg. date",
        "manufacture date" to "mfg. date",
    )

    /** True when the report's customer folder name starts with one of [CUSTOMER_WIDE_LAYOUT]. */
    fun customerWideLayout(path: String): Boolean {
        val name = customerFolder(path).trimEnd('/').substringAfterLast('/')
        // The prefix check is case-sensitive and bare, so any folder name beginning with a listed
        // prefix counts. A blank folder name never qualifies.
        return name.isNotBlank() && CUSTOMER_WIDE_LAYOUT.any { name.startsWith(it) }
    }

    fun stamp(sources: Sources?, outcome: Outcome, templateSha: String, at: String = ""): LayoutStamp {
        // A null sources acts like NONE, so each name and date reads as whatever NONE holds.
        val s = sources ?: Sources.NONE
        val (file, date) = when (outcome.source) {
            // take(10) keeps the yyyy-MM-dd part of a stored timestamp. Dates shorter than 10
            // characters pass through unchanged.
            Source.CUSTOMER -> s.layoutName to s.layoutDate.take(10)
            Source.PREVIOUS -> s.previousName to s.previousDate.take(10)
            Source.WORK_ORDER -> s.workOrderName to ""
            Source.TEMPLATE -> "" to ""
        }
        // Without recorded values, fall back to the previous report's name, then the work order's.
        val values = outcome.values.ifBlank {
            // A template stamp never borrows a file name. Otherwise the previous report name wins,
            // then the work order name. If both are blank, values stays blank.
            if (outcome.source == Source.TEMPLATE) "" else s.previousName.ifBlank { s.workOrderName }
        }
        // New stamps always carry LAYOUT_VERSION. Versions 1 and 2 come only from legacyStamp.
        return LayoutStamp(outcome.source.name, file, date, values, templateSha, LAYOUT_VERSION, at)
    }

    /** Stamp for a report issued before stamps existed: layout 2 from [CUSTOMER_LAYOUT_SINCE] on, else 1. */
    fun legacyStamp(issuedAt: String, templateSha: String): LayoutStamp {
        val at = Stamps.instant(issuedAt, ZoneOffset.UTC)
        // Inclusive boundary: a report issued exactly at this instant gets layout 2. If issuedAt
        // can't be read as an instant, at is null and the report gets layout 1.
        val since = Instant.parse(CUSTOMER_LAYOUT_SINCE)
        return LayoutStamp(
            templateSha = templateSha,
            layoutVersion = if (at != null && !at.isBefore(since)) 2 else 1,
            at = issuedAt,
        )
    }

    /**
     * The name is trimmed, so trailing spaces after the extension don't defeat suffix matching.
     */
    private fun fileName(path: String): String = path.substringAfterLast('/').trim()

    /**
     * All checks ignore case. An excluded folder only matches with a slash on both sides, so a
     * path that begins with the folder name and has no leading slash is not excluded.
     */
    fun filedReport(path: String): Boolean =
        customerFolder(path).isNotBlank() &&
            path.endsWith(".docx", ignoreCase = true) &&
            !path.contains("/Technicians/", ignoreCase = true) &&
            !path.contains("/Work Orders/", ignoreCase = true) &&
            !path.contains("/App Temp/", ignoreCase = true)

    /**
     * Earlier reports the office really FILED, newest first, with VisitFactory's pick moved to index 0 so the chooser's default is right. Never for an imported visit (its own file IS the report).
     */
    fun previousReports(v: Visit, history: List<Visit>): List<Visit> {
        if (v.id.startsWith("imp-")) return emptyList()
        val job = v.jobNumber.trim()
        // Only the first ten characters (the date part) are compared, so times within a day never
        // exclude a report. Plain string comparison orders ISO-style dates correctly.
        val day = VisitDay.at(WorkOrderTime.resolved(v, history)).take(10)
        val candidates = history
            .filter {
                // Only imported visits qualify, because an imported visit's file is the filed
                // report itself.
                it.id.startsWith("imp-") &&
                    VisitFactory.isPrevious(it, v) &&
                    !VisitFactory.isWorkOrder(it) &&
                    filedReport(it.dropboxSourcePath)
            }
            // A filed report whose name carries THIS job number is the report being written, not previous work.
            .filter {
                if (job.isBlank()) true
                else {
                    // Group 1 is the 4 to 6 digit job number before the random token, with an
                    // optional "rev N" allowed. For example, "NAME - 25607-ABC123 rev 2.docx"
                    // gives "25607". A name with no match is kept.
                    val filed = JOB_IN_NAME.find(fileName(it.dropboxSourcePath))?.groupValues?.get(1)
                    filed == null || !filed.equals(job, ignoreCase = true)
                }
            }
            .filter {
            // Never hand back a report from a later visit. When `day` can't be resolved every report passes.
            day.isBlank() || it.startedAt.take(10) <= day
        }
        // Newest first overall.
        val sorted = candidates.sortedWith(
            compareByDescending<Visit> { it.startedAt.take(10) }.thenByDescending { it.startedAt }
        )
        // When VisitFactory picks nothing, the plain newest-first order is returned unchanged.
        val pick = VisitFactory.pickPrevious(sorted) ?: return sorted
        return listOf(pick) + sorted.filter { it.id != pick.id }
    }

    /**
     * The customer's REPORT folder — everything up to `.../customers/<vendor>/<site>/`, lower-cased. Empty when the path is outside that tree.
     */
    fun customerFolder(path: String): String {
        val p = path.lowercase()
        // The lazy prefix stops at the first "/customers/" segment. For example,
        // "/x/customers/v1/s1/2024/r.docx" gives "/x/customers/v1/s1/", with the trailing slash
        // kept so startsWith can't match a sibling like "s10".
        Regex("^(.*?/customers/[^/]+/[^/]+/)").find(p)?.let { return it.groupValues[1] }

        // Otherwise key on everything up to "/service reports/".
        val i = p.indexOf("/service reports/")
        // The trailing slash is kept. For example, "/a/service reports/r.docx" gives "/a/".
        // Requiring i > 0 means a path that starts with the marker yields "" instead of "/".
        return if (i > 0) p.substring(0, i + 1) else ""
    }

    /**
     * Earlier SITE REPORTS from the customer folder of the previous reports, to offer as layout references — newest first.
     *
     * Skips this visit, work orders, files that aren't filed reports, and any report for the open job.
     */
    fun layoutReports(v: Visit, history: List<Visit>, customer: List<VisitSummary>): List<VisitSummary> {
        if (v.id.startsWith("imp-") || customer.isEmpty()) return emptyList()
        val anchors = previousReports(v, history).map { customerFolder(it.dropboxSourcePath) }
        // The folder comes from the first previous report that has one, which is VisitFactory's
        // pick when that resolves. With no folder there is nothing to scope the search, so the
        // result is empty.
        val vendor = anchors.firstOrNull { it.isNotBlank() } ?: return emptyList()
        val job = v.jobNumber.trim()
        val qualifying = customer.filter { s ->
            s.id != v.id &&
                s.isDoc &&
                // never another visit's WORK ORDER
                !s.workOrder &&
                s.dropboxSourcePath.lowercase().startsWith(vendor) &&
                filedReport(s.dropboxSourcePath) &&
                // never a report for the open job, by file name or by job number
                (job.isBlank() ||
                    (PreviousReport.jobOf(fileName(s.dropboxSourcePath)) != job &&
                        !s.jobNumber.trim().equals(job, ignoreCase = true)))
        }
        // Measured against THIS customer's own newest report date.
        val cutoffDay = qualifying.mapNotNull { layoutDay(it) }.maxOrNull()
        // cutoffDay is null when no qualifying report has a resolvable day, and it is passed
        // through as-is.
        return qualifying
            .filter { layoutInLine(cutoffDay, it) }
            .sortedWith(
                compareByDescending<VisitSummary> { layoutDay(it) }
                    .thenByDescending { it.jobNumber }
                    .thenByDescending { it.id }
            )
    }

    /**
     * What to fetch: up to three previous reports + the open work order plus the best 2 SITE REPORTS as layout references.
     */
    fun wanted(v: Visit, history: List<Visit>, customer: List<VisitSummary> = emptyList()): List<String> =
        (previousReports(v, history).take(3).map { it.id } +
            listOfNotNull(WorkOrderTime.orderOf(v, history)?.id) +
            layoutReports(v, history, customer).take(2).map { it.id }).distinct()


    // Label only: the filed name without its random token, plus the report month when known.
    private fun shortName(name: String, date: String): String {
        val month = PreviousReport.month(date)

        // Keep the human reference AND the job number, drop only the random token:
        // "NAME - 25607-ABC123.docx" → "NAME - 25607".
        val base =
            name.removeSuffix(".docx").replace(Regex("(\\s-\\s*\\d{4,6})-[A-Za-z0-9]+(?:\\s+rev\\s*\\d+)?$", RegexOption.IGNORE_CASE), "$1").trim()

        // Without a known month, the label is just the shortened name.
        return if (month.isBlank()) base else "$base ($month)"
    }

    /**
     * Any exception thrown while reading counts as unusable, the same as a null result.
     */
    fun usable(docx: ByteArray): Boolean = runCatching { Office.read(docx) }.getOrNull() != null

    /** The amber finding carrying the setup note — null for customer layouts or a blank note. */
    fun finding(o: Outcome?): ReportCheck.Finding? = o
        ?.takeIf { it.source != Source.CUSTOMER }
        ?.note?.takeIf { it.isNotBlank() }
        ?.let { ReportCheck.Finding("setup", ReportCheck.Severity.AMBER, it) }

    /** A neutral note for a library (customer) layout. */
    fun info(o: Outcome?): String? = o?.takeIf { it.source == Source.CUSTOMER }?.note?.takeIf { it.isNotBlank() }

    fun outcome(sources: Sources?): Outcome {
        // A null set of sources is treated as Sources.NONE, which ends in the TEMPLATE outcome.
        val src = sources ?: Sources.NONE
        // Unless the call is customer-wide, a usable work order decides the setup.
        if (!src.customerWide && src.workOrder != null && usable(src.workOrder))
            return Outcome(Source.WORK_ORDER, src.workOrderName, workOrder = src.workOrderName)
        // A usable customer layout gives the layout; the values come from the unit's own
        // last report, else the work order, else the visit alone.
        if (src.layout != null && usable(src.layout)) {
            val work = when {
                src.previous != null && usable(src.previous) -> shortName(src.previousName, src.previousDate)
                src.workOrder != null && usable(src.workOrder) ->
                    "the visit and its work order (${src.workOrderName.removeSuffix(".docx").ifBlank { "work order" }})" +
                        "; no earlier report of this unit" + if (src.missing) " on this device" else ""
                else -> "the visit only; no earlier report or work order of this unit" + if (src.missing) " on this device" else ""
            }
            return Outcome(Source.CUSTOMER, src.layoutName,
                "Layout from ${shortName(src.layoutName, src.layoutDate)}; values from $work.", work)
        }
        // Reached when there is no usable layout, and either the call is customer-wide or the work
        // order was unusable.
        if (src.previous != null && usable(src.previous))
            return Outcome(Source.PREVIOUS, src.previousName,
                if (src.missing && !src.customerWide)
                    "The work order was not on this device, so the report takes the last report's setup; generate again with signal to use it" else "")
        if (src.workOrder != null && usable(src.workOrder)) {
            val wo = src.workOrderName.ifBlank { "work order" }
            return Outcome(Source.WORK_ORDER, src.workOrderName,
                "No earlier report of this unit in the Customers folder, so the report takes " +
                    "the work order's setup ($wo)" +
                    if (src.missing) "; the last report was not on this device, generate again with signal to use it" else "")
        }
        // The message tells apart sources missing from the device, sources never on file, and
        // headers that exist but could not be read.
        return Outcome(Source.TEMPLATE, "",
            if (src.missing) "The last report and the work order were not on this device, so the report uses the app template's setup; generate again with signal to use them"
            else if (src.previous == null && src.workOrder == null) "No earlier report or work order of this unit on file, so the report uses the app template's setup"
            else "The last report's and the work order's header could not be read, so the report uses the app template's setup")
    }

    /** When the visit has only a street address, fills the rest of the site address from the
     *  first readable header (work order, else last report), but only if one of that header's
     *  second address lines names the same place as the visit's address. Otherwise the visit
     *  is returned unchanged. */
    fun withAddress(visit: Visit, sources: Sources?): Visit {
        val site = visit.site
        // Runs only when the street line is the sole filled part: any filled second line, city,
        // state or zip keeps the visit as entered.
        if (site.address.isBlank() || listOf(site.address2, site.city, site.state, site.zip).any { it.isNotBlank() } || sources == null) return visit
        // A header that fails to read is skipped, not fatal, so an unreadable work order falls
        // through to the last report.
        val donor = listOfNotNull(sources.workOrder, sources.previous).firstNotNullOfOrNull {
            runCatching { Office.read(it) }.getOrNull() } ?: return visit
        val read = ReportImporter.address((donor.values["site.address"] ?: emptyList()).joinToString("\n"),
            (donor.values["site.address2"] ?: emptyList()).joinToString("\n"))
        // A header without a street or city gives nothing worth copying, so the visit stays as it
        // is.
        if (read.address.isBlank() || read.city.isBlank()) return visit
        val normalize = UnitIdentity::normalize
        // The fill-in is accepted only when one line of the header's second address block matches
        // the visit's street after UnitIdentity.normalize on both sides; otherwise a neighbouring
        // site's address could be copied.
        if (read.address2.split('\n').none { normalize(it) == normalize(site.address) }) return visit
        return visit.copy(site = site.copy(address = read.address, address2 = read.address2,
            city = read.city, state = read.state, zip = read.zip))
    }

    fun template(template: ByteArray, visit: Visit, sources: Sources?): Pair<ByteArray, Outcome> {
        val out = outcome(sources)
        if (sources == null) return template to out
        val base = when (out.source) {
            Source.CUSTOMER -> sources.layout?.let { runCatching { Office.read(it) }.getOrNull() }
            Source.PREVIOUS -> sources.previous?.let { runCatching { Office.read(it) }.getOrNull() }
            Source.WORK_ORDER -> sources.workOrder?.let { runCatching { Office.read(it) }.getOrNull() }
            // A missing or unreadable header for the chosen source falls back to the plain
            // template, still reporting the outcome that was chosen.
            Source.TEMPLATE -> null
        } ?: return template to out
        // When the work order is itself the base it is not read a second time; for other sources
        // it is read separately and may be null.
        val order = if (out.source == Source.WORK_ORDER) base
            else sources.workOrder?.let { runCatching { Office.read(it) }.getOrNull() }
        // A setup taken from the customer's layout also reads the unit's own last report.
        val customerWide = out.source == Source.CUSTOMER
        val own = if (customerWide) sources.previous?.let { runCatching { Office.read(it) }.getOrNull() } else null
        // Any failure while filling the template returns the template unchanged rather than
        // failing the whole report.
        val filled = runCatching { apply(template, visit, base, order,
            out.source == Source.PREVIOUS || customerWide, own, customerWide,
            out.source == Source.WORK_ORDER) }.getOrElse { template }
        return filled to out
    }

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
        var doc = pkg.text(DOCUMENT)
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
        val job = if (visit.isPdu) null else JobType.forReport(visit)
        if (job == JobType.PM && !CalloutNotes.layout(visit)) {
            val lines = base.scope
            val m = scopeParagraph.find(doc)
            // The office's scope must itself contain the anchor line; otherwise the cell is left
            // as the template has it.
            if (m != null && lines.any { it == CHECKLIST_LINE }) {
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
                        val rows = lines.joinToString("") { m.value.replace(CHECKLIST_LINE, Xml.escape(it)) }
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
        val styles = pkg.text(STYLES)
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
            pkg.put(STYLES, styles.replace("""</w:styles>""", defs.joinToString("") + """</w:styles>"""))
        }

        pkg.put(DOCUMENT, doc)
        return pkg.toBytes()
    }

    /**
     * A checklist line's identity: the normalised text with `&` read as "and" and
     * everything but letters and digits dropped.
     */
    private fun itemKey(s: String): String = Regex("[^a-z0-9]+").replace(norm(s).replace("&", "and"), "")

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
        val officeOrder = ArrayList<String>()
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
                    val labelText = textOf(cells[i].value)
                    // A non-blank label followed by a cell that doesn't continue a vertical merge
                    // forms a label/status pair; otherwise move on by one cell.
                    if (!continued(cells[i + 1].value) && labelText.isNotBlank()) {
                        // Every paired label is recorded in table order, matched or not, so the
                        // order comparison below sees the office table exactly as written.
                        officeOrder.add(labelText.trim())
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
        val left = items.filter { it.column == 1 }
        val right = items.filter { it.column == 2 }
        // Interleaving takes left[0], right[0], left[1], right[1] and so on, skipping whichever column
        // has run out, for example 3 left and 1 right items give left0, right0, left1, left2.
        val alreadyInAppOrder = officeOrder == (0 until maxOf(left.size, right.size)).flatMap { pair ->
            listOfNotNull(left.getOrNull(pair)?.text?.trim(), right.getOrNull(pair)?.text?.trim())
        }
        if (alreadyInAppOrder) return null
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

    /**
     * The (label, value-cell) pairs of a report header table, in printed order.
     * A cell whose text starts with a "{{" marker and that opens its row (or
     * follows another marker or a blank cell) takes its label from the cell in
     * the same column of the row above; any other cell labels the cell after it.
     */
    private fun pairs(header: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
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
        val contact = ContactNumbering()
        walk(header) { label, _, value, _ ->
            KeyMapping.match(label, TEMPLATE_KEYS)?.let { canonical ->
                val k = contact.key(label, canonical)
                val v = textOf(value).trim()
                if (KeyMapping.usable(canonical, v)) {
                    // A later value for the same key replaces the earlier one.
                    out[k] = listOf(v)
                }
            }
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
        var at = 0
        var above: Map<Int, Pair<String, String>> = emptyMap()
        rows.forEachIndexed { rowIndex, r ->
            sb.append(header, at, r.range.first)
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
        sb.append(header, at, header.length)
        return sb.toString()
    }

    /**
     * Data key a header cell labelled [label] is marked with: the template key,
     * else the template key of its alias, else a key derived from the label.
     */
    private fun markKey(label: String, contact: Int): String {
        key(label, TEMPLATE_KEYS, contact)?.let { return it }
        markAliases[label]?.let { key(it, TEMPLATE_KEYS, contact)?.let { k -> return k } }
        // no template key: keep only the label's lowercase letters and digits
        return "label:" + label.replace(Regex("[^a-z0-9]"), "")
    }

    /**
     * Numbers the Phone and Cell keys of one header walk: a "Contact N" label moves the Phone and
     * Cell labels after it to contact N, and a Phone or Cell whose key this walk already gave moves
     * on to the next contact. Other keys are returned as given.
     */
    private class ContactNumbering {
        private var contact = 1
        private val seen = HashSet<String>()

        /** The key for [label], given its [canonical] key with contact keys numbered 1. */
        fun key(label: String, canonical: String): String {
            if (label == "contact 1" || label == "contact 2") contact = label.last().digitToInt()
            val numbered = label == "phone" || label == "cell"
            var k = if (numbered) canonical.replace("contact1.", "contact$contact.") else canonical
            if (numbered && k in seen) {
                contact++
                k = canonical.replace("contact1.", "contact$contact.")
            }
            seen += k
            return k
        }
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
        val contact = ContactNumbering()
        walk(header) { label, _, value, _ ->
            KeyMapping.match(label, TEMPLATE_KEYS)?.let { out.putIfAbsent(contact.key(label, it), value) }
            value
        }
        ROW.find(header)?.let { row ->
            val cells = CELL.findAll(row.value).map { it.value }.toList()
            if (cells.size >= 4) {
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
        if (!isHeader(header) || !isHeader(previous)) return null
        val old = valueCells(previous)
        val contact = ContactNumbering()
        var out = walk(header) { label, _, value, _ ->
            val k = contact.key(label, markKey(label, 1))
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

    // Rewrite a cell keeping its first paragraph's formatting and seed each line as its
    // own paragraph. Raw lines are written unescaped, so {{...}} tokens pass through.
    private fun withLines(cell: String, lines: List<String>, raw: Boolean): String {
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
            val text = if (raw) line else Xml.escape(line)
            "<w:p>$pPr<w:r>$rPr<w:t xml:space=\"preserve\">$text</w:t></w:r></w:p>"
        }
        return "$open$body</w:tc>"
    }

    // Fill a header table's cells. A foreign header is walked with stray cells cleared;
    // otherwise the cells are filled in place. The Customer row then gets the report
    // name and visit date tokens.
    private fun fillHeader(
        header: String, keys: Map<String, String>, tokens: Map<String, String>,
        order: Office?, fromPrevious: Boolean, own: Office? = null,
        foreign: Boolean = false, fresh: Set<String> = emptySet()
    ): String {
        // One numbering shared by the cell callbacks, so a Phone or Cell follows its contact.
        val contact = ContactNumbering()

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

        // The key a header label fills, numbered by [ContactNumbering].
        fun cellKey(contact: ContactNumbering, keys: Map<String, String>, label: String): String? =
            (key(label, keys, 1) ?: markAliases[label]?.let { key(it, keys, 1) })?.let { contact.key(label, it) }

        // A fresh battery date is written as the value worked out for it, since the visit's own
        // token may print blank; any other key the visit has (or the exporter derives) gets its token.
        fun fromVisit(k: String, cell: String, fresh: Set<String>, tokens: Map<String, String>): String? = when {
            k in fresh && has(k) -> withLines(cell, tokens.getValue(k).split('\n'), raw = false)
            k in DERIVED || has(k) -> withLines(cell, tokenLines(k), raw = true)
            else -> null
        }

        // A value cell of the office's own header (a previous report or the work order). The
        // visit's value wins; when the visit has none, a previous report's layout takes the work
        // order's value, and a value the visit owns is cleared rather than carried from the
        // earlier visit. Otherwise the office's printed value stays.
        fun fillOwnCell(
            contact: ContactNumbering, keys: Map<String, String>, order: Office?, fromPrevious: Boolean,
            fresh: Set<String>, tokens: Map<String, String>, label: String, labelCell: String, cell: String, row: Int,
        ): String? {
            val k = cellKey(contact, keys, label) ?: return null
            fromVisit(k, cell, fresh, tokens)?.let { return it }
            if (!fromPrevious) return null
            lines(order, k)?.let { return withLines(cell, it, raw = false) }
            return if (visitOwn(k)) blank(cell) else null
        }

        // A value cell of another site's header (the customer-wide layout): nothing printed there
        // belongs to this unit. The visit's value wins, then the work order's, then (for unit
        // values only) the unit's own last report; anything else is cleared.
        fun fillForeignCell(
            contact: ContactNumbering, keys: Map<String, String>, fresh: Set<String>, order: Office?, own: Office?,
            blank: (String) -> String?, tokens: Map<String, String>, label: String, labelCell: String, cell: String, row: Int,
        ): String? {
            val k = cellKey(contact, keys, label) ?: return blank(cell)
            fromVisit(k, cell, fresh, tokens)?.let { return it }
            val carried = lines(order, k) ?: if (visitOwn(k)) null else lines(own, k)
            return carried?.let { withLines(cell, it, raw = false) } ?: blank(cell)
        }

        val filled = if (foreign) {
            walk(header, blank) { label, labelCell, cell, row ->
                fillForeignCell(contact, keys, fresh, order, own, blank, tokens, label, labelCell, cell, row)
            }
        } else {
            walk(header, change = { label, labelCell, cell, row ->
                fillOwnCell(contact, keys, order, fromPrevious, fresh, tokens, label, labelCell, cell, row)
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

    class Office(
        val header: String,
        val labels: Set<String>,
        val rows: Int,
        val styles: String,
        val scope: List<String>,
        /** True when the Service Checklist comes before the first readings table. */
        val checklistFirst: Boolean?,
        /** Header values per field key. */
        val values: Map<String, List<String>>,
        /** The Service Checklist table. */
        val checklist: String? = null,
    ) {
        companion object {
            fun read(docx: ByteArray): Office? {
                val pkg = OpcPackage.read(docx)
                // Returns null rather than failing when the package has no main document part.
                if (!pkg.has(DOCUMENT)) return null
                val doc = pkg.text(DOCUMENT)

                val tables = topTables(doc)
                if (tables.isEmpty()) return null
                // The header table opens with a "customer" cell and carries at
                // least six known labels.
                val top = doc.substring(tables[0].first, tables[0].last + 1)
                val head = cellTexts(top).map { norm(it) }
                // Both checks run on normalized cell texts; a document that fails either is not
                // treated as this office's report.
                if (head.firstOrNull() != "customer" || head.count { it in KNOWN } < 6) return null
                val header = movable(top) ?: return null
                val tableTexts = tables.map { doc.substring(it.first, it.last + 1) }
                val scopeTable = tableTexts.indexOfFirst { textOf(it).contains("Scope of Work", true) }
                val scope = if (scopeTable < 0) emptyList() else scopeLines(tableTexts[scopeTable])
                val checklist = tableTexts.indexOfFirst { textOf(it).contains("Service Checklist", true) }
                // Readings tables start after the scope table, or after index 0 when there is
                // none; the header table (0) and the checklist are skipped.
                val firstReadings = (scopeTable.coerceAtLeast(0) + 1 until tableTexts.size)
                    .firstOrNull { it != checklist && it != 0 }
                // Null when either table is absent; otherwise true if the checklist table's index
                // comes before the first readings table.
                val checklistFirst = if (checklist >= 0 && firstReadings != null) checklist < firstReadings else null
                val styles = if (pkg.has(STYLES)) pkg.text(STYLES) else ""

                return Office(
                    header, head.filter { it.isNotBlank() }.toSet(), rowCount(header),
                    styles, scope, checklistFirst, headerValues(header),
                    tableTexts.getOrNull(checklist)?.takeIf { checklist > 0 }?.let(::movable),
                )
            }

            /**
             * The scope-of-work lines, from the first non-blank cell that follows
             * the "Scope of Work" header cell: one line per paragraph, with its
             * whitespace collapsed to single spaces, blank lines dropped.
             */
            private fun scopeLines(table: String): List<String> {
                val cells = Regex("<w:tc>.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
                    .findAll(table).map { it.value }.toList()
                val header = cells.indexOfFirst { textOf(it).trim().equals("Scope of Work", true) }
                if (header < 0) return emptyList()
                // Cells after the header are scanned for the first one holding a non-blank
                // paragraph, skipping empty spacer cells.
                val cell = cells.drop(header + 1)
                    .firstOrNull { paragraphs(it).any { p -> textOf(p).isNotBlank() } } ?: return emptyList()
                // For example, a paragraph reading "  Replace   battery " becomes "Replace
                // battery".
                return paragraphs(cell).map { textOf(it).replace(Regex("\\s+"), " ").trim() }
                    .filter { it.isNotBlank() }
            }
        }
    }

    data class Outcome(
        val source: Source,
        val name: String = "",
        val note: String = "",
        val values: String = "",
        /** File name of the work order the setup was taken from; blank otherwise. */
        val workOrder: String = "",
    )

    /**
     * On-device fallbacks to fill a visit's report from, read without a network. A document that
     * is not on device is null.
     */
    class Sources(
        val previous: ByteArray? = null,
        val previousName: String = "",
        val workOrder: ByteArray? = null,
        /** File name of the work order visit's report, if any. */
        val workOrderName: String = "",
        /** True when a previous report or the work order exists but its document is not on this device. */
        val missing: Boolean = false,
        /** Another visit's usable report, to use as the layout. */
        val layout: ByteArray? = null,
        val layoutName: String = "",
        /** startedAt of the layout visit. */
        val layoutDate: String = "",
        val previousDate: String = "",
        /** True when any previous report's path is a customer-wide layout. */
        val customerWide: Boolean = false,
    ) {
        companion object {
            val NONE = Sources()

            /**
             * Gather the on-device fallbacks with no network. [dir] is the visit folder. [customer]
             * is this customer's other visits for the layout lookup. Reads non-empty source.docx
             * files from the folders beside [dir].
             */
            fun near(dir: File, v: Visit, history: List<Visit>, customer: List<VisitSummary> = emptyList()): Sources {
                // Without a parent folder there are no sibling visit folders to read from, so
                // every fallback is absent.
                val root = runCatching { dir.absoluteFile.parentFile }.getOrNull() ?: return NONE
                // A missing, empty or unreadable source.docx gives null rather than failing the
                // gather.
                fun bytes(id: String): ByteArray? = runCatching {
                    File(File(root, id), "source.docx").takeIf { it.isFile && it.length() > 0 }?.readBytes()
                }.getOrNull()

                val prevs = previousReports(v, history)
                // Takes the first previous report, in the order previousReports returns them,
                // whose document is on device and passes usable.
                val prev = prevs.firstNotNullOfOrNull { c -> bytes(c.id)?.takeIf { usable(it) }?.let { c to it } }
                val order = WorkOrderTime.orderOf(v, history)
                val wo = order?.let { bytes(it.id) }
                // Known previous reports or a work order whose documents are not on this device.
                val missing = (prev == null && prevs.isNotEmpty()) || (order != null && wo == null)
                val byu = prevs.any { customerWideLayout(it.dropboxSourcePath) }
                // A customer-wide previous report turns off the work order fallback, even when its
                // document is usable.
                val fromOrder = !byu && wo != null && usable(wo)
                // Look for another visit's layout only when the work order is not used and there is no
                // previous report or the previous reports are customer-wide.
                val wide = !fromOrder && (prev == null || byu)
                val lay = if (wide) {
                    layoutReports(v, history, customer)
                        .firstNotNullOfOrNull { c -> bytes(c.id)?.takeIf { usable(it) }?.let { c to it } }
                        ?.takeIf { (s, _) -> s.id != prev?.first?.id }
                } else null
                // Names and dates are empty strings rather than null when their source is absent.
                return Sources(
                    previous = prev?.second, previousName = prev?.first?.dropboxSourcePath?.let(::fileName).orEmpty(),
                    workOrder = wo, workOrderName = order?.dropboxSourcePath?.let(::fileName).orEmpty(),
                    missing = missing,
                    layout = lay?.second, layoutName = lay?.first?.dropboxSourcePath?.let(::fileName).orEmpty(),
                    layoutDate = lay?.first?.startedAt.orEmpty(),
                    previousDate = prev?.first?.startedAt.orEmpty(),
                    customerWide = byu,
                )
            }
        }
    }
}
