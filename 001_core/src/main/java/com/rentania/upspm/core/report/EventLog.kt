package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

/*
 * Event-log analysis for the report: sorts event lines and free-text clauses by what they
 * say and how much weight they carry, and builds the facts and commentary from that.
 */
object EventLog {

    /** What the report writes about the event log. */
    data class Summary(
        val facts: List<String>,        // the facts block of the report
        val commentary: List<String>,   // short lines of advice, at most two
        val clean: Boolean,             // nothing notable and no repeated battery operations
        /** Clean, or nothing found that is a concern. */
        val calm: Boolean = clean,
    )

    /** What an entry's wording says happened, with its singular and plural labels. */
    enum class Kind(val one: String, val many: String) {
        OVERLOAD("overload", "overloads"),
        BATTERY("on battery", "on battery"),
        BYPASS("to bypass", "to bypass"),
        INPUT("input out of range", "input out of range"),
        ALARM("alarm or fault", "alarms or faults"),
        TEST("battery test", "battery tests"),
        OTHER("other", "other"),
    }

    private val MONTH = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)
    private val SHORT = DateTimeFormatter.ofPattern("MM/dd/yy", Locale.US)

    /**
     * The kind of an event-log line, checked in order: overload first, a failed battery
     * test counts as an alarm ahead of a plain test, and generic fault words come last.
     */
    fun kindOf(text: String): Kind {
        val t = text.lowercase()
        return when {
            t.contains(Regex("\\boverload")) -> Kind.OVERLOAD
            t.contains(Regex("battery test|batt\\.? test|self[- ]test")) &&
                t.contains(Regex("\\bfail|\\bnot pass|\\babort")) -> Kind.ALARM
            t.contains(Regex("battery test|batt\\.? test|self[- ]test")) -> Kind.TEST
            t.contains(Regex("on[- ]battery|battery (operation|mode|discharg)|backup operation|to battery|batt\\.? (op|mode)|discharg")) -> Kind.BATTERY
            t.contains(Regex("\\bbypass\\b|\\bbyps\\b")) && t.contains(
                Regex("transfer|to bypass|on bypass|byp(s|ass)? (op|mode|on)|load on")
            ) -> Kind.BYPASS
            t.contains(Regex("out[- ]of[- ]range|out rng|\\bi/?p\\b.*(volt|freq)|input (volt|freq|fail|loss|abnormal)|mains|utility (fail|loss)")) -> Kind.INPUT
            t.contains(Regex("fault|alarm|fail|error|\\bu[af]\\d{2,}")) -> Kind.ALARM
            else -> Kind.OTHER
        }
    }

    // Negated wording ("no alarms", "faults: none") is dropped before the line is read;
    // a loss of utility power is rewritten as an outage.
    private val NEGATED = Regex(
        "\\b(?:no|0|zero|without|nil)\\s+(?:[a-z/-]+\\s+){0,3}?" +
            "(?:alarms?|faults?|errors?|failures?|warnings?|events?|issues?|problems?)\\b" +
            "|\\b(?:alarms?|faults?|errors?)\\s*:\\s*(?:none|0|no)\\b"
    )
    private val UTILITY = Regex(
        "\\b(?:utility|mains|input|ac|power|line)\\s+(?:power\\s+)?" +
            "(?:fail\\w*|loss|lost|outage)\\b"
    )

    // Asynchronous / unsynchronised wording is dropped rather than read as an alarm.
    private val UNSYNCED = Regex(
        "\\b(?:asynchronous\\w*|async\\w*|out of sync\\w*|" +
            "unsynchroni[sz]ed|not synchroni[sz]ed)\\b" +
            "(?:\\s+(?:condition|state|event)s?)?"
    )

    // A test that passed; a bare "passed" counts too. Dropped before the concern check
    // when the line mentions a test.
    private val TEST_PASSED = Regex(
        "\\b(?:self[- ]?test|battery test|batt\\.? test)\\w*\\s+(?:was\\s+)?" +
            "(?:passed|pass|ok|okay|successful\\w*|completed?(?: successfully)?)\\b" +
            "|\\bpassed\\b"
    )

    private val CONCERN = Regex(
        "\\b(?:alarms?|faults?|fail\\w*|errors?|warnings?|overload\\w*|" +
            "over[- ]?temp\\w*|overheat\\w*|shut ?down\\w*|epo|emergency|trip\\w*|" +
            "abnormal|critical|output off|inverter off|charger off|rectifier off|" +
            "load off|load dropped|load lost|restart\\w*|reboot\\w*)\\b|" +
            "\\bu[af]\\d{2,}\\b"
    )
    private val REPEATED = Regex(
        "\\b(?:repeated\\w*|recurr\\w*|frequent\\w*|several|multiple|many|numerous|" +
            "daily|constant\\w*|intermittent\\w*|every (?:day|couple|few|week|other)|" +
            "(?:heavy|high) activity)\\b"
    )
    private val LIFETIME = Regex(
        "\\bsince (?:the )?(?:reset|install\\w*|commission\\w*|start-?up|" +
            "\\d{1,2}/\\d{1,2}/(?:19|20)\\d{2}|(?:19|20)\\d{2})\\b|\\bin all\\b|\\blifetime\\b"
    )
    private val R_TEST = Regex("self[- ]?test|battery test|batt\\.? test")
    private val R_BATTERY = Regex(
        "on[- ]?battery|to battery|battery (?:operation|mode|discharg\\w*)|" +
            "backup (?:operation|mode)|from backup|discharg\\w*|outage|" +
            "power (?:fail\\w*|loss)|utility|mains|blip"
    )
    private val R_INPUT = Regex(
        "out[- ]of[- ]range|input (?:volt\\w*|freq\\w*)|under[- ]?volt\\w*|" +
            "over[- ]?volt\\w*|\\bsags?\\b|\\bdips?\\b|\\bsurges?\\b"
    )
    private val R_BYPASS = Regex("\\b(?:bypass|byps)\\b")

    private val DATE = Regex("\\b\\d{1,2}/\\d{1,2}/\\d{2,4}\\b|\\b\\d{4}-\\d{2}-\\d{2}\\b")
    private val COUNT = Regex(
        "\\b(\\d+|one|two|three|four|five|six|seven|eight|nine|ten|once|twice)" +
            "\\s*(?:times?|events?|transfers?|occurrences?|entries|outages?|operations?|alarms?)?\\b"
    )
    private val NUMBER_WORD = mapOf(
        "one" to 1, "once" to 1, "two" to 2, "twice" to 2, "three" to 3, "four" to 4,
        "five" to 5, "six" to 6, "seven" to 7, "eight" to 8, "nine" to 9, "ten" to 10
    )

    // Recorded durations: a number followed by an hour, minute or second unit.
    private val DURATION = Regex("(\\d+(?:\\.\\d+)?)\\s*(hours?|hrs?|h|minutes?|mins?|m|seconds?|secs?|s)\\b")
    private const val LONG_ON_BATTERY_S = 300.0  // five minutes
    // ";" and ". " end a clause; a "," does when a letter follows, so "0 mins , 0 outage"
    // stays one clause while "power falld , utility failure , ups on battery" splits.
    private val CLAUSE_BREAK = Regex(";\\s*|\\.\\s+(?=[A-Z][a-z])|,\\s+(?!and\\s+\\d)(?:and |along with |with |plus )?(?=[A-Za-z])")
    private val LEAD_JOIN = Regex("^(?:and|with|along with|plus|also)\\s+", RegexOption.IGNORE_CASE)
    private val LOAD_DROP = Regex("load off|output off|shut ?down|shutdown|load dropped|load lost", RegexOption.IGNORE_CASE)
    const val REPEATED_OPS = 3  // battery operations since the last visit that count as repeated

    enum class Weight {
        QUIET,    // blank or routine wording
        ROUTINE,  // status lines, tests, short everyday battery runs
        OTHER,    // unrecognised line
        NOTABLE,  // a single event worth showing
        CONCERN;  // repeated, long or abnormal

        /** Whether a clause of this weight is shown in the notable text. */
        val shown: Boolean
            get() = this == NOTABLE || this == CONCERN
    }

    /** The weight of one line or clause. */
    data class Read(val weight: Weight)

    /**
     * Reads one line: concern words (after negations, utility loss, unsynced wording and
     * passed tests are set aside) make it a concern; lifetime tallies are routine or other;
     * otherwise battery, input and bypass mentions are weighed by duration, repetition
     * wording and how many dates or counts the line carries.
     */
    fun read(text: String): Read {
        val raw = text.trim().trimEnd('.')
        if (raw.isBlank() || Narrative.routineEvent(raw)) return Read(Weight.QUIET)
        val t = raw.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
        if (Narrative.statusLine(raw)) return Read(Weight.ROUTINE)
        val tests = t.contains(R_TEST)
        val tested = tests && t.contains(TEST_PASSED)
        /**
         * Negations are stripped first, then utility loss becomes " outage ", then unsynced
         * wording goes; "no alarms" or "input power failure" must be gone before the concern
         * check, or "fail" and "alarm" would match CONCERN.
         */
        val stripped = UNSYNCED.replace(UTILITY.replace(NEGATED.replace(t, " "), " outage "), " ").let {
            if (tested) TEST_PASSED.replace(it, " ") else it
        }

        /**
         * Concern words win over everything below, including lifetime tallies and the "last
         * transfer" status check.
         */
        if (CONCERN.containsMatchIn(stripped)) return Read(Weight.CONCERN)

        /**
         * Tested on the normalised text, so a "Last transfer" line is routine unless a concern
         * word survived the stripping above.
         */
        if (t.startsWith("last transfer")) return Read(Weight.ROUTINE)

        val durations = durations(t)
        /**
         * A tally since reset or install covers the unit's whole life, not this visit, so it never
         * counts as notable.
         */
        if (LIFETIME.containsMatchIn(t)) {
            val average = Regex("average[a-z ]{0,12}").find(t)?.let { m ->
                durations(t.substring(m.range.last + 1)).firstOrNull()
            }
            // An average under a minute alongside battery wording reads like short test or blip
            // runs; e.g. "average 12 s" is routine, while "average 2 min" is other.
            val ambiguousNearTest = average != null && average < 60.0 &&
                R_BATTERY.containsMatchIn(stripped)
            return if (ambiguousNearTest) Read(Weight.ROUTINE) else Read(Weight.OTHER)
        }

        val battery = R_BATTERY.containsMatchIn(stripped)
        val inputRange = R_INPUT.containsMatchIn(stripped)
        val bypass = R_BYPASS.containsMatchIn(stripped) &&
            stripped.contains(Regex("transfer\\w*|to bypass|on bypass|bypass (?:mode|operation|op)\\b|load on")) &&
            // Wording about the bypass supply itself is not a transfer.
            !stripped.contains(Regex("bypass (?:and \\w+ )?(?:volt\\w*|freq\\w*|input|supply)"))

        /**
         * LONG_ON_BATTERY_S is in seconds, so "on battery 6 min" gives 360 and is a concern, while
         * "4 min 30 s" gives 270 and is not.
         */
        if (battery && durations.any { it >= LONG_ON_BATTERY_S }) return Read(Weight.CONCERN)
        if ((battery || bypass) && REPEATED.containsMatchIn(stripped)) return Read(Weight.CONCERN)
        /**
         * Repetition wording alone is a concern unless it is about input range, which the input-range
         * branch below weighs instead.
         */
        if (REPEATED.containsMatchIn(stripped) && !inputRange) return Read(Weight.CONCERN)

        /**
         * Dates on a test line are the test's own timestamps, not separate events, so they are not
         * counted.
         */
        val dated = if (tests) 0 else DATE.findAll(t).map { it.value }.distinct().count()
        // A bare number with no unit after it is not a count.
        val counted = COUNT.findAll(stripped).mapNotNull { match ->
            val word = match.groupValues[1]
            // A bare number such as "230" in "input 230" matches COUNT with nothing after the
            // digits, so it is skipped; "3 times" and "twice" count.
            if (match.groupValues[0].trim() == word && word.all { it.isDigit() }) null
            else word.toIntOrNull() ?: NUMBER_WORD[word]
        }.maxOrNull() ?: 0
        /**
         * At least one event is assumed: two distinct dates and "3 outages" give n = 3.
         */
        val n = max(dated, max(counted, 1))
        return when {
            // One bypass transfer is notable; two or more make it a concern.
            bypass -> Read(if (n == 1) Weight.NOTABLE else Weight.CONCERN)
            battery && n >= 3 -> Read(Weight.CONCERN)
            inputRange && (n >= 3 || REPEATED.containsMatchIn(stripped)) -> Read(Weight.CONCERN)
            // With none of battery, input or test wording left, the line is unrecognised.
            !battery && !inputRange && !tests -> Read(Weight.OTHER)
            else -> Read(Weight.ROUTINE)
        }
    }

    /** Recorded durations in a line, in seconds; adjacent values add up, totals are skipped. */
    private fun durations(s: String): List<Double> {
        val out = mutableListOf<Double>()
        // Starts far enough back that the first match always opens a new run.
        var lastEnd = -10
        var runSecs = -1.0
        var total = false

        fun flush() {
            if (runSecs >= 0.0 && !total) out.add(runSecs)
            runSecs = -1.0
        }

        for (m in DURATION.findAll(s)) {
            val v = m.groupValues[1].toDouble()
            // Only the first letter of the unit is read, so "m", "min" and "minutes" all mean
            // minutes; no month unit exists here.
            val unit = when (m.groupValues[2].first()) {
                'h' -> 3600.0
                'm' -> 60.0
                else -> 1.0
            }
            val secs = v * unit
            // Matches at most two characters apart belong to one value, so "1 h 30 min" adds up to
            // 5400 s instead of giving 3600 and 1800.
            if (m.range.first - lastEnd > 2) {
                flush()
                // The 16 characters before a run are checked for "total", so "total time 45 min"
                // is left out as a sum rather than one event.
                total = s.substring(maxOf(0, m.range.first - 16), m.range.first)
                    .contains(Regex("total[a-z ]{0,12}$"))
            }
            // runSecs is -1 between runs; clamping to 0 keeps the first part of a run from being
            // lowered by one.
            runSecs = maxOf(runSecs, 0.0) + secs
            lastEnd = m.range.last + 1
        }
        flush()
        return out
    }

    /** The clauses of a multi-event explanation: trimmed, joining words and endings shed. */
    private fun clauses(text: String): List<String> =
        text.trim().split(CLAUSE_BREAK)
            .map { it.trim().replace(LEAD_JOIN, "").trim().trimEnd('.', ',', ';').trim() }
            .filter { it.isNotBlank() }

    /** The weight of a text: the weight of its most serious clause. */
    fun weigh(text: String): Weight =
        clauses(text).map { read(it).weight }.maxOrNull() ?: Weight.QUIET

    /** The notable clauses of a text, joined in written order; empty when none is notable. */
    fun notableText(text: String): String {
        val parts = clauses(text).filter { read(it).weight.shown }
        val joined = parts.joinToString("; ")
        // An empty result stays empty so callers can test it with isBlank.
        return if (joined.isEmpty()) joined else joined.replaceFirstChar { it.uppercaseChar() }
    }

    /** The line for a log with nothing notable; names the previous visit when there is one. */
    fun nothingNotable(previous: Visit?): String =
        if (previous != null) "No significant events since the last visit."
        else "No significant events in the log."

    /**
     * Entries worth showing: overloads, alarms and bypass transfers always; battery runs
     * when there are three or more, one lasted five minutes or longer, or the load dropped;
     * input problems when there are three or more; anything else only when the load dropped.
     */
    fun notableEntries(entries: List<Entry>): List<Entry> {
        // Counts are taken over all entries of a kind, not only the notable ones, so three short
        // battery runs all show.
        val byKind = entries.groupBy { kindOf(it.text) }
        return entries.filter { e ->
            val k = kindOf(e.text)
            when (k) {
                Kind.OVERLOAD, Kind.ALARM, Kind.BYPASS -> true
                Kind.BATTERY -> {
                    // getValue cannot fail here: k comes from an entry that was grouped into
                    // byKind.
                    byKind.getValue(k).size >= 3 ||
                        durations(e.text.lowercase()).any { it >= LONG_ON_BATTERY_S } ||
                        LOAD_DROP.containsMatchIn(e.text)
                }
                Kind.INPUT -> byKind.getValue(k).size >= 3
                else -> LOAD_DROP.containsMatchIn(e.text)
            }
        }
    }

    /**
     * Event log lines attached to the latest readings suggestion, split into date and text.
     * Empty when the event field was carried over, or when it no longer matches what the
     * suggestion offered.
     */
    fun entries(visit: Visit): List<Entry> {
        // A carried-over event field describes an earlier visit, so its log lines are not reported
        // again.
        if (visit.parameterSources["event"] == VisitFactory.CARRIED) return emptyList()
        val field = visit.parameters["event"]?.trim().orEmpty()
        // The latest readings suggestion is used only if the event field is blank or still equals
        // what it offered; once edited by hand, the listed lines no longer apply.
        val suggestion = visit.suggestions.lastOrNull { suggestion ->
            suggestion.kind == "readings" &&
                "Event log lines:" in suggestion.note &&
                (field.isBlank() || suggestion.values["event"]?.trim() == field)
        } ?: return emptyList()
        return suggestion.note.substringAfter("Event log lines:")
            .lines().map { it.trim() }.filter { it.isNotBlank() }
            .map { line ->
                val parts = line.split(Regex("\\s{2,}"), limit = 2)
                // Date and text are separated by two or more spaces; a line without such a gap is
                // kept whole with no date.
                if (parts.size == 2) Entry(parts[0], parts[1]) else Entry("", line)
            }
    }

    /**
     * Everything the event log says this visit: the structured log lines when present,
     * otherwise the first notable text among the event reading, the checklist comment and
     * the notes, plus repeated battery operations from the counter. Null when nothing is
     * on file.
     */
    fun of(visit: Visit, previous: Visit?, notesEvents: String): Summary? {
        val entries = entries(visit)

        val facts = mutableListOf<String>()
        val commentary = mutableListOf<String>()

        val reading = ofToday(visit, "event")

        // The checklist comment counts only when it was not carried over unchanged from
        // the previous visit.
        val checklistNote = visit.checklist
            .firstOrNull { it.itemId == "event_logs" }?.comment?.trim().orEmpty().takeIf {
                // A comment copied unchanged from the previous visit on a carried-over visit says
                // nothing new, so it is dropped.
                it.isNotBlank() &&
                    (previous == null || visit.carriedOverFromVisitId.isBlank() ||
                        previous.checklist.firstOrNull { entry -> entry.itemId == "event_logs" }?.comment?.trim() != it)
            }.orEmpty()

        val since = previous?.startedAt?.let { day(it) }?.format(MONTH)

        // Battery operations since the previous visit, from the two counter readings.
        val ops = ofToday(visit, "batt_op_times")?.let { count(it) }

        val prevOps = previous?.let { previousVisit -> ofToday(previousVisit, "batt_op_times")?.let { count(it) } }

        // A counter lower than last time, for instance after a reset, gives no count rather than a
        // negative one.
        val repeated = if (ops != null && prevOps != null && ops >= prevOps) ops - prevOps else null

        // A counter reading alone is enough for a paragraph, even with no log text.
        if (entries.isEmpty() && reading == null && checklistNote.isBlank() && notesEvents.isBlank() && ops == null) {
            return null  // nothing on file: the report writes no paragraph
        }

        var certain = false  // something found is a concern
        val notable = if (entries.isEmpty()) {
            // No structured rows: read the first text that says something notable.
            val said = listOfNotNull(reading, checklistNote.ifBlank { null }, foundOnly(notesEvents).ifBlank { null })
                .firstOrNull { notableText(it).isNotBlank() }
            if (said == null) {
                emptyList()
            } else {
                val found = notableText(said)
                // The prefix is chosen by comparing strings, so if the reading and checklist
                // comment are the same text it is labelled "Log: ".
                facts.add((if (said == reading) "Log: " else if (said == checklistNote) "Checklist: " else "") + found + ".")
                if (weigh(said) == Weight.CONCERN) certain = true
                // Free-text clauses have no dates, so whenOf adds nothing for them.
                clauses(found).map { Entry("", it) }
            }
        } else {
            notableEntries(entries)
        }

        // The count and range facts come only from structured rows; free text already wrote its
        // own fact.
        if (entries.isNotEmpty() && notable.isNotEmpty()) {
            val byKind = notable.groupBy { kindOf(it.text) }
            val dates = notable.mapNotNull { it.date }
            val range = when {
                dates.isEmpty() -> ""
                // dates.min and dates.max need a non-empty list, which the branch above guards.
                dates.min() == dates.max() -> ", ${dates.min().format(SHORT)}"
                else -> ", ${dates.min().format(SHORT)} to ${dates.max().format(SHORT)}"
            }
            // Kinds are listed in enum order; OTHER is left out of the tally but still counts
            // toward the entry total.
            val counts = Kind.entries.filter { (byKind[it] ?: emptyList()).isNotEmpty() && it != Kind.OTHER }
                .joinToString(", ") { k ->
                    val n = byKind.getValue(k).size
                    "$n ${if (n == 1) k.one else k.many}"
                }

            facts.add("${notable.size} notable entr${if (notable.size == 1) "y" else "ies"}$range${if (counts.isNotBlank()) ": $counts" else ""}.")

            // The first notable entry is taken as the latest, so log lines are taken to be newest
            // first.
            notable.firstOrNull()?.let { e ->
                val stamp = e.date?.format(SHORT) ?: e.`when`
                facts.add("Latest: ${listOf(stamp, e.text).filter { it.isNotBlank() }.joinToString(", ").trimEnd('.')}.")
            }
        }

        // since is null without a previous visit, and then no repeat fact is written even if the
        // counter rose.
        val repeatedOps = repeated != null && repeated >= REPEATED_OPS && since != null
        if (repeatedOps) {
            facts.add("On battery $repeated times since $since${if (ops != null) " ($ops in all)" else ""}.")
        }

        val byKind = notable.groupBy { kindOf(it.text) }
        val loadDropped = notable.any { LOAD_DROP.containsMatchIn(it.text) }
        byKind[Kind.OVERLOAD]?.let {
            certain = true
            commentary.add("Overload${whenOf(it)}: check what was added to the load.")
        }
        byKind[Kind.BATTERY]?.let { entries ->
            certain = true
            commentary.add("On battery${(if (entries.size > 1) " ${entries.size} times" else "")}${whenOf(entries)}: more than the odd utility dip; have the supply checked if it keeps happening.")
        }
        byKind[Kind.BYPASS]?.let { entries ->
            if (entries.size > 1) certain = true
            commentary.add("To bypass${(if (entries.size > 1) " ${entries.size} times" else "")}${whenOf(entries)}: the load had no battery backup then; ask if it was planned.")
        }
        byKind[Kind.INPUT]?.let { entries ->
            certain = true
            commentary.add("Input out of range${(if (entries.size > 1) " ${entries.size} times" else "")}${whenOf(entries)}: an unsteady supply; have the feed checked.")
        }
        byKind[Kind.ALARM]?.let {
            certain = true
            commentary.add("Alarms or faults${whenOf(it)}: talk to the office if any is still showing on the unit.")
        }
        if (loadDropped) {
            certain = true
            commentary.add("The log shows the output going off: talk to the office about the cause.")
        }
        // Only when nothing more specific was said and the load did not drop, so the two lines
        // never overlap.
        if (byKind[Kind.OTHER] != null && !loadDropped && commentary.isEmpty()) {
            certain = true
            commentary.add("Events that need a closer look: talk to the office about them.")
        }
        if (repeatedOps) {
            certain = true
            commentary.add("The unit went to battery $repeated times since $since: more than the odd utility dip; have the supply checked if it keeps happening.")
        }

        val clean = notable.isEmpty() && !repeatedOps
        if (clean) {
            facts.add(nothingNotable(previous))
            commentary.add("Nothing to do.")
        }

        // Only the first two commentary lines are kept, so the order of the checks above decides
        // which advice survives; with no prior concern the summary is still calm.
        return Summary(facts, commentary.take(2), clean, clean || !certain)
    }

    /** The text without a leading "The event log was reviewed ..." phrase. */
    fun withoutLead(s: String): String =
        s.trim().replace(
            Regex(
                "^The event (?:history )?log was reviewed(?: and showed)?(?: the following)?[:.]?\\s*",
                RegexOption.IGNORE_CASE
            ),
            ""
        ).trim()

    /** The findings part of an events note, cut before any counter or log-list sentence. */
    internal fun foundOnly(s: String): String {
        val f = withoutLead(s)
        // Anything from a counter or log-list sentence onward is cut, so counter totals are not
        // read as events.
        return (Regex("(?:^|\\s)The (?:UPS counter shows|log lists|battery cycle monitor shows) ").find(f)
            ?.let { f.substring(0, it.range.first) } ?: f).trim()
    }

    /** One event log line: when it happened, as written, and what it says. */
    data class Entry(val `when`: String, val text: String) {
        val date: LocalDate?
            get() = parseDate(`when`)
    }

    /** " on <date>" for up to two distinct dates, with " and later" when there are more. */
    private fun whenOf(entries: List<Entry>): String =
        entries.mapNotNull { it.date }.distinct().sorted().let { dates ->
            if (dates.isEmpty()) "" else {
                // dates is sorted oldest first, so the two shown are the earliest; e.g. three
                // dates give "on 03/01/24 and 03/05/24 and later".
                val shown = dates.take(2).joinToString(" and ") { it.format(SHORT) }
                " on $shown${if (dates.size > 2) " and later" else ""}"
            }
        }

    /**
     * Only the first run of digits is read; "1,204" gives 1.
     */
    private fun count(s: String): Int? =
        Regex("\\d+").find(s)?.value?.toIntOrNull()

    private fun day(iso: String): LocalDate? =
        runCatching { LocalDateTime.parse(iso).toLocalDate() }
            .getOrElse { runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() }

    /** Log-line dates arrive as ISO or M/D/Y (two- or four-digit year); reads both. */
    internal fun parseDate(s: String): LocalDate? {
        s.trim().let {
            Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(it)?.let { m ->
                return runCatching {
                    LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
                }.getOrNull()
            }
            Regex("(\\d{1,2})/(\\d{1,2})/(\\d{2,4})").find(it)?.let { m ->
                val y = m.groupValues[3].toInt().let { y -> if (y < 100) 2000 + y else y }
                // Impossible dates such as 13/40/24 return null instead of throwing.
                return runCatching {
                    LocalDate.of(
                        y,
                        m.groupValues[1].toInt(),
                        m.groupValues[2].toInt(),
                    )
                }.getOrNull()
            }
        }
        return null
    }

    /** This visit's own value of [id]: blank or carried-over values don't count. */
    private fun ofToday(v: Visit, id: String): String? =
        v.parameters[id]?.trim().let { it?.takeIf { value -> value.isNotBlank() && v.parameterSources[id] != VisitFactory.CARRIED } }
}
