package com.rentania.upspm.core.visit

import com.rentania.upspm.core.thermal.ThermalCaption

/** Turns checklist answers into sentences for the visit narrative. */
object NarrativeChecks {

    enum class Answer {
        GOOD,
        INACCESSIBLE,
        NONE,
        OTHER
    }

    /** A plain acknowledgment: good, fine, ok, passed and the like. */
    private val GOOD = Regex(
        "^((?:in )?good condition|acceptable|satisfactory|good|yes|ok|okay|fine|normal|pass|passed|" +
            "working|like new|new|" +
            "no issues?|no issues found|no problems?( found)?|none found|" +
            "synchronized|synced|in sync|balanced|clean|" +
            "inspected|no hot spots|transferred ok|simulated ok|online|successful|" +
            "tight|secure|updated|done|checked|functional|functioning)\\b",
        RegexOption.IGNORE_CASE
    )

    /** No-problem answers for the items where "no" is the good answer. */
    private val NO_PROBLEM = Regex(
        "^(no (?:issues?|problems?)(?: found)?|no signs present|no signs?|none found|not present|none|no|n)\\b" +
            "(?!\\s*(,|-)?\\s*(see|but|except))",
        RegexOption.IGNORE_CASE
    )

    /** Nothing was done; not a finding. */
    private val SKIP = Regex(
        "^(n/?a|na|not tested|not done|not performed|not checked|not needed|not necessary|" +
            "not required|unknown|none(?!\\s+found)|no outage|not bypassed|not transferred|not restarted|" +
            "not monitored|not applicable|-+)(?:\\b|(?<=-)$)",
        RegexOption.IGNORE_CASE
    )

    private val INACCESSIBLE = Regex("^(inaccessible|not accessible|no access)\\b", RegexOption.IGNORE_CASE)

    /** The plain "good" answers the no-problem items also allow. */
    private val PLAIN_GOOD = Regex("^(good|ok|okay|fine|normal|clean)\\b", RegexOption.IGNORE_CASE)

    /** Items where a "no" answer is the good one. */
    private val NO_GOOD_ITEMS = setOf(
        "terminal_corrosion",
        "ground_fault",
        "batt_condition"
    )

    /** Filler words left after the leading answer, which carry no remark. */
    private val FILLER_REMARK = Regex(
        "^(?:(?:found|noted|present|seen|signs?|of|detected|observed|visible|ok|okay|good|fine|all|" +
            "at this time|today|checked|verified)\\b[\\s,.;:()-]*)+",
        RegexOption.IGNORE_CASE
    )

    /** Items whose answer may name work done. */
    val WORK_ITEMS = setOf(
        "hc_connections",
        "batt_connections",
        "cleaning",
        "calibration",
        "pdu_connections",
        "pdu_cleaning"
    )

    const val AIR_FILTERS = "air_filters"

    const val NOTHING_LISTED = "There were no items requiring attention."

    /** The closing line after the listed findings. */
    const val NOTHING_ELSE = "There were no other items requiring attention."

    /** Components reported as working, with their names in the letter. */
    private val WORKING = linkedMapOf(
        "displays" to "the display",
        "fans" to "the cooling fans",
        "power_supplies" to "the power supplies",
        "rectifier" to "the rectifier",
        "remote_alarms" to "remote communication"
    )

    private val CONDITION = linkedMapOf(
        "dc_capacitors" to "the DC capacitors",
        "ac_capacitors" to "the AC capacitors",
        "transistors" to "the transistors and snubber boards",
        "harmonic_filter" to "the harmonic filter",
        "cables" to "the cables",
        "hc_connections" to "the power connections"
    )

    private val NAMES = WORKING + CONDITION + mapOf("covers" to "the interior components")

    /** Words that name each component in a report written by hand. */
    private val PART_WORDS = mapOf(
        "displays" to "display|screen|\\blcd\\b|\\bhmi\\b",
        "fans" to "\\bfans?\\b",
        "power_supplies" to "power suppl",
        "rectifier" to "rectifier",
        "remote_alarms" to "remote|snmp|network card|web card|communication",
        "dc_capacitors" to "\\bdc\\b[^.]{0,20}capacitor|(?<!\\bac )capacitor",
        "ac_capacitors" to "\\bac\\b[^.]{0,20}capacitor",
        "transistors" to "transistor|snubber|\\bigbts?\\b|\\bscrs?\\b",
        "harmonic_filter" to "harmonic",
        "cables" to "(?<!ethernet |network |communication |data |usb |serial )\\bcables?\\b",
        "hc_connections" to "(?<!battery )\\bconnections?\\b|\\blugs?\\b"
    ).mapValues { Regex(it.value, RegexOption.IGNORE_CASE) }

    /** A word that marks a fault in a remark. */
    private val FAULT =
        Regex(
            "\\b(?:fail\\w*|noisy|noise|loud|bad|broken|damaged?|crack\\w*|leak\\w*|swell\\w*|bulg\\w*|" +
                "alarms?|fault\\w*|errors?|worn|burn\\w*|not working|inoperable|missing|dead|weak|" +
                "corrosion|corroded|overheat\\w*|tripped|wear|aging|aged|deteriorat\\w*|rust\\w*)\\b",
            RegexOption.IGNORE_CASE
        )

    /** "no evidence of wear, good condition": a confirmed negative, not a finding. */
    private val NEGATED = Regex("^(?:no|none|not|without)\\b", RegexOption.IGNORE_CASE)

    private val FACT_ITEMS = setOf("batt_date", "ripple")
    private val CONCERNS = setOf("concerns", "pdu_concerns")
    private val ENVIRONMENT = setOf("environment", "pdu_environment")

    /** Thermal scan items; listed only when an infrared photo was taken. */
    private val THERMAL_ITEMS = setOf("thermal_scan", "pdu_thermal")

    private val GOOD_CONDITION = Regex(
        "^(?:(?:in )?good condition|acceptable|satisfactory|fine|normal|clean)\\b",
        RegexOption.IGNORE_CASE
    )

    private val NO_SIGNS =
        Regex(
            "^no\\s+(?:signs?|evidence|visible|issues?|problems?|leak\\w*|swell\\w*|bulg\\w*|" +
                "damage|corrosion|hot spots?)\\b(?![^.;]*\\b(?:but|except|see)\\b)",
            RegexOption.IGNORE_CASE
        )

    private val NO_CONCERN = Regex("^(none|no|n/a|na|nothing)\\b", RegexOption.IGNORE_CASE)

    /** What each item is called in the letter, instead of its long checklist wording. */
    private val SHORT = mapOf(
        "concerns" to "Client concerns",
        "breakers_labeled" to "Breakers labeled",
        "environment" to "Environment",
        "system_status" to "System status",
        "record_parameters" to "Operating parameters recorded",
        "event_logs" to "Event history logs",
        "static_switch" to "Static switch transfer to bypass",
        "hc_connections" to "High-current power and battery connections",
        "thermal_scan" to "Thermal scan",
        "dc_capacitors" to "DC capacitors",
        "transistors" to "Rectifier and inverter transistors",
        "transfer" to "Transfer and re-transfer",
        "sync" to "Inverter and bypass synchronization",
        "rectifier" to "Rectifier and charger",
        "harmonic_filter" to "Harmonic filter",
        "batt_connections" to "Battery connections",
        "batt_condition" to "Battery leaking, swelling or venting",
        "batt_date" to "Battery date",
        "batt_test" to "Battery test",
        "power_check" to "Power check",
        "remote_alarms" to "Remote alarms and communication",
        "other_tests" to "Other tests",
        "one_line" to "One-line diagram and bypass procedures posted",
        "displays" to "Displays",
        "calibration" to "Calibration",
        "covers" to "Interior components",
        "cables" to "Cables and plugs",
        "ac_capacitors" to "AC capacitors",
        "cleaning" to "Internal cleaning",
        "self_tests" to "Self-tests",
        "power_supplies" to "Power supplies",
        "balanced_input" to "Input current balance",
        "fans" to "Fans",
        "terminal_corrosion" to "Battery terminal corrosion",
        "ground_fault" to "Battery ground fault",
        "rack" to "Battery rack or cabinet",
        "ripple" to "Charger ripple current",
        "params_normal" to "System parameters normal",
        "sticker" to "Service record sticker",
        "pdu_concerns" to "Client concerns",
        "pdu_environment" to "Environment",
        "pdu_status" to "System status",
        "pdu_display" to "Display and alarms",
        "pdu_record" to "Operating parameters recorded",
        "pdu_connections" to "Breakers and connections",
        "pdu_thermal" to "Thermal scan",
        "pdu_transformer" to "Transformer",
        "pdu_neutral_ground" to "Neutral and ground current",
        "pdu_balance" to "Panel load balance",
        "pdu_breaker_load" to "Breakers under 80% load",
        "pdu_labels" to "Labels, panel schedules and EPO",
        "pdu_cleaning" to "Cleaning",
        "pdu_params_normal" to "System parameters normal",
        "pdu_other" to "Other tests",
        "pdu_sticker" to "Service record sticker"
    )

    /** A remark that names work done: it answers "what happened", not "how did it go". */
    private val WORK = Regex(
        "^(torqued|tightened|cleaned|vacuumed|replaced|changed|calibrated|adjusted|re-?calibrated|done|yes)\\b",
        RegexOption.IGNORE_CASE
    )

    /** How a checklist answer reads, so the narrative can tell the done from the undone. */
    fun answer(id: String, comment: String): Answer {
        // Strips surrounding space and any trailing periods, so "Good." and "good" read alike;
        // every other function repeats this trim so they classify the same text.
        val c = comment.trim().trimEnd('.').trim()
        if (c.isBlank()) return Answer.NONE
        if (INACCESSIBLE.containsMatchIn(c)) return Answer.INACCESSIBLE
        // For these items "no" means nothing is wrong, so NO_PROBLEM and PLAIN_GOOD are tried
        // before SKIP; otherwise "none" or "no" would be read as not done.
        if (id in NO_GOOD_ITEMS) {
            return when {
                NO_PROBLEM.containsMatchIn(c) || PLAIN_GOOD.containsMatchIn(c) -> Answer.GOOD
                SKIP.containsMatchIn(c) -> Answer.NONE

                else -> Answer.OTHER
            }
        }
        // SKIP runs before GOOD so that "none" and "not checked" count as not done; GOOD also
        // matches "none found", which SKIP does not, since its "none" may not be followed by
        // " found".
        if (SKIP.containsMatchIn(c)) return Answer.NONE
        if (GOOD.containsMatchIn(c)) return Answer.GOOD
        return Answer.OTHER
    }

    /**
     * Returns whatever follows the leading good answer, e.g. "ok, replaced fan" gives "replaced
     * fan". Empty unless the answer is GOOD or nothing but filler follows.
     */
    fun remark(id: String, comment: String): String {
        val c = comment.trim().trimEnd('.').trim()
        if (answer(id, c) != Answer.GOOD) return ""
        // NO_PROBLEM and PLAIN_GOOD can both match at the start; the longer match is kept so that
        // the remark begins after the whole answer, e.g. after "no issues found" rather than after
        // "no".
        val lead = if (id in NO_GOOD_ITEMS) {
            listOf(NO_PROBLEM, PLAIN_GOOD)
                .mapNotNull { it.find(c) }
                .maxByOrNull { it.range.last }
        } else {
            GOOD.find(c)
        } ?: return ""
        // The leading match ends at a word boundary, so the cut starts just after it; punctuation
        // and brackets left over between the answer and the remark are trimmed off.
        val after = c.substring(lead.range.last + 1).trim().trim('(', ')', ',', ';', ':', '-', '.', ' ')
        // A leading "and" is kept by joining the remark back onto the matched answer.
        val startsWithAnd = Regex("^and\\b", RegexOption.IGNORE_CASE).containsMatchIn(after)
        // A leading "and" is removed before filler stripping, so "and checked" still loses
        // "checked"; startsWithAnd remembers it for rejoining below.
        val kept = FILLER_REMARK.replace(after.replace(Regex("^and\\b\\s*", RegexOption.IGNORE_CASE), ""), "")
            .trim()
            .trim('(', ')', ',', ';', ':', '-', '.', ' ')
            .trim()
        // A remark with no letters, such as "-" or "100", is dropped.
        if (kept.isBlank() || kept.none(Char::isLetter)) return ""
        val reattached = if (startsWithAnd) "${lead.value.trim()} and $kept" else kept
        // Keeps the case when the second letter is capital, as in acronyms like "UPS"; otherwise
        // the first letter is lowered so the remark reads inside a sentence.
        if (reattached.length > 1 && reattached[1].isUpperCase()) return reattached
        return reattached.replaceFirstChar { it.lowercase() }
    }

    /** The text with the answer's remark in parentheses, if there is one. */
    private fun withRemark(shown: String, itemId: String, comment: String): String {
        val r = remark(itemId, comment)
        return if (r.isBlank()) shown else "$shown ($r)"
    }

    /** The verb for a name, by its plural ending. */
    private fun isAre(noun: String): String = if (noun.endsWith("s")) "are" else "is"

    /** The remark in parentheses, or after a semicolon when it is more than one word. */
    private fun withNote(shown: String, remark: String): String =
        if (remark.contains(' ')) "$shown; $remark." else "$shown ($remark)."

    /**
     * Joins with commas and a final "and" without an Oxford comma: ["a","b","c"] gives "a, b and
     * c".
     */
    private fun and(items: List<String>) =
        when (items.size) {
            0 -> ""
            1 -> items[0]
            else -> "${items.dropLast(1).joinToString(", ")} and ${items.last()}"
        }

    private fun cap(s: String) = s.replaceFirstChar { it.uppercase() }

    /**
     * Whether the comment reports a fault: a fault word, not negated, in the remark of a good
     * answer or in an other answer. For the no-problem items any other answer is a fault.
     */
    internal fun faulty(id: String, comment: String): Boolean {
        val c = comment.trim().trimEnd('.').trim()
        val answer = answer(id, c)
        // Checked before any fault words, so "alarm not active" is never a fault even though
        // "alarm" is in FAULT.
        if (NOT_ACTIVE.containsMatchIn(c)) return false
        // For the no-problem items anything outside the no, good and skip answers counts as a
        // fault, whether or not it has a fault word.
        if (id in NO_GOOD_ITEMS) return answer == Answer.OTHER
        return if (answer == Answer.GOOD) {
            val r = remark(id, c)
            // NEGATED only looks at the start of the remark: "no evidence of wear" is not a fault,
            // but "wear, no leak" is.
            r.isNotBlank() && FAULT.containsMatchIn(r) && !NEGATED.containsMatchIn(r)
        } else {
            answer == Answer.OTHER && FAULT.containsMatchIn(c) && !NEGATED.containsMatchIn(c)
        }
    }

    /** Says nothing is active or no action was needed; never a fault. */
    private val NOT_ACTIVE = Regex(
        "\\b(?:nothing|not|no longer) active\\b|\\bno action\\b",
        RegexOption.IGNORE_CASE
    )

    /** The letter names of the components a hand-written text mentions, apart from [except]. */
    fun namedParts(named: String, except: Set<String> = emptySet()): List<String> =
        PART_WORDS
            .filter { (id, words) -> id !in except && words.containsMatchIn(named) }
            .keys
            .map { NAMES.getValue(it) }

    /** Ids of the items answered good. */
    fun answeredGood(visit: Visit, previous: Visit?): Set<String> =
        answers(visit, previous).values
            .filter { answer(it.itemId, it.comment) == Answer.GOOD }
            .map { it.itemId }
            .toSet()

    /** Sentences on the thermal scan and the infrared readings. */
    fun inspection(visit: Visit, previous: Visit?): List<String> {
        val out = mutableListOf<String>()
        // Null when there is no unflagged thermal_scan entry; the no-hot-spots sentence then never
        // appears.
        val scan = answers(visit, previous)["thermal_scan"]?.let { answer("thermal_scan", it.comment) }
        // A good scan answer alone is not enough; at least one infrared photo has to back the
        // sentence.
        if (scan == Answer.GOOD && visit.photos.any { it.kind == PhotoKind.INFRARED }) {
            out += "A thermal scan found no hot spots."
        }
        // Infrared photos without a reading are left out of the temperature sentences but still
        // count toward `scan` above.
        val ir = visit.photos.filter { it.kind == PhotoKind.INFRARED && it.temperatureC != null }
        when {
            ir.size == 1 -> {
                val p = ir[0]
                // The caption is read as part of the sentence, e.g. "Rectifier." gives "of the
                // rectifier".
                val on = if (p.caption.isNotBlank()) " of the ${p.caption.trim().trimEnd('.').replaceFirstChar { it.lowercase() }}" else ""
                out += "The infrared image$on read ${fmt(p.temperatureC!!)} \u00b0C."
            }

            // With several readings only the range is given, e.g. 31.5 and 40.0 give "31.5 to 40
            // °C".
            ir.size > 1 -> {
                val lo = ir.minOf { it.temperatureC!! }
                val hi = ir.maxOf { it.temperatureC!! }
                out += "The infrared images read ${fmt(lo)} to ${fmt(hi)} \u00b0C."
            }
        }
        ThermalCaption.notesSentence(visit.photos)?.let { out += it }
        return out
    }

    /** This visit's unflagged entries, by item id. */
    fun answers(visit: Visit, previous: Visit?): Map<String, ChecklistEntry> =
        visit.checklist.filterNot { it.flagged }.associateBy { it.itemId }

    private fun itemOf(visit: Visit, id: String) =
        Checklist.itemsFor(visit.unit).firstOrNull { it.id == id } ?: Checklist.byId[id]

    /** Whether the comment was written by hand rather than carried over. */
    fun byHand(e: ChecklistEntry, previous: Visit?): Boolean {
        // A comment with a beforeNormal value is never treated as written by hand, and neither is
        // a blank one.
        if (e.comment.isBlank() || e.beforeNormal != null) return false
        // A non-blank keptComment equal to the current comment counts as written by hand, without
        // checking the previous visit.
        if (e.keptComment.isNotBlank() && e.keptComment == e.comment) return true
        return !Checklist.stillCarried(e, previous?.checklist?.associate { it.itemId to it.comment } ?: emptyMap())
    }

    /** Whether the comment is worth listing. */
    fun notable(visit: Visit, id: String, comment: String): Boolean {
        val c = comment.trim().trimEnd('.').trim()
        // A blank or dash-only answer means not applicable.
        if (c.isBlank() || c.all { it == '-' } || id in FACT_ITEMS) return false
        val item = itemOf(visit, id)
        // An answer equal to the item's normal answer, ignoring case and a trailing period, is
        // never listed.
        if (item != null && c.equals(Checklist.normalAnswer(item, visit.unit).trim().trimEnd('.'), ignoreCase = true)) return false
        // A concern counts unless it says there is none.
        if (id in CONCERNS) return !NO_CONCERN.containsMatchIn(c)
        // Environment is listed only when Checklist.positive rejects it; an unknown item is never
        // listed.
        if (id in ENVIRONMENT) return item != null && !Checklist.positive(item, c, visit.unit)
        if (
            id in NO_GOOD_ITEMS &&
            GOOD_CONDITION.containsMatchIn(c) &&
            !FAULT.containsMatchIn(c)
        ) return false
        // "no signs of leaking" and the like are not listed unless a later "but", "except" or
        // "see" appears in the same clause.
        if (NO_SIGNS.containsMatchIn(c)) return false
        return when (answer(id, c)) {
            Answer.NONE -> false
            Answer.GOOD -> remark(id, c).isNotBlank()
            Answer.OTHER, Answer.INACCESSIBLE -> true
        }
    }

    /** The entries to list: flagged ones and notable ones written by hand. */
    fun handListed(visit: Visit, previous: Visit?, except: Set<String> = emptySet()): List<Listed> {
        // Thermal items are listed only when an infrared photo exists, matching the rule in
        // inspection.
        val scanned = visit.photos.any { it.kind == PhotoKind.INFRARED }
        val checklist = Checklist.itemsFor(visit.unit).map { it.id }.toSet()
        return visit.checklist
            .filter {
                // A flagged entry is listed even if unremarkable; an unflagged one must be both
                // written by hand and notable.
                it.itemId != AIR_FILTERS &&
                    it.itemId !in NotesTopics.ITEMS &&
                    it.itemId in checklist &&
                    it.itemId !in except &&
                    (scanned || it.itemId !in THERMAL_ITEMS) &&
                    (it.flagged || (byHand(it, previous) && notable(visit, it.itemId, it.comment)))
            }
            .map {
                val c = it.comment.trim().trimEnd('.').trim()
                val name = SHORT[it.itemId]
                    ?: itemOf(visit, it.itemId)?.text?.trimEnd('.', ' ')
                    ?: it.itemId
                val mark = when {
                    c.isBlank() -> "needs attention"
                    // The comment is kept as it is when its second letter is capital, just as in
                    // remark.
                    c.length > 1 && c[1].isUpperCase() -> c

                    else -> c.replaceFirstChar { first -> first.lowercase() }
                }
                // A problem is a flagged entry, a fault, an inaccessible item, or an OTHER answer
                // that Checklist.positive rejects and that does not start by naming work such as
                // "torqued".
                val problem = it.flagged ||
                    faulty(it.itemId, c) ||
                    answer(it.itemId, c) == Answer.INACCESSIBLE ||
                    // A concern is not a fault by itself.
                    (
                        it.itemId !in CONCERNS &&
                            itemOf(visit, it.itemId)?.let { item -> !Checklist.positive(item, c, visit.unit) } == true &&
                            answer(it.itemId, c) == Answer.OTHER &&
                            !WORK.containsMatchIn(c)
                        )
                Listed(it.itemId, "$name: $mark.", problem)
            }
    }

    /** A listed item; [text] is its sentence, [item] the same without the closing period. */
    data class Listed(val itemId: String, val text: String, val problem: Boolean) {
        val item: String get() = text.trimEnd('.')
    }

    fun paragraph(
        found: String?,
        listed: List<Listed>,
        notTested: String
    ): String {
        // An empty or blank found gives no note; otherwise it ends with exactly one period.
        val note = found?.trim()?.trimEnd('.')?.takeIf { it.isNotBlank() }?.let { "$it." }
        val findings = listOfNotNull(note) + listed.map { it.text }
        val tested = notTested.trim().trimEnd('.').takeIf { it.isNotBlank() }
            ?.let { "Not tested this visit: $it." }
        val closing = listOfNotNull(tested)
        // With no findings the paragraph opens with NOTHING_LISTED; otherwise the findings are
        // followed by NOTHING_ELSE. The not-tested sentence, if any, always comes last.
        return (if (findings.isEmpty()) listOf(NOTHING_LISTED) else findings + NOTHING_ELSE)
            .joinToString(" ") + if (closing.isEmpty()) "" else " " + closing.joinToString(" ")
    }

    /**
     * Whole numbers print without ".0", so 40.0 gives "40" and 40.5 stays "40.5".
     */
    private fun fmt(d: Double) = if (d == Math.floor(d)) d.toLong().toString() else d.toString()
}
