package com.rentania.upspm.core.visit

/**
 * Puts the AI-tidied repair sections ([RepairNotes]) onto the visit. A section the technician
 * has typed again since the request went out keeps the new typing.
 */
object RepairTidy {

    /**
     * The visit [out] with each tidied section of [values] written in, where the section still
     * holds what was sent with [v] and the tidied text differs. A call-out tidies its work notes
     * only. Returns the visit and the earlier text of every section that changed.
     */
    fun apply(out: Visit, v: Visit, values: Map<String, String>): Pair<Visit, Map<String, String>> {
        // A call-out sends only CalloutNotes.KEY, so any repair sections in values are ignored.
        val keys = if (CalloutNotes.layout(v)) listOf(CalloutNotes.KEY) else RepairNotes.SECTIONS.map { it.first }
        var notes = out.serviceNotes
        val before = linkedMapOf<String, String>()
        for (key in keys) {
            // A missing or blank tidied value is skipped, so a tidy never empties a section.
            val tidied = values[key]?.trim().orEmpty()
            if (tidied.isBlank()) continue
            val now = RepairNotes.text(notes, key)
            // Typed again since the request: the technician's new text stands.
            if (now.trim() != RepairNotes.text(v.serviceNotes, key).trim()) continue
            if (now.trim() == tidied) continue
            // The untrimmed earlier text is kept so the change can be shown or undone.
            before[key] = now
            notes = RepairNotes.with(notes, key, tidied)
        }
        // When nothing changed, [out] comes back as it was.
        return (if (before.isEmpty()) out else out.copy(serviceNotes = notes)) to before
    }

    /** The line the screen shows after a tidy: what changed, and why anything was kept. */
    fun line(keys: Set<String>, note: String, callout: Boolean): String {
        val what = if (callout) "service notes" else "repair notes"
        // Trailing periods are dropped so the message does not end in "..".
        val why = note.trim().trimEnd('.').takeIf { it.isNotBlank() }
        if (keys.isEmpty()) {
            return if (why != null) "Your $what were kept as typed (AI tidy set aside: $why)."
            else "Your $what already read well; nothing was changed."
        }
        val labels = RepairNotes.SECTIONS.toMap()
        // In a call-out every key reads "Service notes".
        val named = keys.map { if (callout) "Service notes" else labels[it] ?: it }
        val list = if (named.size == 1) named[0] else named.dropLast(1).joinToString(", ") + " and " + named.last()
        return "Spelling and grammar tidied in $list." + (why?.let { " Kept as typed: $it." } ?: "")
    }
}
