package com.rentania.upspm.core.visit

/**
 * Who owns each notes field: the technician, who typed it, or the app, which drafted it.
 *
 * [Visit.notesTyped] holds the fields typed by hand; [Visit.notesWritten] the text the app last
 * wrote into each field, so a later edit can be told from the draft.
 */
object NotesOwner {

    /** The six service-notes sections of a PM report. */
    val SECTIONS: Set<String> = linkedSetOf("inspection", "measurements", "batteries", "checklist", "outlook", "events")

    /** Every drafted field: the sections, then the recommendations and the action required. */
    val FIELDS: List<String> = SECTIONS.toList() + listOf("recommendations", "actionRequired")

    /**
     * Repair section labels are merged in so labels() can name repair keys as well; a key found in
     * neither list is shown as itself.
     */
    private val LABELS = mapOf(
        "inspection" to "Inspection",
        "measurements" to "Measurements and adjustments",
        "batteries" to "Batteries",
        "checklist" to "Checklist",
        "outlook" to "Battery outlook",
        "events" to "Event log",
        "recommendations" to "Customer recommendations",
        "actionRequired" to "Action required",
    ) + RepairNotes.SECTIONS.toMap()

    /** The field's text on the visit; "" for an unknown key. */
    fun text(v: Visit, key: String): String {
        val n = v.serviceNotes
        return when (key) {
            "inspection" -> n.inspection
            "measurements" -> n.measurements
            "batteries" -> n.batteries
            "checklist" -> n.checklist
            "outlook" -> n.outlook
            "events" -> n.events
            "recommendations" -> v.customerRecommendations
            "actionRequired" -> v.actionRequired
            else -> RepairNotes.text(n, key)
        }
    }

    /** The visit with one field set, ownership untouched; an unknown key changes nothing. */
    fun with(v: Visit, path: String, value: String): Visit {
        val n = v.serviceNotes
        return when (path) {
            "inspection" -> v.copy(serviceNotes = n.copy(inspection = value))
            "measurements" -> v.copy(serviceNotes = n.copy(measurements = value))
            "batteries" -> v.copy(serviceNotes = n.copy(batteries = value))
            "checklist" -> v.copy(serviceNotes = n.copy(checklist = value))
            "outlook" -> v.copy(serviceNotes = n.copy(outlook = value))
            "events" -> v.copy(serviceNotes = n.copy(events = value))
            "recommendations" -> v.copy(customerRecommendations = value)
            "actionRequired" -> v.copy(actionRequired = value)
            else -> if (RepairNotes.SECTIONS.any { it.first == path })
                v.copy(serviceNotes = RepairNotes.with(n, path, value)) else v
        }
    }

    /** The visit with the app's [text] written into [key]: recorded as written, no longer typed. */
    fun written(v: Visit, key: String, text: String): Visit =
        with(v, key, text).copy(notesTyped = v.notesTyped - key, notesWritten = v.notesWritten + (key to text))

    /**
     * Marks the fields an edit changed as typed. A field edited back to exactly what the app
     * last wrote there is the app's again.
     */
    fun edited(before: Visit, after: Visit): Visit {
        var typed = after.notesTyped
        // Repair sections are walked as well as FIELDS, so typing into a repair section marks it
        // typed too.
        for (key in FIELDS + RepairNotes.SECTIONS.map { it.first }) {
            val now = text(after, key)
            if (now == text(before, key)) continue
            // Text edited back to exactly what the app last wrote hands the field back to the app;
            // any other change marks it typed.
            typed = if (after.notesWritten[key] == now) typed - key else typed + key
        }
        // The same instance comes back when ownership did not change.
        return if (typed == after.notesTyped) after else after.copy(notesTyped = typed)
    }

    /**
     * The fields the technician typed: those marked typed, and those holding text that is
     * neither what the app wrote, nor the current [draft], nor a placeholder, nor the same text
     * one of the [sources] (earlier visits it may have been carried from) holds.
     */
    fun typed(v: Visit, sources: List<Visit>, draft: Map<String, String>): Set<String> =
        FIELDS.filter { key ->
            val t = text(v, key).trim()
            // Order matters. Blank text is never typed, even when marked. A typed mark beats every
            // later test, so typed text that happens to equal the draft or a source stays typed.
            when {
                t.isBlank() -> false
                key in v.notesTyped -> true
                v.notesWritten[key]?.trim() == t -> false
                draft[key]?.trim() == t -> false
                Narrative.saysNothing(t) -> false
                sources.any { text(it, key).trim() == t } -> false
                else -> true
            }
        }.toSet()

    /**
     * Only the typed notes: every section that is not the technician's (drafted, or carried from
     * the [sources]) is cleared, for jobs whose notes come from typing alone.
     */
    fun typedOnly(v: Visit, sources: List<Visit>): Visit {
        // No draft is passed, so text matching a draft counts as typed here unless it matches a
        // written text, a placeholder or a source.
        val mine = typed(v, sources, emptyMap())
        // Only the six sections are cleared. Recommendations and action required stay even when
        // not typed.
        val clear = SECTIONS.filter { it !in mine && text(v, it).isNotBlank() }
        if (clear.isEmpty()) return v
        val out = clear.fold(v) { acc, key -> with(acc, key, "") }
        // Written records go for the cleared sections. These were never in notesTyped, since a
        // marked field with text counts as typed.
        return out.copy(notesWritten = v.notesWritten - clear.toSet())
    }

    /**
     * The PM sections typed by hand that hold text, apart from the batteries: notes a repair or a
     * battery job does not print, so the Notes tab points at them.
     */
    fun typedElsewhere(v: Visit): Collection<String> =
        SECTIONS.filter { it != "batteries" && it in v.notesTyped && text(v, it).isNotBlank() }

    /** The fields' labels in a sentence: "Inspection, Checklist and Event log". */
    fun labels(keys: Collection<String>): String {
        val order = FIELDS + RepairNotes.SECTIONS.map { it.first }
        // Unknown keys sort last. sortedBy is stable, so they keep their given order.
        val named = keys.sortedBy { order.indexOf(it).let { i -> if (i < 0) Int.MAX_VALUE else i } }
            .map { LABELS[it] ?: it }
        return when (named.size) {
            0 -> ""
            1 -> named[0]
            else -> named.dropLast(1).joinToString(", ") + " and " + named.last()
        }
    }
}
