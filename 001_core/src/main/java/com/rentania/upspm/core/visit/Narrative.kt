package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.JarStatus
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.retestJars
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.report.EventLog
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Drafts a visit's service notes from its data: the inspection, the readings, the battery
 * tests, the checklist and the event log, with the facts each sentence rests on. Also holds the
 * small text tests the notes and the report checks share (placeholders, carried items, the
 * app's own position wording).
 *
 * Most of the wording lives in [NarrativeChecks], [NarrativeReadings], [NotesTopics],
 * [NotesFigures], [PduNarrative] and [TechStated]; this object puts it together.
 */
object Narrative {

    /** A drafted set of notes. [facts] are the figures and findings the text rests on, the only
     *  source of numbers a polish may use. */
    data class Draft(
        val inspection: String = "",
        val measurements: String = "",
        val diagnosis: String = "",
        val batteries: String = "",
        val checklist: String = "",
        val outlook: String = "",
        val events: String = "",
        val facts: List<String> = emptyList(),
        /** Every recommendation: the battery ones, the carried ones and [otherRecommendations]. */
        val recommendations: String = "",
        /** The recommendations from the visit's open findings. */
        val otherRecommendations: String = "",
        val actionRequired: String = "",
        val jobType: JobType = JobType.PM,
        /** A call-out, written as one Work Notes field. */
        val callout: Boolean = false,
        /** The checklist items listed, as written in the checklist paragraph. */
        val observations: List<String> = emptyList(),
        /** The previous report's battery items that today's tests or work resolved. */
        val resolvedBatteryItems: List<String> = emptyList(),
    )

    // ── Text tests ────────────────────────────────────────────────────────────────

    /** A field that says there is nothing: blank, "No Action Required", "none", "N/A"... */
    private val NOTHING = Regex(
        "^(?:no(?:ne)?\\s+(?:further\\s+)?(?:actions?(?:\\s+(?:is\\s+)?(?:required|needed|necessary))?|" +
            "recommendations?|issues?|concerns?|items?)|" +
            "none|n/?a|nil|nothing(?:\\s+(?:required|to report|noted|further))?|-+)(?:\\s+at this time)?$",
        RegexOption.IGNORE_CASE
    )

    /** A sentence that reports nothing happened: "No events", "No alarms found", "None noted". */
    private val NOTHING_SENTENCE = Regex(
        "^(?:(?:there (?:were|was|are|is) )?(?:no|none|nil|zero|0)\\b[^.;:]{0,30}?\\b(?:events?|alarms?|faults?|" +
            "entries|errors?|warnings?|issues?|problems?|concerns?|recommendations?|actions?(?: required)?)" +
            "(?:\\s+(?:found|noted|logged|recorded|present|required|reported|since[^.;]*|at this time|in the log))*|" +
            "(?:none|nothing)(?:\\s+(?:found|noted|logged|recorded|to report|significant))*)$",
        RegexOption.IGNORE_CASE
    )

    /** An event-log line that only says the log was looked at or cleared. */
    private val ROUTINE = Regex(
        "^(?:(?:the )?event (?:history )?log (?:was )?(?:reviewed|checked|cleared|read|downloaded)|" +
            "(?:event )?logs? (?:cleared|reviewed|checked)|events? cleared|" +
            "no (?:new|recent|significant|abnormal|active|unusual) (?:events?|alarms?|faults?|entries)" +
            "(?:\\s+(?:since|found|noted|logged|recorded)[^.;]*)?|" +
            "(?:all )?(?:events?|alarms?) (?:normal|cleared|reset|acknowledged))$",
        RegexOption.IGNORE_CASE
    )

    /** A line that states the unit's status rather than an event. */
    private val STATUS = Regex(
        "^(?:(?:the )?(?:system|ups|unit|load|inverter|rectifier|charger|batter(?:y|ies)|bypass|output)" +
            "(?:\\s+(?:is|are|was))?\\s+(?:normal|online|on[- ]line|on inverter|float\\w*|charg\\w*|ok|okay|" +
            "available|ready|standby|in standby|operating normally|running)\\b|" +
            "last (?:transfer|event|alarm|battery test|self[- ]test)\\b|(?:status|mode|state)\\s*[:=])",
        RegexOption.IGNORE_CASE
    )

    /** Serials and models that name nothing. */
    private val PLACEHOLDER = Regex(
        "^(?:n/?a|na|none|unknown|unk|tbd|not available|not visible|no label|no tag|not listed|illegible|" +
            "see (?:photo|nameplate)|\\?+|-+|x+|0+)$",
        RegexOption.IGNORE_CASE
    )

    /** Whether the field says there is nothing (or is blank). */
    fun saysNothing(s: String): Boolean {
        // Trailing full stops, exclamation marks and spaces are dropped first, so "None." and
        // "N/A!" match.
        val t = s.trim().trimEnd('.', '!', ' ').trim()
        return t.isBlank() || NOTHING.matches(t)
    }

    /** Whether a sentence carries no item: it says there is nothing, or reports no events. */
    fun meansNothing(s: String): Boolean {
        val t = s.trim().trimEnd('.', '!', ' ').trim()
        return saysNothing(t) || NOTHING_SENTENCE.matches(t)
    }

    /** Whether an event-log line is routine: nothing in it, or only that the log was reviewed. */
    fun routineEvent(s: String): Boolean {
        val t = s.trim().trimEnd('.', ' ').trim()
        return meansNothing(t) || ROUTINE.matches(t)
    }

    /** Whether a line states the unit's status ("System normal", "Last transfer: ..."). */
    fun statusLine(s: String): Boolean = STATUS.containsMatchIn(s.trim())

    /** The serial or model as written, or "" when it is a placeholder. */
    fun known(s: String): String = s.trim().takeUnless { it.isBlank() || PLACEHOLDER.matches(it) }.orEmpty()

    /** A lead-in sentence ending in a colon with nothing after it. */
    private val DANGLING = Regex("(?:^|(?<=[.!?])\\s+)[^.!?:\\n]*:\\s*$")

    /** The text without a closing lead-in that introduces nothing ("We recommend the following:"). */
    fun withoutDanglingLead(s: String): String {
        // Each pass cuts one closing lead-in, and the loop runs until none is left. A text that is
        // only a lead-in, such as "Noted:", comes back empty.
        var out = s.trim()
        while (true) {
            val m = DANGLING.find(out) ?: break
            out = out.substring(0, m.range.first).trim()
        }
        return out
    }

    /** Bullets and numbering in front of a listed item. */
    private val BULLET = Regex("^(?:[-*•]+|\\d{1,2}[.)])\\s+")

    /** The items of an action or recommendations text: its sentences and lines that say something. */
    fun items(text: String): List<String> =
        text.split(Regex("\\n+")).map { BULLET.replace(it.trim(), "") }
            .flatMap { it.split(Regex(";\\s+|(?<=[.!?])\\s+(?=[A-Z0-9\"(])")) }
            .map { BULLET.replace(it.trim(), "").trim() }
            .filter { it.any(Char::isLetter) && !meansNothing(it) }

    /**
     * The previous report's [field] text as it carried into the report: a placeholder carries
     * nothing, a lead-in left without its list is dropped, and the batteries the technician
     * stated bad on [previous] stand in its recommendations as the report printed them.
     */
    fun carriedText(text: String, previous: Visit, field: String): String {
        val t = text.trim()
        if (saysNothing(t)) return ""
        // If cutting the lead-in leaves nothing, the whole text is kept rather than carrying an
        // empty item.
        return TechStated.kept(withoutDanglingLead(t).ifBlank { t }, field, previous)
    }

    // ── The app's own position wording ───────────────────────────────────────────

    /** Named positions, as the report checks read them: "String 1 batteries 3, 5 and 7". */
    private val NAMED = Regex(
        "String ([A-Za-z0-9/-]+(?:(?-i: [A-Z0-9][A-Z0-9/-]*)){0,3}?)" +
            " (jars?|batter(?:y|ies)|readings?) (\\d+(?: to \\d+)?(?:(?:,? and |, )\\d+(?: to \\d+)?)*)",
        RegexOption.IGNORE_CASE,
    )

    /** The sentences [draft] writes about named positions. */
    private val APP_POSITIONS = Regex(
        "\\bString \\S.*? (?:batter(?:y|ies)|readings?) \\d[\\d, andto]*\\s+(?:(?:is|are) above the (?:warning|replacement) level|" +
            "gave no reading|(?:was|were) replaced on this visit)",
        RegexOption.IGNORE_CASE,
    )

    /** Whether the sentence is the app's own wording for named battery positions. */
    fun appNamesPositions(s: String): Boolean = APP_POSITIONS.containsMatchIn(s)

    /**
     * reading is true when the text said "reading(s)", so n counts readings rather than batteries.
     */
    private data class Pos(val label: String, val n: Int, val reading: Boolean)

    /**
     * Example: "String 1 batteries 3 to 5 and 8" gives positions 3, 4, 5 and 8 on string 1.
     * Repeats are dropped.
     */
    private fun positions(s: String): List<Pos> =
        NAMED.findAll(s).flatMap { m ->
            val reading = m.groupValues[2].lowercase().startsWith("reading")
            m.groupValues[3].split(Regex(",? and |, ")).flatMap { r ->
                val ends = r.split(" to ").mapNotNull { it.trim().toIntOrNull() }
                // A span wider than 400 names nothing. A reversed one such as "9 to 3" gives an
                // empty range.
                if (ends.isNotEmpty() && ends.last() - ends.first() <= 400) (ends.first()..ends.last()).toList() else emptyList()
            }.map { Pos(m.groupValues[1], it, reading) }.asSequence()
        }.distinct().toList()

    /** The string tested today under [label]: not carried over unchanged, and not a template sample. */
    private fun testedToday(v: Visit, label: String): StringTest? =
        v.stringTests.firstOrNull {
            it.label.equals(label, ignoreCase = true) && !it.carriedUnchanged && it.jars.isNotEmpty() &&
                !ChartImport.isTemplateSample(it)
        }

    /** The reading a position names: a reading by its number, a battery through the string's span. */
    private fun jarOf(v: Visit, t: StringTest, p: Pos): JarResult? {
        if (p.reading) return t.jars.firstOrNull { it.jar == p.n }
        // A span of zero or less counts as one battery per reading.
        val k = (ReadingSpans.of(v, t).batteries).coerceAtLeast(1)
        // With k batteries to a reading, battery n sits in reading (n - 1) / k + 1. For example, k
        // = 4 puts battery 6 in reading 2.
        return t.jars.firstOrNull { it.jar == if (k > 1) (p.n - 1) / k + 1 else p.n }
    }

    /** Whether this visit replaced the battery at the position. */
    private fun replacedToday(v: Visit, t: StringTest, p: Pos): Boolean =
        t.replacements.any { it.jar == p.n && (it.visitId == v.id || (it.visitId.isBlank() && sameDay(it.at, v.startedAt))) }

    /**
     * Compares the first ten characters. A value shorter than ten never matches, so a blank date
     * is never the same day.
     */
    private fun sameDay(a: String, b: String) = a.length >= 10 && b.length >= 10 && a.take(10) == b.take(10)

    /**
     * Whether the batteries notes say positions gave no reading that have a reading now (and are
     * not waiting for a retest): the notes were written before the readings came in.
     */
    fun staleNoReading(v: Visit): Boolean {
        val text = v.serviceNotes.batteries
        // Quick exit: without the phrase there is nothing to check.
        if (!text.contains("no reading", ignoreCase = true)) return false
        // Only the sentences that say "no reading" are searched for positions.
        return text.split(Regex("(?<=[.!?])\\s+")).filter { it.contains("no reading", ignoreCase = true) }.any { s ->
            positions(s).any { p ->
                val t = v.stringTests.firstOrNull { it.label.equals(p.label, ignoreCase = true) } ?: return@any false
                // A position whose string or reading cannot be found does not make the notes
                // stale.
                val jar = jarOf(v, t, p) ?: return@any false
                // Jars still waiting for a retest keep their "no reading" wording.
                jar.impedanceMilliOhm > 0 && jar.jar !in t.retestJars(v)
            }
        }
    }

    /**
     * The item restated with today's figures: the runtime and load the notes keep in step, and,
     * for an item naming one position, that position's impedance read today.
     */
    fun refreshed(item: String, v: Visit, prev: Visit?): String {
        var out = NotesFigures.refresh(item, v)
        val named = positions(out)
        // The impedance is put in only when exactly one position is named. With none or several,
        // there is no single reading to use.
        if (named.size != 1) return out
        val p = named[0]
        val t = testedToday(v, p.label) ?: return out
        val jar = jarOf(v, t, p)?.takeIf { it.impedanceMilliOhm > 0 } ?: return out
        // Only the first mOhm figure in the item is replaced. Other numbers stay as written.
        out = MOHM.replaceFirst(out, "${fmt(jar.impedanceMilliOhm)} mOhm")
        val ref = spanOf(v, t).reference(t)
        // Only changed when the item already has an "N% of reference" figure. Example: 5.2 mOhm
        // against a reference of 4 gives "130% of reference".
        if (ref > 0) out = PERCENT.replaceFirst(out, "${pct(jar.impedanceMilliOhm / ref)}% of reference")
        return out
    }

    /**
     * Matches figures such as "4.2 mOhm", "4 mohms" and "4.2mΩ".
     */
    private val MOHM = Regex("\\d+(?:\\.\\d+)?\\s*m(?:ohms?|Ω)", RegexOption.IGNORE_CASE)
    private val PERCENT = Regex("\\d+% of reference")

    /**
     * Whether today's work or tests resolved a battery item of the previous report: every
     * position it names was replaced on this visit, or was tested today and reads under the
     * warning level. An item naming no position is never resolved here.
     */
    fun resolvedSince(item: String, v: Visit, prev: Visit?): Boolean =
        resolvedSince(item, v, prev, AssessmentProfile.DEFAULT)

    fun resolvedSince(item: String, v: Visit, prev: Visit?, profile: AssessmentProfile): Boolean {
        val named = positions(item)
        if (named.isEmpty()) return false
        return named.all { p ->
            val test = v.stringTests.firstOrNull { it.label.equals(p.label, ignoreCase = true) } ?: return@all false
            if (replacedToday(v, test, p)) return@all true
            // Otherwise the position needs a reading from a string tested today. A carried-over
            // string or a template sample cannot resolve it.
            val t = testedToday(v, p.label) ?: return@all false
            val jar = jarOf(v, t, p)?.takeIf { it.impedanceMilliOhm > 0 } ?: return@all false
            val ref = spanOf(v, t).reference(t)
            // Without a reference there is no level to compare against, so the item stays
            // unresolved.
            ref > 0 && profile.thresholds(ref).classify(jar.impedanceMilliOhm) == JarStatus.OK
        }
    }

    private fun spanOf(v: Visit, t: StringTest): ReadingSpan = ReadingSpans.of(v, t)

    // ── Action required and the checks on it ────────────────────────────────────

    /** Words that send the reader to the Action Required section. */
    private val POINTS_TO_ACTION = Regex("\\b(?:under|in|see) (?:the )?action required\\b", RegexOption.IGNORE_CASE)

    /** Whether the recommendations point to Action Required while it says there is none. */
    fun actionMissing(v: Visit): Boolean =
        saysNothing(v.actionRequired) && POINTS_TO_ACTION.containsMatchIn(v.customerRecommendations)

    /**
     * Why Action Required may not say there is none: the visit data calls for work (a battery at
     * the replacement level, an immediate finding, an open item of the last report). Null when
     * Action Required has text, or the data calls for nothing, or the job does not carry one.
     */
    fun actionOmitted(v: Visit, prev: Visit?, carriedFrom: Visit?, profile: AssessmentProfile): String? {
        // A non-blank Action Required, or one that is not a "nothing" phrase, is never questioned.
        // PDU visits are skipped.
        if (!saysNothing(v.actionRequired) || v.isPdu) return null
        val job = JobType.forDraft(v)
        // Jobs that change batteries, repairs and call-outs are not held to the drafted action.
        if (job.positive || job.repair || CalloutNotes.layout(v)) return null
        // Drafted without typedAction, so actionRequired holds what the data alone calls for.
        val d = draft(v, prev, profile = profile, carriedFrom = carriedFrom)
        val wanted = items(d.actionRequired)
        if (wanted.isEmpty()) return null
        // A long first item is cut to 87 characters plus "...", keeping the message short.
        val first = wanted.first().let { if (it.length > 90) it.take(87).trimEnd() + "..." else it }
        val more = if (wanted.size > 1) " and ${wanted.size - 1} more" else ""
        return "Action Required says there is none, but the visit data calls for: \"$first\"$more (Notes tab)"
    }

    // ── Battery sentences ─────────────────────────────────────────────────────────

    /** The sentence for a new battery set, for jobs that install one. */
    fun newSetSentence(v: Visit, job: JobType): String {
        val b = v.unit.battery
        // A quantity of zero or less leaves the count out: "a new set of batteries".
        val count = b.totalQuantity.takeIf { it > 0 }?.let { "$it " } ?: ""
        val model = known(b.model).let { if (it.isBlank()) "" else "$it " }
        val set = "a new set of $count${model}batteries"
        // Other jobs capitalise the phrase: "A new set of 40 batteries was installed."
        val lead = if (job == JobType.STARTUP) "The UPS was started up with $set." else "${cap(set)} was installed."
        val code = known(b.dateCode).takeIf { it.isNotBlank() }?.let { " The new batteries are date coded $it." } ?: ""
        // Only readings taken today count. Carried strings, template samples and zero readings are
        // left out.
        val tested = v.stringTests.filter { !it.carriedUnchanged && !ChartImport.isTemplateSample(it) }
            .flatMap { it.jars }.map { it.impedanceMilliOhm }.filter { it > 0 }
        val read = if (tested.isEmpty()) " The new batteries were checked on installation."
        else " The new batteries were measured, reading from ${fmt(tested.min())} to ${fmt(tested.max())} mOhm."
        return lead + code + read
    }

    /** One string's battery results: its sentences, its facts and the work they call for. */
    private class StringResult(
        val sentences: List<String>,
        val facts: List<String>,
        val replace: List<String>,
        val retest: List<String>,
        val positions: Set<Pair<String, Int>>,
    )

    private fun stringResult(v: Visit, t: StringTest, span: ReadingSpan, profile: AssessmentProfile, lithium: Boolean): StringResult {
        /**
         * A multi span names its positions as readings rather than batteries.
         */
        val one = if (span.multi) "reading" else "battery"
        val many = if (span.multi) "readings" else "batteries"
        fun named(ns: List<Int>) = "String ${t.label} ${if (ns.size == 1) one else many} ${and(ns.map { "$it" })}"

        val sentences = mutableListOf<String>()
        val facts = mutableListOf<String>()
        val replace = mutableListOf<String>()
        val retest = mutableListOf<String>()
        val cited = mutableSetOf<Pair<String, Int>>()

        /**
         * An impedance of zero or less means the jar gave no reading.
         */
        val read = t.jars.filter { it.impedanceMilliOhm > 0 }
        val none = t.jars.filter { it.impedanceMilliOhm <= 0 }.map { it.jar }
        val ref = span.reference(t)
        /**
         * A swap belongs to this visit by its visit id, or, when it has none, by being dated the
         * same day.
         */
        val replaced = t.replacements.filter { it.visitId == v.id || (it.visitId.isBlank() && sameDay(it.at, v.startedAt)) }
            .map { it.jar }.distinct().sorted()

        /**
         * An all-unread string gets this one sentence. The per-jar "no reading" lines below need
         * some jar to have read.
         */
        if (read.isEmpty()) {
            sentences += "String ${t.label} gave no impedance readings."
            facts += "String ${t.label}: ${t.jars.size} $many, no impedance reading today"
        } else {
            val lo = read.minOf { it.impedanceMilliOhm }
            val hi = read.maxOf { it.impedanceMilliOhm }
            // The average is over the jars that read, not over every jar in the string.
            val avg = read.sumOf { it.impedanceMilliOhm } / read.size
            val range = if (lo == hi) "${fmt(lo)} mOhm" else "${fmt(lo)} to ${fmt(hi)} mOhm"
            facts += "String ${t.label}: ${read.size} $many read today, impedance $range (average ${fmt(avg)} mOhm)" +
                (if (ref > 0 && !lithium) ", reference ${fmt(ref)} mOhm" else "")
            if (lithium || ref <= 0) {
                sentences += "String ${t.label}: ${read.size} $many were tested, reading $range."
            } else {
                val th = profile.thresholds(ref)
                facts += "String ${t.label} levels: warning ${fmt(th.warningMilliOhm)} mOhm " +
                    "(${pct(th.warningFactor)}% of reference), replacement ${fmt(th.replaceMilliOhm)} mOhm " +
                    "(${pct(th.replaceFactor)}% of reference)"
                // Jars above the replacement level go to Action Required. Warning-level jars go to
                // the retest recommendations.
                val over = read.filter { th.classify(it.impedanceMilliOhm) == JarStatus.REPLACE }
                val warn = read.filter { th.classify(it.impedanceMilliOhm) == JarStatus.WARNING }
                if (over.isEmpty() && warn.isEmpty()) {
                    sentences += "String ${t.label}: all ${read.size} $many tested read within the normal range " +
                        "($range against a reference of ${fmt(ref)} mOhm)."
                } else {
                    sentences += "String ${t.label}: ${read.size} $many were tested, reading $range against a " +
                        "reference of ${fmt(ref)} mOhm."
                }
                if (over.isNotEmpty()) {
                    val ns = over.map { it.jar }
                    sentences += "${named(ns)} ${if (ns.size == 1) "is" else "are"} above the replacement level " +
                        "(${pct(th.replaceFactor)}% of reference), reading ${and(over.map { fmt(it.impedanceMilliOhm) })} mOhm."
                    replace += "Replace ${named(ns)}, which ${if (ns.size == 1) "reads" else "read"} above the replacement level."
                    over.forEach { facts += "String ${t.label} ${one} ${it.jar}: ${fmt(it.impedanceMilliOhm)} mOhm, above the replacement level" }
                    // Positions cited today let a previous report's item about the same positions
                    // give way to today's wording.
                    cited += ns.map { t.label to it }
                }
                if (warn.isNotEmpty()) {
                    val ns = warn.map { it.jar }
                    sentences += "${named(ns)} ${if (ns.size == 1) "is" else "are"} above the warning level " +
                        "(${pct(th.warningFactor)}% of reference), reading ${and(warn.map { fmt(it.impedanceMilliOhm) })} mOhm."
                    retest += "Retest ${named(ns)}, which ${if (ns.size == 1) "reads" else "read"} above the warning level, at the next visit."
                    warn.forEach { facts += "String ${t.label} ${one} ${it.jar}: ${fmt(it.impedanceMilliOhm)} mOhm, above the warning level" }
                    cited += ns.map { t.label to it }
                }
            }
        }
        // Jars waiting for a new battery's first reading are not "no reading".
        val awaiting = none.filter { it in replaced }
        /**
         * A jar that neither read nor was replaced today is reported as missing.
         */
        val missing = none - awaiting.toSet()
        /**
         * Only written when some jar read. A string with no readings already has its own sentence.
         */
        if (missing.isNotEmpty() && read.isNotEmpty()) {
            sentences += "${named(missing)} gave no reading."
            retest += "Retest ${named(missing)}, which gave no reading."
            facts += "${named(missing)}: no impedance reading today"
            cited += missing.map { t.label to it }
        }
        if (replaced.isNotEmpty()) {
            val ns = replaced
            sentences += "${named(ns)} ${if (ns.size == 1) "was" else "were"} replaced on this visit."
            facts += "Replaced on this visit: ${named(ns)}"
        }
        return StringResult(sentences, facts, replace, retest, cited)
    }

    /** The battery test record as a sentence and its facts. */
    private fun batteryTest(r: BatteryTestRecord): Pair<String, List<String>> {
        // An absent record gives a blank sentence, which the draft treats as no battery test.
        if (!r.isPresent) return "" to emptyList()
        val kind = when (r.method) {
            "load" -> "load test"
            "runtime" -> "runtime test"
            "monitor" -> "battery monitor check"
            else -> "battery test"
        }
        val facts = mutableListOf("Battery test today: $kind")
        r.durationMinutes?.let { facts += "Battery test duration: ${fmt(it)} min" }
        r.loadPercent?.let { facts += "Battery test load: ${fmt(it)} percent" }
        r.startVolts?.let { facts += "Battery test start voltage: ${fmt(it)} V" }
        r.endVolts?.let { facts += "Battery test end voltage: ${fmt(it)} V" }
        if (r.result.isNotBlank()) facts += "Battery test result: ${r.result.trim()}"
        val detail = listOfNotNull(
            r.durationMinutes?.let { "ran for ${fmt(it)} min" },
            r.loadPercent?.let { "at about ${fmt(it)} percent load" },
            if (r.startVolts != null && r.endVolts != null) "with the battery voltage going from ${fmt(r.startVolts)} to ${fmt(r.endVolts)} V" else null,
        )
        // Example: 30 min, 50 percent and result "Pass." give "A load test was performed and ran
        // for 30 min at about 50 percent load; result: Pass."
        val result = r.result.trim().trimEnd('.').takeIf { it.isNotBlank() }?.let { "; result: $it" } ?: ""
        val sentence = "A $kind was performed" + (if (detail.isEmpty()) "" else " and ${detail.joinToString(" ")}") + "$result."
        return sentence to facts
    }

    // ── The draft ────────────────────────────────────────────────────────────────

    /**
     * The service notes drafted from the visit's data. [forecast] gives the outlook and tells a
     * lithium set (its own facts stay with it); [carriedFrom] is the visit the readings were
     * carried over from; [typedAction] is the
     * technician's own Action Required, which the draft then keeps as it is.
     */
    fun draft(
        v: Visit,
        previous: Visit?,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        forecast: BatteryForecast.Forecast? = null,
        carriedFrom: Visit? = null,
        typedAction: String? = null,
    ): Draft {
        // PDU visits are drafted elsewhere. Their recommendations are joined with the other
        // recommendations, as the draft below does.
        if (v.isPdu) {
            val d = PduNarrative.draft(v, previous, typedAction)
            return d.copy(recommendations = joined(listOf(d.recommendations, d.otherRecommendations)))
        }
        val job = JobType.forDraft(v)
        val callout = CalloutNotes.layout(v)
        val facts = mutableListOf<String>()
        val u = v.unit
        val unitName = listOf(u.make, u.series, u.model).filter { it.isNotBlank() }.joinToString(" ")
        facts += "Job type: ${job.label}" + (if (callout) " (call-out)" else "")
        if (unitName.isNotBlank()) facts += "Unit: $unitName" + (u.kva?.let { ", ${fmt(it)} kVA" } ?: "")

        // Blank section notes are dropped, so they read as absent in the when-branches below.
        val notes = v.sectionIssues.mapValues { it.value.trim() }.filterValues { it.isNotBlank() }
        val recorded = NarrativeChecks.handListed(v, previous)
        recorded.forEach { facts += "Checklist: ${it.item}" }

        // ---- findings and the carried items -------------------------------------------
        val open = v.findings.filter { it.isOpen && it.title.isNotBlank() }
        // The priority name prints in lower case with spaces, so IMMEDIATE reads "immediate".
        open.forEach { facts += "Open finding (${it.priority.name.lowercase(Locale.ROOT).replace('_', ' ')}): ${it.title.trim()}" }
        fun item(f: Finding) = "${f.title.trim().trimEnd('.')}."

        // ---- inspection ---------------------------------------------------------------
        val issues = listOfNotNull(notes["inspection"]?.trimEnd('.'))
        issues.forEach { facts += "Inspection issue: $it" }
        // When anything calls for action, the opening does not claim that no problems were found.
        val actionNeeded = open.isNotEmpty() ||
            !(typedAction.isNullOrBlank() || saysNothing(typedAction)) ||
            recorded.any { it.problem }
        val opening = when {
            issues.isNotEmpty() -> "Visual inspection found: ${issues.joinToString("; ")}."
            actionNeeded -> "A visual inspection of the UPS and the surrounding area was carried out."
            else -> "A visual inspection of the UPS and the surrounding area was carried out, and no problems were found."
        }
        val thermal = NarrativeChecks.inspection(v, previous)
        thermal.forEach { facts += "Inspection: $it" }
        val inspection = (listOf(opening) + thermal).joinToString(" ")

        // ---- measurements -------------------------------------------------------------
        val m = NarrativeReadings.measured(v, previous, carriedFrom)
        facts += m.facts
        val measurements = buildString {
            append(
                when {
                    // The technician's own measurement notes take the place of the drafted opening
                    // sentence.
                    notes["measurements"] != null -> notes.getValue("measurements").trimEnd('.') + "."
                    m.anyToday && m.sides.isNotEmpty() -> "The ${and(m.sides)} readings were recorded."
                    m.anyToday -> "The operating parameters were recorded."
                    // Readings carried over from an earlier visit are not reported as taken today.
                    NarrativeReadings.carriedCount(v, previous, carriedFrom) > 0 ->
                        "No new operating parameters were recorded on this visit."
                    else -> "No operating parameters were recorded on this visit."
                }
            )
            m.sentences.forEach { append(' ').append(it) }
            val rt = NotesFigures.runtime(v)
            // Jobs that change batteries do not cite a runtime.
            if (rt.isNotEmpty() && !job.positive) {
                facts += "Battery runtime on file: $rt" + (if (v.runtimeSource.isNotBlank()) " (source: ${v.runtimeSource})" else "")
                append(' ').append(
                    if (v.runtimeSource == "display") "The UPS shows a battery runtime of $rt at this load."
                    else "The estimated battery runtime at this load is ${NotesFigures.about(rt)}."
                )
            }
            // Added unless a listed checklist item is one of the work items.
            if (recorded.none { it.itemId in NarrativeChecks.WORK_ITEMS }) append(" No adjustments were needed.")
        }.trim()

        // ---- batteries ----------------------------------------------------------------
        val lithium = forecast?.lithium == true
        // Without a forecast, null is passed rather than false.
        val spans = ReadingSpans.forVisit(v, if (forecast != null) lithium else null)
        // Same rule as testedToday: only strings tested today with jars, and no template samples.
        val today = v.stringTests.filter { !it.carriedUnchanged && it.jars.isNotEmpty() && !ChartImport.isTemplateSample(it) }
        val results = today.map { stringResult(v, it, spans[it.label] ?: ReadingSpan.SINGLE, profile, lithium) }
        results.forEach { facts += it.facts }
        val (testSentence, testFacts) = batteryTest(v.batteryTest)
        facts += testFacts
        val batteries = when {
            job.positive -> JobType.positiveBatteriesNote(v, job)
            results.isEmpty() && testSentence.isBlank() -> "The batteries were not tested on this visit."
            else -> (results.flatMap { it.sentences } + listOfNotNull(testSentence.takeIf { it.isNotBlank() }))
                .joinToString(" ")
        }.let { b -> notes["batteries"]?.let { "${it.trimEnd('.')}. $b".trim() } ?: b }
        val todayCited = results.flatMap { it.positions }.toSet()

        // Positive jobs, repairs and call-outs print no outlook.
        val outlook = if (job.positive || job.repair || callout) "" else forecast?.text.orEmpty()

        // ---- checklist ----------------------------------------------------------------
        val flaggedIds = v.checklist.filter { it.flagged }.map { it.itemId }.toSet()
        val checklist = NarrativeChecks.paragraph(
            notes["checklist"],
            if (v.checklistAllNormal) recorded.filter { it.itemId in flaggedIds } else recorded,
            v.notTested,
        )

        // ---- event log ----------------------------------------------------------------
        val eventText = v.parameters["event"]?.trim().orEmpty()
            .takeIf { v.parameterSources["event"] != VisitFactory.CARRIED }.orEmpty()
        val notable = if (eventText.isBlank() || meansNothing(eventText)) "" else EventLog.notableText(eventText)
        val events = when {
            notes["events"] != null -> "The event log was reviewed and showed the following: ${notes.getValue("events").trimEnd('.')}."
            notable.isNotBlank() -> "The event log was reviewed and showed the following: ${notable.trimEnd('.')}."
            eventText.isNotBlank() -> "The event log was reviewed and showed no significant events."
            else -> ""
        }
        // If EventLog.of throws, there are no log facts. The raw event text then becomes the fact
        // instead.
        val logFacts = runCatching { EventLog.of(v, previous, events) }.getOrNull()?.facts.orEmpty()
        logFacts.forEach { facts += "Event log: $it" }
        if (logFacts.isEmpty() && eventText.isNotBlank()) facts += "Event log today: $eventText"

        // ---- the previous report's items ------------------------------------------------
        val carriedActionText = v.previousActionRequired.ifBlank { previous?.actionRequired.orEmpty() }
        // Without a previous visit, the text is itemised without the carried-text filtering.
        val prevAction = if (previous != null) items(carriedText(carriedActionText, previous, "actionRequired"))
            else items(carriedActionText)
        val prevRecs = previous?.let { items(carriedText(it.customerRecommendations, it, "recommendations")) }.orEmpty()
        // Positive jobs resolve nothing. Duplicates are compared by their normalised wording.
        val resolved = if (job.positive) emptyList()
            else (prevAction + prevRecs).filter { resolvedSince(it, v, previous, profile) }.distinctBy(::norm)
        // An old battery item whose positions today's results name again is replaced by today's wording.
        fun restated(item: String) = positions(item).let { ps ->
            ps.isNotEmpty() && ps.all { p -> todayCited.any { it.first.equals(p.label, ignoreCase = true) && it.second == p.n } }
        }
        // Kept items are restated with today's runtime, load and impedance figures.
        val keptAction = prevAction.filterNot { it in resolved || restated(it) }.map { refreshed(it, v, previous) }
        val keptRecs = prevRecs.filterNot { it in resolved || restated(it) }.map { refreshed(it, v, previous) }
        keptAction.forEach { facts += "Still outstanding from the previous report (action): $it" }
        keptRecs.forEach { facts += "Still outstanding from the previous report (recommendation): $it" }
        resolved.forEach { facts += "Resolved since the previous report: $it" }

        // ---- action required and recommendations --------------------------------------------
        val batteryAction = if (job.positive) emptyList() else results.flatMap { it.replace }
        val batteryRecs = if (job.positive) emptyList() else results.flatMap { it.retest }
        val actionRequired = when {
            // A typed Action Required is used as typed, even when it is blank.
            typedAction != null -> typedAction.trim()
            else -> distinct(
                keptAction + open.filter { it.priority == Priority.IMMEDIATE }.map(::item) + batteryAction
            ).joinToString(" ")
        }
        val otherRecs = open.filter { it.priority != Priority.IMMEDIATE }.map(::item)
        val inAction = items(actionRequired).map(::norm).toSet()
        // A recommendation already in Action Required, compared by normalised wording, is left
        // out.
        val recommendations = distinct(batteryRecs + keptRecs + otherRecs).filterNot { norm(it) in inAction }.joinToString(" ")

        // Jobs whose notes come only from typing, repairs and call-outs get no drafted sections.
        val typedSections = job.typedNotesOnly || job.repair || callout
        val d = Draft(
            inspection = if (typedSections) "" else inspection,
            measurements = if (typedSections) "" else measurements,
            diagnosis = if (job.repair) v.serviceNotes.diagnosis else "",
            batteries = if (job.typedNotesOnly) JobType.typedNotes(v) else if (typedSections) "" else batteries,
            checklist = if (typedSections) "" else checklist,
            outlook = outlook,
            events = if (typedSections) "" else events,
            facts = facts,
            recommendations = recommendations,
            otherRecommendations = otherRecs.joinToString(" "),
            actionRequired = actionRequired,
            jobType = job,
            callout = callout,
            observations = recorded.map { it.item },
            resolvedBatteryItems = resolved,
        )
        // TechStated.into runs last, so it sees every drafted section.
        return TechStated.into(d, v)
    }

    // ── What prints ──────────────────────────────────────────────────────────────

    /**
     * The visit as its report prints it: topic sentences handled by the checklist table are
     * stripped from the notes ([NotesTopics.printable]), the derived runtime and load figures
     * follow today's fields ([NotesFigures.refresh]), and a job that changes batteries prints
     * its battery note ([JobType.positiveBatteriesNote]). [history] is the unit's visits; the
     * printed text depends on this visit alone.
     */
    @Suppress("UNUSED_PARAMETER")
    fun printable(v: Visit, history: List<Visit> = emptyList()): Visit {
        val stripped = NotesTopics.printable(v)
        val job = JobType.forReport(v)
        val measurements = NotesFigures.tilde(NotesFigures.refresh(stripped.measurements, v))
        val batteries = if (job.positive && !v.isPdu) JobType.positiveBatteriesNote(v, job) else stripped.batteries
        val out = stripped.copy(measurements = measurements, batteries = batteries)
        // The same instance comes back when the printed notes equal the stored ones.
        return if (out == v.serviceNotes) v else v.copy(serviceNotes = out)
    }

    /** What the checklist section of the notes shows for the visit as it stands. */
    fun checklistShown(v: Visit): String {
        // With no previous visit, only what this visit holds is listed.
        val listed = NarrativeChecks.handListed(v, null)
        val flagged = v.checklist.filter { it.flagged }.map { it.itemId }.toSet()
        return NarrativeChecks.paragraph(
            v.sectionIssues["checklist"]?.trim()?.takeIf { it.isNotBlank() },
            if (v.checklistAllNormal) listed.filter { it.itemId in flagged } else listed,
            v.notTested,
        )
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private fun norm(s: String) = s.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), " ").trim()

    /**
     * Blank items are dropped. Of items that normalise alike, the first is kept.
     */
    private fun distinct(items: List<String>): List<String> =
        items.filter { it.isNotBlank() }.distinctBy(::norm)

    private fun joined(parts: List<String>) = parts.map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ")

    private fun cap(s: String) = s.replaceFirstChar { it.uppercaseChar() }

    /**
     * Example: ["3", "5", "7"] gives "3, 5 and 7".
     */
    private fun and(items: List<String>): String = when (items.size) {
        0 -> ""
        1 -> items[0]
        else -> items.dropLast(1).joinToString(", ") + " and " + items.last()
    }

    /** Up to two decimals, trailing zeros dropped: 4.0 gives "4", 4.125 gives "4.13". */
    private fun fmt(d: Double): String =
        BigDecimal(d.toString()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** A ratio as a whole percentage, rounded down so a cited percentage never overstates it. */
    private fun pct(ratio: Double): String = "${kotlin.math.floor(ratio * 100 + 1e-9).toLong()}"
}
