package com.rentania.upspm.core.ai

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.legacy.DocxText
import com.rentania.upspm.core.visit.AiReview
import com.rentania.upspm.core.visit.AiReviewIssue
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.MessageDigest
import java.util.Locale

/**
 * The AI report review: one model call that reads the report file the
 * technician just made, together with today's tablet data and the previous report
 * for the same unit, and lists the things that do not add up.
 *
 * The model is not a setting: it is pinned in [MODEL] and stamped on every review,
 * so a result always says which model produced it.
 *
 * The output contract is JSON the tablet parses; a failed parse is a [BadReply].
 */
object ReportReview {
    /** The one pinned model. Stamped on every AiReview. */
    const val MODEL = "anthropic/claude-opus-5.5"

    /** Output token limit for the review call. */
    const val MAX_TOKENS = 8000

    /** Bound the prompt: the report and the previous report are cut to these lengths. */
    const val MAX_REPORT_CHARS = 60_000
    const val MAX_PREVIOUS_CHARS = 30_000

    /**
     * Thrown only by parse, when the reply holds no JSON object or the object has no issues array.
     */
    class BadReply(message: String) : Exception(message)

    fun interface Chat {
        fun complete(model: String, prompt: String): String
    }

    /** The production [Chat]: one OpenRouter call at temperature 0 through
        the client's retry ladder. */
    fun chatOf(client: OpenRouter): Chat = Chat { model, prompt ->
        client.chat(
            model = model,
            messages = listOf(OpenRouter.Message("user", prompt)),
            maxTokens = MAX_TOKENS,
            temperature = 0.0,
        )
    }

    /**
     * The readable text of a docx: the body paragraphs, the tables, and the chart
     * workbooks, rendered as their sheet rows with the chart's caption.
     */
    fun reportText(docx: ByteArray): String {
        val doc = DocxText.read(docx)
        val out = StringBuilder()
        // Only the body paragraphs are listed first, so table and chart blocks always come after
        // all the paragraph text.
        for (p in doc.paragraphs.map { it.trim() }.filter { it.isNotBlank() }) out.append(p).append('\n')
        for ((i, table) in doc.tables.withIndex()) {
            out.append("\n[Table ").append(i + 1).append("]\n")
            for (row in table) {
                // Newlines are flattened inside each cell so that one table row stays on one line
                // for the model.
                val cells = row.map { it.replace('\n', ' ').trim() }
                if (cells.any { it.isNotBlank() }) out.append(cells.joinToString(" | ")).append('\n')
            }
        }
        for ((i, wb) in doc.chartWorkbooks.withIndex()) {
            // A chart whose workbook cannot be read is skipped, so one broken chart does not lose
            // the rest of the text.
            val rows = runCatching { DocxText.sheetRows(wb) }
                .getOrElse { emptyList() }
            if (rows.isEmpty()) continue
            out.append("\n[Chart ").append(i + 1)
            // Captions match charts by position, so a chart with no caption at that index is
            // labelled only by its number.
            val caption = doc.chartCaptions.getOrNull(i)?.takeIf { it.isNotBlank() }
            out.append(if (caption != null) ": $caption" else "").append("]\n")
            for (row in rows) {
                val values = row.values
                if (values.any { it.isNotBlank() }) out.append(values.joinToString(" | ")).append('\n')
            }
        }
        // The final trim removes the leading blank line left when the report has no paragraphs.
        return out.toString().trim()
    }

    /** SHA-256 of [text], hex-encoded. Stamped on the review as the hash of the
        report it read. */
    fun hash(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // Each byte is formatted separately as two lowercase hex digits, giving 64 characters for
        // SHA-256.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The tablet data the report should agree with, summarised for the model: unit,
     * site, batteries, the test actually done, the strings against the resolved
     * warning and replacement lines, findings, and the carried-over recommendation
     * fields. Plain text.
     */
    fun dataSummary(v: Visit, profile: AssessmentProfile = AssessmentProfile.DEFAULT): String {
        val b = StringBuilder()
        val u = v.unit
        b.appendLine("Visit ${v.id}, started ${v.startedAt}. Job type: ${JobType.of(v).label}. Job ${v.jobNumber}.")
        val unitName = listOf(u.make, u.series, u.model).filter { it.isNotBlank() }.joinToString(" ")
        b.appendLine("Unit: $unitName, serial ${u.serialNumber.ifBlank { "(none)" }}${u.kva?.let { ", $it kVA" } ?: ""}${u.locationInSite.takeIf { it.isNotBlank() }?.let { ", at $it" } ?: ""}.")
        val site = v.site
        b.appendLine("Site: ${listOf(site.customerName, site.address, site.address2.replace('\n', ' '), site.city, site.state).filter { it.isNotBlank() }.joinToString(", ")}.")
        val ba = u.battery
        b.appendLine("Batteries: ${listOf(ba.make, ba.model).filter { it.isNotBlank() }.joinToString(" ")}, ${ba.strings} string(s) of ${ba.jarsPerString}, ${ba.totalQuantity} total${ba.dateCode.takeIf { it.isNotBlank() }?.let { ", date code $it" } ?: ""}.")
        if (v.parameters.isNotEmpty()) {
            // Blank parameter values are left out. A key with no label in parameterLabels is shown
            // as the raw key.
            val params = v.parameters.filter { it.value.isNotBlank() }
                .entries.joinToString("; ") { "${v.parameterLabels[it.key] ?: it.key}=${it.value}" }
            b.appendLine("Parameters: $params")
        }
        if (v.estimatedRuntime.isNotBlank()) {
            // The runtime is trimmed before it is passed on, so stray spaces never reach
            // RuntimeEstimator.tilde.
            b.appendLine("Estimated runtime: ${RuntimeEstimator.tilde(v.estimatedRuntime.trim())}")
        }
        // Carried-over string readings are not today's data; say so when every
        // string was carried and no test was chosen by hand.
        val stringsCarried = VisitFactory.carriedStrings(v, null)
        // With no string tests this is false, so an empty visit is never described as carried
        // over.
        val allStringsCarried = v.stringTests.isNotEmpty() && v.stringTests.all { it.label in stringsCarried }
        // A test chosen by hand still counts as today's work even when every string reading was
        // carried.
        if (allStringsCarried && (!v.batteryTest.isPresent || !v.batteryTest.chosenByHand)) {
            b.appendLine("No battery test was done on this visit: the strings below are the last report's readings, not today's.")
        }
        for (test in v.stringTests) {
            val warning = test.referenceImpedanceMilliOhm * profile.warningFactor
            val replacement = test.referenceImpedanceMilliOhm * profile.replaceFactor
            // Bands are inclusive at each line. With reference 4 mOhm, warning factor 1.3 and
            // replace factor 1.5, the lines are 5.2 and 6, so 6.0 is red, 5.2 is amber and 5.1 is
            // neither.
            val reds = test.jars.filter { it.impedanceMilliOhm >= replacement }.map { it.jar }
            val ambers = test.jars.filter { it.impedanceMilliOhm >= warning && it.impedanceMilliOhm < replacement }.map { it.jar }
            b.appendLine(
                "String ${test.label}: reference ${fmt(test.referenceImpedanceMilliOhm)} mOhm, " +
                    "warning line ${fmt(warning)}, replacement line ${fmt(replacement)}; " +
                    "${test.jars.size} batteries; at or over the replacement line: ${reds.joinToString().ifBlank { "none" }}; " +
                    "between the lines: ${ambers.joinToString().ifBlank { "none" }}.",
            )
            b.appendLine(
                "  readings (battery: mOhm, V): " +
                    test.jars.joinToString("; ") { "${it.jar}: ${fmt(it.impedanceMilliOhm)}, ${fmt(it.voltage)}" },
            )
        }
        // This is the exact complement of the notice above, so the model sees either the
        // carried-over notice or the test line, never both.
        if (v.batteryTest.isPresent && (v.batteryTest.chosenByHand || !allStringsCarried)) {
            val t = v.batteryTest
            b.appendLine(
                "Battery test: ${t.method}${t.durationMinutes?.let { ", $it min" } ?: ""}" +
                    "${t.loadPercent?.let { ", $it% load" } ?: ""}" +
                    "${t.startVolts?.let { ", $it V to ${t.endVolts ?: "?"} V" } ?: ""}" +
                    "${t.result.takeIf { it.isNotBlank() }?.let { ", $it" } ?: ""}" +
                    "${t.notes.takeIf { it.isNotBlank() }?.let { ". $it" } ?: ""}",
            )
        }
        // Sections the technician marked with an issue, passed on so the model
        // expects the report to mention them.
        for ((section, note) in v.sectionIssues) {
            // A section whose note is blank is not passed to the model.
            if (note.isNotBlank()) b.appendLine("Technician marked in $section: $note")
        }
        for (f in v.findings) {
            b.appendLine("Finding (${f.priority.name.lowercase()}, ${f.status}): ${f.title}${f.detail.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}")
        }
        if (v.previousActionRequired.isNotBlank()) b.appendLine("Action required on the previous report: ${v.previousActionRequired}")
        if (v.notTested.isNotBlank()) b.appendLine("Not tested this visit: ${v.notTested}")
        if (v.decibelLevel.isNotBlank()) b.appendLine("Decibel level: ${v.decibelLevel}")
        return b.toString().trim()
    }

    /**
     * Whole numbers lose their decimal point: 12.0 gives "12" and 12.50 gives "12.5". Locale.US
     * keeps the point a dot on any device. Very large values overflow toLong, and NaN takes the
     * second branch.
     */
    private fun fmt(d: Double): String =
        if (d == kotlin.math.floor(d)) d.toLong().toString()
        else String.format(Locale.US, "%.2f", d).trimEnd('0').trimEnd('.')

    fun prompt(reportText: String, dataSummary: String, previousReportText: String?): String = """
You check a finished UPS service report before it goes to the customer. Compare the report with today's data from the tablet and with the previous report for the same unit, and list only what does not add up.

Check facts, not style. Do not comment on wording, tone, grammar, formatting, length or layout. Look for:
- the notes contradicting the readings or the charts (for example the notes say the batteries are fine while batteries are at or over the replacement line);
- a recommendation or action carried from the previous report that today's work or today's data contradicts, or one that was dropped without today's data showing it was done;
- a number, count, date or battery position in the text that differs from the tables, the charts or today's data;
- a unit, serial number, model or site that differs between the report and today's data, or within the report.

Severity: "red" when the report is wrong or contradicts the data; "amber" when it is worth a second look but may be right.
"quote" is the exact words from the report, copied character for character, short (one sentence or one table cell). "problem" says in one or two plain sentences what does not add up, with the numbers from both sides.
Report nothing you cannot tie to a quote. When everything adds up, return an empty list.

Reply with JSON only, no other text: {"issues":[{"severity":"red","quote":"...","problem":"..."}]}

TODAY'S DATA (from the tablet):
$dataSummary

THE REPORT (text of the generated Word file):
${reportText.take(MAX_REPORT_CHARS)}

THE PREVIOUS REPORT:
${previousReportText?.takeIf { it.isNotBlank() }?.take(MAX_PREVIOUS_CHARS) ?: "(none on this tablet)"}
""".trim()

    /** Parse the model's reply. Tolerant of a fenced block or surrounding prose. */
    fun parse(raw: String): List<AiReviewIssue> {
        val text = OpenRouter.unfence(raw)
        val start = text.indexOf('{')
        if (start < 0) throw BadReply("the reply was not JSON")
        // Taking the last closing brace, not the first, keeps nested issue objects inside the
        // candidate. Prose after the JSON that has its own braces makes the parse fail, which
        // becomes BadReply.
        val end = text.lastIndexOf('}')
        val candidate = if (end >= 0) text.substring(start, end + 1) else text.substring(start)
        // Valid JSON that is not an object, such as a bare array, is rejected the same way as
        // broken JSON.
        val root = runCatching { json.parseToJsonElement(candidate) }.getOrNull() as? JsonObject
            ?: throw BadReply("the reply was not JSON")
        val issues = root["issues"] as? JsonArray ?: throw BadReply("the reply had no issues list")
        // Entries that are not objects or have a blank problem are dropped, not rejected, so one
        // bad item does not cost the whole review. An empty issues list is a valid reply meaning
        // nothing was found.
        return issues.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val problem = o.field("problem")
            if (problem.isBlank()) return@mapNotNull null
            val severity = o.field("severity").lowercase()
            AiReviewIssue(
                severity = when (severity) { "red" -> "red"; else -> "amber" },
                quote = o.field("quote"),
                problem = problem,
            )
        }
    }

    /** Run the review: build the prompt, call the pinned [model], parse. [at] is
        the reviewed-at time the caller supplies. */
    fun review(
        chat: Chat,
        reportText: String,
        dataSummary: String,
        previousReportText: String?,
        at: String,
        model: String = MODEL,
    ): AiReview {
        // The hash is taken from the full reportText, while the prompt only sends its first
        // MAX_REPORT_CHARS characters. Two reports that differ only past the cut still get
        // different hashes.
        val raw = chat.complete(model, prompt(reportText, dataSummary, previousReportText))
        return AiReview(
            model = model,
            at = at,
            reportHash = hash(reportText),
            issues = parse(raw),
        )
    }

    /** The prompt's character count for [reportText] + [dataSummary] +
        [previousReportText]. The prompt is built and measured; nothing is sent. */
    fun promptChars(reportText: String, dataSummary: String, previousReportText: String?): Int =
        prompt(reportText, dataSummary, previousReportText).length

    /**
     * The previous report's readable text: the saved .docx when one exists and
     * yields text, otherwise a summary built from the visit's own service notes
     * and recommendation fields.
     */
    fun previousText(prev: Visit, docx: ByteArray?): String {
        if (docx != null) {
            // A docx that throws or gives only blank text falls through to the record summary
            // instead of failing the review.
            runCatching { reportText(docx) }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        val n = prev.serviceNotes
        // take(10) keeps just the first ten characters of startedAt, the date part when it is an
        // ISO timestamp.
        return listOf(
            "Report of ${prev.startedAt.take(10)} (from the record; the Word file is not on this phone)",
            "Inspection: ${n.inspection}",
            "Measurements and adjustments: ${n.measurements}",
            "Batteries: ${n.batteries}",
            "Battery outlook: ${n.outlook}",
            "Checklist: ${n.checklist}",
            "Event log: ${n.events}",
            "Customer recommendations: ${prev.customerRecommendations}",
            "Action required: ${prev.actionRequired}",
        ).filterNot { it.endsWith(": ") }.joinToString("\n")
    }

    /**
     * A JSON null reads as "", but the string "null" is kept. Numbers and booleans come through as
     * their text, so a numeric severity falls to amber and a numeric problem is kept.
     */
    private fun JsonObject.field(k: String): String =
        (this[k] as? JsonPrimitive)
            ?.takeIf { it.isString || it.content != "null" }?.content?.trim() ?: ""

    private val json = Json { ignoreUnknownKeys = true }
}
