package com.rentania.upspm.core.ai

import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesAi
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.math.BigDecimal

/**
 * Rewords the data-built [Narrative.Draft] of a PM visit into finished service notes through the
 * language model, and checks the reply before it is offered: a reply that brings in a figure the
 * visit data does not hold is set aside and the draft stands. Repairs and call-outs go to
 * [RepairPolisher], which tidies the technician's own words instead.
 */
object NotesPolisher {

    /** The outcome of a polish: the notes to offer and how they came about. */
    data class Result(
        val notes: ServiceNotes,
        /** The model's wording was accepted (for repairs: at least one section). */
        val usedModel: Boolean,
        /** Why the model's reply was set aside, or null. */
        val rejectedReason: String?,
        val recommendations: String,
        val actionRequired: String,
        /** What the model says it did with the technician's notes for the AI. */
        val instructionsNote: String = "",
        /** The batteries-per-chart the notes for the AI ask for: a number, "ask", or "". */
        val chartSplit: String = "",
        /** The technician's words that asked for the chart change. */
        val chartAsk: String = "",
        /** The question to put to the technician when [chartSplit] is "ask". */
        val chartQuestion: String = "",
        /** Per-section problems with the reply, by section key. */
        val sectionProblems: Map<String, String> = emptyMap(),
    )

    const val MODEL = "anthropic/claude-opus-5.5"

    private val json = Json { ignoreUnknownKeys = true }

    /** The note sections, then the two Visit fields, in the order the prompt lists them. */
    private val SECTIONS = listOf("inspection", "measurements", "batteries", "checklist", "outlook", "events")
    private val KEYS = SECTIONS + listOf("recommendations", "actionRequired")

    private val LABELS = mapOf(
        "inspection" to "Inspection",
        "measurements" to "Measurements and adjustments",
        "batteries" to "Batteries",
        "checklist" to "UPS detail checklist",
        "outlook" to "Battery outlook",
        "events" to "Event log",
        "recommendations" to "Customer recommendations",
        "actionRequired" to "Action required",
    )

    /** A figure: digits with an optional decimal part. */
    private val FIGURE = Regex("\\d+(?:\\.\\d+)?")

    /** The draft as notes, for when no model is used or its reply is set aside. */
    fun fallback(d: Narrative.Draft): ServiceNotes = ServiceNotes(
        inspection = d.inspection,
        measurements = d.measurements,
        batteries = d.batteries,
        checklist = d.checklist,
        outlook = d.outlook,
        events = d.events,
        diagnosis = d.diagnosis,
    )

    /** The text without sentences that claim the battery charts were split; only the app says that. */
    fun withoutSplitClaims(s: String): String =
        s.trim().split(Regex("(?<=[.!?])\\s+|\\n+"))
            .filter { it.isNotBlank() && !ChartRequest.claimsSplit(it) }
            .joinToString(" ")

    /** The draft's text of one key. */
    private fun draftText(d: Narrative.Draft, key: String): String = when (key) {
        "inspection" -> d.inspection
        "measurements" -> d.measurements
        "batteries" -> d.batteries
        "checklist" -> d.checklist
        "outlook" -> d.outlook
        "events" -> d.events
        "recommendations" -> d.recommendations
        "actionRequired" -> d.actionRequired
        else -> ""
    }

    /** The draft's data result: what stands when the model is not used. */
    private fun data(d: Narrative.Draft, reason: String?, problems: Map<String, String> = emptyMap()) =
        Result(fallback(d), false, reason, d.recommendations, d.actionRequired, sectionProblems = problems)

    fun prompt(
        visit: Visit,
        draft: Narrative.Draft,
        lastVisitNotes: ServiceNotes?,
        company: String,
        previous: Visit?,
    ): String {
        val u = visit.unit
        val unit = listOf(u.make, u.series, u.model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "UPS" }
        val given = KEYS.joinToString(",\n") { "  \"$it\": ${JsonPrimitive(draftText(draft, it))}" }
        val facts = draft.facts.joinToString("\n") { "- $it" }.ifBlank { "- (none)" }
        val last = lastVisitNotes?.let { n ->
            listOf("inspection" to n.inspection, "measurements" to n.measurements, "batteries" to n.batteries,
                "checklist" to n.checklist, "events" to n.events)
                .filter { it.second.isNotBlank() }
                .joinToString("\n") { "${LABELS[it.first]}: ${it.second.trim()}" }
        }.orEmpty()
        val instructions = visit.aiInstructions.trim()
        return buildString {
            append("You write the service notes of a ${draft.jobType.label.lowercase()} report for $company, ")
            append("a critical power service company. The unit is a $unit.\n\n")
            append("Facts established on today's visit (the only source of numbers):\n$facts\n\n")
            append("The notes drafted from those facts (JSON; keys and their sections: ")
            append(KEYS.joinToString(", ") { "\"$it\" = ${LABELS[it]}" })
            append("):\n{\n$given\n}\n\n")
            if (last.isNotBlank()) {
                append("The last visit's notes, for tone only; never take a figure or a finding from them:\n$last\n\n")
            }
            if (instructions.isNotBlank()) {
                append("The technician's notes for the AI (follow them where the facts allow):\n\"\"\"\n$instructions\n\"\"\"\n\n")
                append(ChartRequest.rule(visit, previous)).append("\n\n")
            }
            append("Rewrite each drafted section as clear, plain report prose in the third person and the past tense where work is described.\n")
            append("Rules:\n")
            append("- Every number you write must appear in the facts or in the draft; never add a reading, date, count, percentage or level.\n")
            append("- Keep every battery position, reading and level the draft names; do not drop a finding or an action.\n")
            append("- A section the draft leaves empty stays empty.\n")
            append("- No \"we\", \"our\" or \"I\"; no marketing words; no dashes as punctuation.\n\n")
            append("Reply with JSON only: the keys ${KEYS.joinToString(", ") { "\"$it\"" }}, ")
            append("plus \"instructionsApplied\" (one or two sentences to the technician on how their notes for the AI were used, ")
            append("or empty), \"chartSplit\", \"chartAsk\" and \"chartQuestion\" (as described above, or null and empty).")
        }
    }

    /** The figures of a text, normalised so 4.80 and 4.8 compare equal. */
    private fun figures(s: String): Set<String> =
        FIGURE.findAll(s).map { runCatching { BigDecimal(it.value).stripTrailingZeros().toPlainString() }.getOrDefault(it.value) }.toSet()

    /** Every figure the visit data holds: the draft, its facts, the notes for the AI and the unit's own names. */
    private fun allowed(visit: Visit, draft: Narrative.Draft): Set<String> {
        val u = visit.unit
        val b = u.battery
        val texts = KEYS.map { draftText(draft, it) } + draft.facts + draft.diagnosis + listOf(
            visit.aiInstructions, visit.jobNumber, visit.startedAt, u.make, u.series, u.model, u.serialNumber,
            u.nickname, u.kva?.toString().orEmpty(), u.kw?.toString().orEmpty(), u.inputVoltage, u.outputVoltage,
            b.model, b.dateCode, b.installedOn, b.totalQuantity.toString(), visit.site.customerName,
        )
        return texts.flatMap { figures(it) }.toSet()
    }

    /** A string field of the reply; "" when missing, null or not a string. */
    private fun field(obj: JsonObject, key: String): String {
        val e = obj[key] ?: return ""
        if (e is JsonNull) return ""
        return runCatching { e.jsonPrimitive.content.trim() }.getOrDefault("")
    }

    /**
     * Checks a model reply against the draft. The reply is set aside whole when it is not JSON or
     * adds a figure the visit data does not hold; a section it leaves out keeps the draft's text,
     * and a section the draft left empty stays empty.
     */
    fun parseAndValidate(raw: String, visit: Visit, draft: Narrative.Draft): Result {
        val obj = runCatching { json.parseToJsonElement(OpenRouter.unfence(raw)).jsonObject }.getOrNull()
            ?: return data(draft, "the reply was not JSON")
        val ok = allowed(visit, draft)
        val out = linkedMapOf<String, String>()
        val problems = linkedMapOf<String, String>()
        val added = linkedMapOf<String, Set<String>>()
        for (key in KEYS) {
            val drafted = draftText(draft, key)
            val said = field(obj, key)
            when {
                drafted.isBlank() -> out[key] = drafted
                said.isBlank() -> {
                    out[key] = drafted
                    problems[key] = "the reply left it out"
                }
                else -> {
                    val extra = figures(said) - ok
                    if (extra.isNotEmpty()) {
                        added[key] = extra
                        problems[key] = "added ${extra.take(4).joinToString()}"
                    }
                    out[key] = said
                }
            }
        }
        if (added.isNotEmpty()) {
            val reason = "figures the visit data does not hold: " +
                added.entries.joinToString("; ") { (k, f) -> "${f.take(4).joinToString()} (${LABELS[k]})" }
            return data(draft, reason, problems)
        }
        val notes = fallback(draft).copy(
            inspection = out.getValue("inspection"),
            measurements = out.getValue("measurements"),
            batteries = out.getValue("batteries"),
            checklist = out.getValue("checklist"),
            outlook = out.getValue("outlook"),
            events = out.getValue("events"),
        )
        return Result(
            notes = notes,
            usedModel = true,
            rejectedReason = null,
            recommendations = out.getValue("recommendations"),
            actionRequired = out.getValue("actionRequired"),
            instructionsNote = field(obj, "instructionsApplied"),
            chartSplit = field(obj, "chartSplit"),
            chartAsk = field(obj, "chartAsk"),
            chartQuestion = field(obj, "chartQuestion"),
            sectionProblems = problems,
        )
    }

    /**
     * Polishes the draft through [openRouter]. Repairs and call-outs are tidied by
     * [RepairPolisher]; jobs whose notes come from typing alone are not sent. A failed request or
     * a rejected reply leaves the draft, with the reason.
     */
    fun polish(
        openRouter: OpenRouter,
        visit: Visit,
        draft: Narrative.Draft,
        lastVisitNotes: ServiceNotes?,
        model: String = MODEL,
        company: String = "Example Power Co",
        previous: Visit? = null,
    ): Result {
        if (draft.jobType.repair || draft.callout) return try {
            RepairPolisher.polish(openRouter, visit, draft, model, company)
        } catch (e: Exception) {
            RepairPolisher.result(visit, draft, emptyMap(), emptyMap())
                .copy(rejectedReason = "the AI could not be reached: ${NotesAi.shortError(e.message ?: e.toString())}")
        }
        if (draft.jobType.typedNotesOnly) return data(draft, null)
        if (KEYS.all { draftText(draft, it).isBlank() }) return data(draft, null)
        val raw = try {
            openRouter.chat(model, listOf(OpenRouter.Message("user", prompt(visit, draft, lastVisitNotes, company, previous))), 3000, 0.2)
        } catch (e: Exception) {
            return data(draft, "the AI could not be reached: ${NotesAi.shortError(e.message ?: e.toString())}")
        }
        return parseAndValidate(raw, visit, draft)
    }
}
