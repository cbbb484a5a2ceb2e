/*
 * Fills a visit's readings from AI suggestions and reports the result. unread picks display or
 * unsorted photos that still need reading. apply sends PDU visits to PduReads and all other visits
 * through applyReadings. That merges each "readings" suggestion into parameters only where carried
 * allows, lets batteryLog fill string tests, then trims or drops the suggestion. summary turns the
 * resulting counts into one sentence.
 */
package com.rentania.upspm.core.visit

/** Applies Generate Reads suggestions to a visit. */
object GenerateReads {

    /** Display or unsorted photos with a file that AI has not read yet and that have no pending
     *  readings suggestion. */
    fun unread(start: Visit, hasFile: (Photo) -> Boolean): List<Photo> =
        start.photos.filter { p ->
            p.kind in setOf(PhotoKind.DISPLAY, PhotoKind.UNSORTED) && p.aiReadAt.isBlank() &&
                start.suggestions.none { it.kind == "readings" && it.source == p.id } &&
                hasFile(p)
        }

    /**
     * filled counts values written into the visit; kept counts suggested values left pending
     * because the field already held a new value.
     */
    data class Filled(val visit: Visit, val filled: Int, val kept: Int, val lines: List<String>)

    /**
     * batteryLog is injectable and defaults to ReadingsApply.batteryLog bound to prev; non-PDU
     * visits first pass through ReadingsApply.withoutRemoved.
     */
    fun apply(v: Visit, prev: Visit?, now: () -> String, batteryLog: (Visit, Suggestion) -> Visit =
        { x, s -> ReadingsApply.batteryLog(x, s, prev) }): Filled =
        if (v.isPdu) {
            val out = PduReads.applyAll(v)
            // Count the PDU readings added by applying.
            val after = out.pdus.sumOf { it.readings.size }
            val before = v.pdus.sumOf { it.readings.size }
            // filled is the net change in reading count, so 3 readings before and 7 after gives 4;
            // this path never reports kept values or notes.
            Filled(out, after - before, 0, emptyList())
        } else applyReadings(ReadingsApply.withoutRemoved(v), prev, now, batteryLog)

    private fun applyReadings(
        v0: Visit, prev: Visit?, now: () -> String,
        batteryLog: (Visit, Suggestion) -> Visit,
    ): Filled {
        /** A read is applied where the field is still blank or still equals the previous visit's value. */
        fun carried(reading: String, already: String?): Boolean =
            reading.isBlank() || (already != null && reading == already)

        var v = v0; var filled = 0; var kept = 0; val notes = mutableListOf<String>()
        // Iterates a snapshot of the suggestions, so the replacements appended below are not
        // visited again in this loop.
        v.suggestions.filter { it.kind == "readings" }.forEach { s ->
            val apply = s.values.filter { (k, _) ->
                carried(v0.parameters[k].orEmpty(), prev?.parameters?.get(k))
            }
            // carried checks v0, not v. For example, if three values arrive and one field already
            // differs from prev, two are applied and one is kept.
            kept += s.values.size - apply.size; filled += apply.size
            v = v.copy(
                parameters = v.parameters + apply,
                parameterLabels = v.parameterLabels + s.labels.filterKeys { it in apply } ,
                parameterSources = v.parameterSources + apply.keys.associateWith { "photo:${s.source}@${now()}" },
            )
            // A battery-log photo may also fill the string tests.
            val before = v; val held = ReadingsApply.heldBack(v, s)
            v = batteryLog(v, s)
            // held is computed before batteryLog runs, so it reflects the visit before any battery
            // changes.
            if (held) notes += "A battery-log photo shows a battery test; it waits as a suggestion, since only you pick the battery test."
            // The note totals jars across every string test, not only ones just added.
            if (v.stringTests != before.stringTests) {
                notes += "${v.stringTests.sumOf { it.jars.size }} battery readings taken from a battery-monitor photo."
            }
            val rest = s.values - apply.keys
            // The suggestion is dropped once nothing remains and nothing is held back. Otherwise
            // it is re-added at the end, holding the leftover values and their confidences.
            v = v.copy(
                suggestions = v.suggestions.filter { it.id != s.id } +
                    (if (rest.isEmpty() && !held) null else s.copy(
                        values = rest,
                        confidence = s.confidence.filterKeys { it in rest })
                    ).let { listOfNotNull(it) }
            )
        }
        return Filled(v, filled, kept, notes)
    }

    fun summary(v: Visit, prev: Visit?, filled: Int, kept: Int): String? {
        val done = v.photos.count { it.kind in setOf(PhotoKind.DISPLAY, PhotoKind.UNSORTED) && it.aiReadAt.isNotBlank() }
        val total = v.photos.count { it.kind in setOf(PhotoKind.DISPLAY, PhotoKind.UNSORTED) }
        // With prev null, every non-blank value counts as changed and same stays 0.
        val changed = v.parameters.count { (k, x) -> x.isNotBlank() && prev?.parameters?.get(k) != x }
        val same = v.parameters.count { (k, x) -> x.isNotBlank() && prev != null && prev.parameters[k] == x }
        if (done == 0 && total == 0) return null
        // For example: "AI read 2 of 3 display photo(s). 5 reading(s) updated since the previous
        // visit; 4 filled in just now."
        return "AI read $done of $total display photo(s). $changed reading(s) updated since the previous visit" +
            (if (same > 0) ", $same the same as last time" else "") +
            (if (filled > 0) "; $filled filled in just now" else "") +
            (if (kept > 0) "; $kept value(s) from repeat photos of the same screens left as already filled" else "") + "."
    }
}
