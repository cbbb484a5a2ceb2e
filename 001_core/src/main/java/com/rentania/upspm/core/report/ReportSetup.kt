package com.rentania.upspm.core.report

import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.LayoutStamp
import java.time.Instant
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
}
