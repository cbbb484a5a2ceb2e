package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.Visit

/**
 * Rules for the free-text checklist comments printed on the report: an "event_logs" comment that
 * only says "normal" / "no events" is replaced with [REVIEWED] when the visit's event parameter
 * reports events.
 */
object ChecklistComments {

    /** The neutral substitute printed when a quiet comment would contradict the reported events. */
    const val REVIEWED = "Reviewed, see notes"

    /** An event word or phrase is present. */
    private val EVENT_RX =
        ("(?i)\\b(events?|alarms?|faults?|failures?|failed|overloads?|overloaded)\\b|" +
            "out[- ]of[- ]range|backup operation|\\btransfer(?:s|red)? (?:from|to)\\b|" +
            "\\bon[- ]battery\\b(?!\\s+test)").toRegex()

    /** Event-kind nouns, including "transfers to bypass". */
    private const val NOUN = "(?:events?|alarms?|faults?|failures?|overloads?|transfers?(?: to bypass)?)"
    /** A positive count that is not part of a date or compound number such as "3/4" or "3-4". */
    private const val COUNT = "(?!0+\\b)\\d+\\b(?![/.-]\\d)"
    /** A word end not followed by a positive count. */
    private const val NO_COUNT = "\\b(?!\\s*[:=]?\\s*$COUNT)"
    /**
     * Anchored at the start, so "no events" only counts when the comment opens with it.
     */
    private val NONE_RX = Regex("(?i)^no (?:new )?(?:events?|alarms?)\\b")
    /**
     * Matches a noun followed by a positive count, as in "alarms: 3"; "alarms 0" and dates like
     * "3/4" do not match.
     */
    private val COUNTED_RX =
        Regex("(?i)\\b$NOUN\\s*[:=]?\\s*$COUNT")
    /** Phrases that mention events without reporting any; blanked out before [EVENT_RX] is checked. */
    private val QUIET_RX = Regex(
        "(?i)\\b(?:0|no|zero) (?:new |active |abnormal |significant |concerning |unusual |unexpected |on[- ]battery )?" +
            "$NOUN$NO_COUNT(?:\\s*(?:,|or|and|nor|/)\\s*$NOUN$NO_COUNT)*" +
            "|\\b(?:on[- ]battery|transfers? to bypass|overloads?)\\s*[:=-]?\\s*(?:0|zero|none|no)\\b(?:\\s*times\\b)?" +
            "|\\bevents?\\s*[:=-]?\\s*none\\b" +
            "|\\bevents? (?:logs?|history|histories)\\b" +
            // "All ... events ... are normal" only counts when the clause itself reports a normal state.
            "|\\ball (?:[\\w-]+ ){0,6}?(?:events?|alarms?)\\b[^.;]{0,50}?" +
            "\\b(?:are|were|reflect\\w*|show\\w*)\\b[^.;]{0,40}?\\bnormal\\b" +
            "|\\b(?:maintenance|routine) events?\\b"
    )

    /** True when a free-text comment says nothing beyond "normal" / "no events". */
    internal fun normal(s: String): Boolean {
        // A trailing period is dropped so that "Normal." matches the exact phrases below.
        val t = s.trim().trimEnd('.').lowercase()
        // A reported count anywhere in the text describes events - never eligible.
        if (t.isBlank() || COUNTED_RX.containsMatchIn(t)) return false
        // Exact whole-text matches only; "normal, 2 faults" falls through to NONE_RX and fails it.
        return t in setOf("normal activity", "normal events", "normal", "ok", "okay", "good", "fine", "none", "n/a") ||
            // "No events.", "No events or alarms.", "No alarms/failures - normal operating status."
            (NONE_RX.containsMatchIn(t) && !EVENT_RX.containsMatchIn(QUIET_RX.replace(t, " ")))
    }

    fun eventsToday(visit: Visit): Boolean {
        // A missing event parameter becomes empty, which never counts as events.
        val event = visit.parameters["event"]?.trim().orEmpty()
        return event.isNotBlank() && !normal(event) &&
            // Quiet phrases are blanked out so that a real event mentioned beside them still matches.
            EVENT_RX.containsMatchIn(QUIET_RX.replace(event, " "))
    }

    /** Printed comment per item, by itemId. */
    fun printed(visit: Visit): Map<String, String> {
        // With duplicate itemIds, the last checklist entry wins.
        val comments = visit.checklist.associate { it.itemId to it.comment }.toMutableMap()
        val events = comments["event_logs"].orEmpty()
        // A quiet event-log comment must not contradict events reported for the visit.
        if (normal(events) && eventsToday(visit)) {
            comments["event_logs"] = REVIEWED
        }
        // Items without a comment entry keep their original value, including event_logs.
        return comments
    }
}
