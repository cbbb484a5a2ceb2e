package com.rentania.upspm.core.ai

import com.rentania.upspm.core.report.ChartGroups
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Reads battery-chart split requests from technician text,
 * such as "split into 2 graphs".
 *
 * Clear split requests give a split size; requests that mention the charts
 * but cannot be read safely give [Unsure].
 */
object ChartRequest {

    sealed interface Outcome

    /**
     * A chart split size was identified.
     * `perChart == 0` means the report should use one battery chart per battery string.
     */
    data class Split(val perChart: Int) : Outcome

    /**
     * The technician clearly asked to change battery charts,
     * but did not give enough information to choose a split size.
     */
    data class Question(val text: String) : Outcome

    /**
     * The text referenced battery charts,
     * but no safe interpretation could be made.
     */
    data object Unsure : Outcome

    /**
     * Report numbering facts used when interpreting chart split requests.
     *
     * @property jars longest battery string for the current visit
     * @property strings number of battery strings tested
     * @property ownGroup detected battery group size from current numbering
     * @property previousGroup previous report's batteries per chart, or null without a previous report
     * @property previousJars previous longest battery string
     * @property current current batteries-per-chart setting
     */
    data class Layout(
        val jars: Int,
        val strings: Int = 1,
        val ownGroup: Int = 0,
        val previousGroup: Int? = null,
        val previousJars: Int = 0,
        val current: Int = 0
    )

    /**
     * Returns contiguous battery-number runs found on the longest battery string.
     */
    private fun runs(tests: List<StringTest>): List<IntRange> {
        /**
         * Only the longest string is used; duplicates are dropped so repeated jar numbers do not
         * break a run.
         */
        val nums = tests.maxByOrNull { it.jars.size }
            ?.jars?.map { it.jar }?.distinct()?.sorted().orEmpty()

        if (nums.isEmpty()) return emptyList()

        val out = ArrayList<IntRange>()
        var start = nums[0]

        for (i in 1 until nums.size) {
            // Any gap starts a new run: numbers 1,2,3,7,8 give 1..3 and 7..8.
            if (nums[i] != nums[i - 1] + 1) {
                out.add(start..nums[i - 1])
                start = nums[i]
            }
        }

        out.add(start..nums.last())
        return out
    }

    /**
     * Number-group size implied by the current report's battery numbering.
     *
     * Example: Battery numbering of 1-6 and 7-12 implies a group size of 6.
     */
    fun numberingGroup(tests: List<StringTest>): Int {
        val lengths = runs(tests).map { it.last - it.first + 1 }

        // One run or fewer than 4 batteries in total gives no block size.
        if (lengths.sum() < 4 || lengths.size < 2) return 0

        val n = lengths.first()

        // All runs but the last must match the first length, and the last may be shorter: runs of
        // 6, 6, 4 give 6, runs of 6, 4, 6 give 0.
        return if (
            n >= 2 &&
            lengths.dropLast(1).all { it == n } &&
            lengths.last() <= n
        ) n else 0
    }

    private val numberWords = listOf(
        "twenty four" to "24", "twenty-four" to "24", "a single" to "1",
        "one" to "1", "two" to "2", "three" to "3", "four" to "4",
        "five" to "5", "six" to "6", "seven" to "7", "eight" to "8",
        "nine" to "9", "ten" to "10", "eleven" to "11", "twelve" to "12",
        "thirteen" to "13", "fourteen" to "14", "fifteen" to "15",
        "sixteen" to "16", "eighteen" to "18", "twenty" to "20",
        "thirty" to "30", "forty" to "40"
    )

    /** Dictation often mishears "graph" as grass, grasp, graft, or graf. */
    private val chartWord = Regex(
        "\\b(?:graph\\w*|grapg\\w*|grapf\\w*|graf\\w*|grph\\w*|grpah\\w*|garph\\w*|grahp\\w*|graps?|grass(?:es)?|grasps?|charts?|chrats?|chrts?|plots?)\\b"
    )

    private val spelling = listOf(
        Regex("\\bsep[ea]rat(\\w*)") to "separat$1",
        Regex("\\bseprat(\\w*)") to "separat$1",
        Regex("\\bpe[ie]ces\\b") to "pieces",
        Regex("\\bcud\\b") to "could",
        Regex("\\bthru\\b") to "through",
        Regex("\\bdevid(\\w*)") to "divid$1",
        Regex("\\bin to\\b") to "into",
        Regex("\\bplz\\b") to "please",
        Regex("\\b(?:bateries|batteris|battries|batterys|batterries|bateris)\\b") to "batteries",
        Regex("\\b(?:batery|battry|batterie)\\b") to "battery"
    )

    private val countCharts = Regex(
        "^\\s*(?:(?:please|pls|just|now|ok|okay|also|and|then|so|kindly)\\s+)*" +
                "(split|separate|divide|break|put|make|stack)\\b((?:\\s+[a-z'-]+){0,5}?)" +
                "\\s+(?:(into|in|as|on|onto|across)\\s+)?(\\d{1,2})" +
                "(?:\\s+(?:separate|different|smaller|stacked|individual|equal|even|battery))*" +
                "(?:\\s+(graph|groups?|pieces|parts|halves))?\\b\\s*(.*)$"
    )

    private val countTail = Regex(
        "^(?:please)?\\s*(?:1\\s+(?:graph\\s+)?(?:above|on top of|over|under|below|beneath|underneath)\\s+the other(?:\\s+please)?)?\\s*$"
    )

    private val groupsOf = Regex(
        "^\\s*(?:(?:please|pls|just|now|ok|okay|also|and|then|so|kindly)\\s+)*(?:split|separate|divide|break|put|stack)\\b(?:\\s+[a-z'-]+){0,5}?\\s+(?:into|in)\\s+(?:groups|sets|chunks|blocks)\\s+of\\s+(\\d{1,2})(?:\\s+batter(?:y|ies))?\\s*(?:please)?\\s*$"
    )

    private val perGraph = Regex(
        "(?:^|\\s)(\\d{1,2})\\s+(?:batter(?:y|ies)\\s+|jars?\\s+)?per\\s+graph\\b"
    )

    private val eachGets = Regex(
        "\\b(?:each|every)\\s+graph\\s+(?:gets|should\\s+(?:only\\s+)?(?:have|hold|get))\\s+(?:only\\s+)?(\\d{1,2})\\b(?!\\s*(?:-|to|through)\\b)"
    )

    private val firstRange = Regex(
        "(?:^|\\s)(?:batter(?:y|ies)\\s+|b)?1\\s*(?:-|to|through)\\s*(\\d{1,2})\\b"
    )

    private val anyRange = Regex(
        "\\b(\\d{1,2})\\s*(?:-|to|through)\\s*(\\d{1,2})\\b"
    )

    private val another = Regex(
        "\\b(?:another|other|second|next|below|underneath|bottom)\\b"
    )

    private val perCabinet = Regex(
        "\\b1\\s+graph\\s+(?:per|for each|for every|each|a)\\s+(?:cabinet|module|rack|bank|shelf|tray)\\b"
    )

    private val previousRef = Regex(
        "\\b(?:like|as|same as|match(?:ing)?|copy)\\s+(?:in\\s+)?(?:the\\s+|our\\s+)?(?:last time|before|previous\\s*\\w*|last\\s+(?:report|visit|pm|one)|prior\\s*\\w*)\\b"
    )

    private val splitFirst = Regex(
        "^\\s*(?:(?:please|pls|just|now|ok|okay|also|and|then|so|kindly)\\s+)*" +
                "(?:(?:like|as|same as)\\s+(?:the\\s+)?(?:last time|before|previous report|last report)\\s+)?" +
                "(?:split|separate|divide|break|stack)\\b"
    )

    private val questionStart = Regex(
        "^\\s*(?:what|why|which|where|when|does|do|did|is|are|was|were|has|have|had|how|who|can|could|would|will|should|may|might|shall|isn't|aren't|won't|can't)\\b"
    )

    private val subjectStart = Regex(
        "^\\s*(?:we|they|i|i'd|i'm|i've|he|she|it|you|there|that|this|someone|somebody|the tech|our)\\b"
    )

    private val stateOrPast = Regex(
        "\\b(?:was|were|is|are|am|been|being|got|gotten|get|gets split|had|did|done|used to|previously|originally|already|looked|looks|liked|seemed|seems|came|went|showed|shows|separated|divided|broken|grouped|last year|old report|yesterday|ago)\\b"
    )

    private val complaint = Regex(
        "\\b(?:too|weird|ugly|messy|crowded|hard|nobody|hate|didn't|don't|do not|not|never|no|instead|wrong|bad)\\b"
    )

    private val describes = Regex(
        "\\b(?:was|were|is|are|been|we|they)\\s+(?:\\w+\\s+)?(?:in|split|separated|grouped|stacked|divided|tested|replaced|installed|arranged|wired|mounted|placed|located|broken)\\b"
    )

    private val graphSays = Regex(
        "\\bgraph\\s+(?:\\w+\\s+)?(?:look|looks|looked|seem|seems|seemed|are|were|is|was|came|comes|show|showed|shows|went|had|has|have)\\b"
    )

    private val pastSaid = Regex(
        "\\b(?:we|they|he|she|i|it)\\s+(?:had|used|did|always|already)\\b|\\b(?:were|was|had)\\b.*\\b(?:last time|last year|last visit|before|previously)\\b"
    )

    private val tellsModel = Regex(
        "^\\s*(?:please\\s+)?(?:mention|say|note|explain|write|tell|state|include|describe|remind|list)\\b(?!\\s*:)"
    )

    private val otherTarget = Regex(
        "\\b(?:paragraphs?|sentences?|notes?|photos?|pictures?|images?|pages?|tables?|recommendations?|bullets?|lines?|sections?|columns?|words?|comments?|emails?)\\b"
    )

    private val chartTalk = Regex(
        "\\b(?:graph|split\\w*|separat\\w*|divid\\w*|break\\w*|broke\\w*|group\\w*|stack\\w*|strings?|cabinets?|above|below|on top|halves|layout|like (?:the )?(?:previous|last|prior)|the way (?:it|they) (?:was|were))\\b"
    )

    private val askPer = Regex(
        "\\b\\d{1,2}\\s+(?:batter(?:y|ies)\\s+|jars?\\s+)?(?:per|each|a piece)\\b|\\bper\\s+\\d{1,2}\\b"
    )

    private val askCabinet = Regex(
        "\\b(?:per|each|every|for each|for every)\\s+(?:cabinet|module|rack|bank|shelf|tray)s?\\b"
    )

    private val askLayout = Regex("\\blayout\\b")

    /**
     * Detects reply text that claims a chart setting was completed.
     */
    val claimsDone = Regex(
        "(?i)\\b(?:i(?:'ve| have)?\\s+(?:now\\s+)?(?:set|split|changed|separated|divided|updated|made)|(?:is|are|has been|have been|was|were)\\s+(?:now\\s+)?(?:split|set|separated|divided|changed|updated)|now prints?|done)\\b"
    )

    private val splitDone = Regex(
        "\\b(?:i(?:'ve| have)?\\s+(?:now\\s+)?(?:split|separated|divided|broke)|(?:has been|have been|was|were)\\s+(?:now\\s+)?(?:split|separated|divided|broken)|(?:is|are)\\s+now\\s+(?:split|separated|divided|broken))\\b"
    )

    private val batteryTalk = Regex(
        "\\b(?:batter(?:y|ies)|jars?|graph|strings?|cabinets?|modules?)\\b"
    )

    /**
     * Builds chart-numbering facts for a visit.
     */
    fun layout(visit: Visit, previous: Visit?): Layout {
        // Falls back to the configured jars per string when no jars were recorded.
        val jars = visit.stringTests.maxOfOrNull { it.jars.size }
            ?.takeIf { it > 0 } ?: visit.unit.battery.jarsPerString

        // At least one string is assumed even with no jars recorded.
        val strings = visit.stringTests.count { it.jars.isNotEmpty() }.coerceAtLeast(1)
        val ownGroup = numberingGroup(visit.stringTests)

        // The stored setting from the previous report wins; its numbering blocks are used only
        // when the setting is zero. previousGroup is null only without a previous report.
        val previousGroup = previous?.let { p ->
            p.unit.batteriesPerChart.takeIf { it > 0 }
                ?: numberingGroup(p.stringTests)
        }

        val previousJars = previous?.let { p ->
            p.stringTests.maxOfOrNull { it.jars.size }
                ?.takeIf { it > 0 } ?: p.unit.battery.jarsPerString
        } ?: 0

        return Layout(
            jars = jars,
            strings = strings,
            ownGroup = ownGroup,
            previousGroup = previousGroup,
            previousJars = previousJars,
            current = visit.unit.batteriesPerChart
        )
    }

    /**
     * Normalizes spelling and wording without making semantic decisions.
     */
    private fun normal(text: String): String {
        // Leading and trailing spaces let " graph" and word-boundary patterns match at either end;
        // punctuation other than apostrophes and hyphens becomes a space.
        var t = " " + text.lowercase()
            .replace('’', '\'')
            .replace(Regex("[^a-z0-9\\s'-]"), " ") + " "

        // Spelling is fixed before number words and chart words so misspelled verbs still reach
        // the later patterns.
        for ((r, w) in spelling) t = r.replace(t, w)

        // Order matters: "twenty four" must be replaced before "twenty" and "four", or it would
        // become "20 4".
        for ((w, d) in numberWords) {
            t = t.replace(Regex("\\b$w\\b"), d)
        }

        // Every misheard chart word collapses to "graph", which the later patterns and " graph"
        // checks rely on.
        t = t.replace(chartWord, "graph")

        return t.replace(Regex("\\s+"), " ")
    }

    fun mentionsCharts(text: String): Boolean =
        chartTalk.containsMatchIn(normal(text))

    /**
     * Splits text into clause-like chunks while
     * preserving whether the original clause ended
     * as a question.
     */
    private fun clauses(text: String): List<Pair<String, Boolean>> {
        val out = ArrayList<Pair<String, Boolean>>()
        var start = 0

        // A period splits only when followed by whitespace or the end, so "2.5" stays in one
        // clause.
        val sep = Regex("[\\n;/?!]|\\.(?=\\s|$)")

        for (m in sep.findAll(text)) {
            out.add(text.substring(start, m.range.first) to (m.value == "?"))
            start = m.range.last + 1
        }

        // The trailing text after the last separator is never counted as a question.
        out.add(text.substring(start) to false)

        // Blank clauses, such as between "?!", are dropped.
        return out.map { it.first.trim() to it.second }
            .filter { it.first.isNotBlank() }
    }

    /**
     * Reads a battery-chart split request from technician text.
     */
    fun read(text: String, layout: Layout): Outcome? {
        // Each clause is judged alone; a question mark after the clause marks it as asked.
        val outs = clauses(text).map { clause(it.first, it.second, layout) }

        val splits = outs.filterIsInstance<Split>().distinct()

        return when {
            splits.size == 1 -> splits.first()
            // Two clauses giving different split sizes cannot both be applied, so the whole text
            // is Unsure rather than picking one.
            splits.size > 1 -> Unsure
            // Any non-null clause outcome without a Split, including a Question, collapses to
            // Unsure here.
            outs.any { it != null } -> Unsure
            else -> null
        }
    }

    fun read(text: String, visit: Visit, previous: Visit?): Outcome? =
        read(text, layout(visit, previous))

    /**
     * Reads one clause from the technician text.
     *
     * Logic:
     * 1. Reject clauses aimed at another report section.
     * 2. Reject questions and statements about existing chart state.
     * 3. Try exact count phrases, such as "split into 2 graphs".
     * 4. Try battery or string groups, such as "split into groups of 6".
     * 5. Try "X batteries per graph" and "each graph gets X".
     * 6. Try first-range requests, such as "1-6 on top and 7-12 below".
     * 7. Try current-layout cabinet/module requests.
     * 8. Try previous-report comparisons.
     */
    private fun clause(raw: String, asked: Boolean, layout: Layout): Outcome? {
        val s = raw.lowercase()

        // Runs before normalising so instructions to the model ("mention the graph was split") are
        // ignored entirely, not even returned as Unsure.
        if (tellsModel.containsMatchIn(s)) return null

        val t = normal(s)

        val talk = chartTalk.containsMatchIn(t)
        // Unsure is used only when the clause talks about charts at all; unrelated clauses return
        // null so they do not spoil the result of the whole text.
        val unsure: Outcome? = if (talk) Unsure else null

        if (otherTarget.containsMatchIn(t)) {
            return unsure
        }

        // Questions, statements with a subject, past tense and complaints describe charts rather
        // than ask for a change; these give Unsure only when chart words are present, else null.
        val descriptive =
            asked ||
                    (
                            questionStart.containsMatchIn(t) ||
                                    subjectStart.containsMatchIn(t) ||
                                    stateOrPast.containsMatchIn(t) ||
                                    complaint.containsMatchIn(t) ||
                                    describes.containsMatchIn(t) ||
                                    graphSays.containsMatchIn(t) ||
                                    pastSaid.containsMatchIn(t)
                            )

        if (descriptive) {
            return unsure
        }

        val stringsK = Regex("\\b(\\d{1,2})\\s+(?:separate\\s+|different\\s+)?strings?\\b")
            .find(t)?.groupValues?.get(1)?.toIntOrNull()

        // "Split into 2 strings" when at least that many strings exist names what is already there
        // rather than a chart count, so it is not read as one.
        if (stringsK != null && layout.strings >= stringsK) {
            return unsure
        }

        val outcomes = listOf(
            counted(t, layout),
            groupsOf.find(t)?.let { fit(it.groupValues[1].toInt(), layout) },
            perGraph.find(t)?.let { fit(it.groupValues[1].toInt(), layout) },
            eachGets.find(t)?.let { fit(it.groupValues[1].toInt(), layout) },
            ranges(t, layout),
            cabinets(t, layout),
            likePrevious(t, layout)
        ).filterNotNull()

        if (outcomes.isEmpty()) {
            return unsure
        }

        // Different readers may claim the same clause; only when every one gives the same Split is
        // it trusted, any disagreement or Unsure makes the whole clause Unsure.
        return if (outcomes.all { it is Split } && outcomes.distinct().size == 1) {
            outcomes.first()
        } else {
            Unsure
        }
    }

    /**
     * Reads count-based split requests such as "divide the batteries into two charts".
     *
     * Logic:
     * 1. Match supported split verbs and a chart count.
     * 2. Reject a count followed by a range, "per", "each", "of", "at" or a battery word.
     * 3. Convert the chart count to batteries per chart.
     * Example: "split into 2 graphs" means two charts, not two batteries per chart.
     */
    private fun counted(t: String, layout: Layout): Outcome? {
        val m = countCharts.find(t) ?: return null

        val verb = m.groupValues[1]
        val filler = m.groupValues[2]
        val prep = m.groupValues[3]
        val k = m.groupValues[4].toInt()
        val noun = m.groupValues[5]
        val tail = m.groupValues[6]

        // A count followed by a range, "per", "each", "of" or "at" means batteries, not charts
        // ("split into 6 per graph"), so it is left to the other readers to avoid reading it twice
        // with different meanings.
        if (Regex("^(?:-|to|through|per|each|of|at|batter|jar)").containsMatchIn(tail)) {
            return null
        }

        val graphed = filler.contains("graph")
        // Accepted shapes: a chart or group noun after the count needs a preposition unless the
        // verb is "make" or "put"; another noun needs "graph" in the filler words; with no noun,
        // "graph" in the filler plus into/in/as and an empty or "one above the other" tail.
        val ok = when {
            noun == "graph" || noun.startsWith("group") ->
                prep.isNotEmpty() || verb == "make" || verb == "put"

            noun.isNotEmpty() -> graphed && prep.isNotEmpty()

            // Example: "split the graph into 2" passes here, while "split the graph 2 ways" fails
            // because the tail is not empty.
            graphed -> prep in setOf("into", "in", "as") && countTail.matches(tail)

            else -> false
        }

        return if (ok) charts(k, layout) else null
    }

    private fun ranges(t: String, layout: Layout): Outcome? {
        // Needs both a chart word and a second-chart word such as "below", so a bare range like
        // "batteries 1-6" is not taken as a split.
        if (t.contains(" graph") && another.containsMatchIn(t)) {
            val f = firstRange.find(t) ?: return null
            val n = f.groupValues[1].toInt()

            val s = t.substring(f.range.last + 1)

            // The split is confirmed only by a later range starting right after the first: "1-6 on
            // top, 7-12 below" gives 6.
            val next = anyRange.findAll(s).any {
                it.groupValues[1].toInt() == n + 1 &&
                        it.groupValues[2].toInt() > n + 1
            }

            return if (next && n >= 2) fit(n, layout) else null
        }

        return null
    }

    private fun cabinets(t: String, layout: Layout): Outcome? {
        if (!perCabinet.containsMatchIn(t)) return null

        // "One graph per cabinet" needs numbering blocks; without them the size is unknown.
        return if (layout.ownGroup > 0) {
            fit(layout.ownGroup, layout)
        } else {
            Unsure
        }
    }

    private fun likePrevious(t: String, layout: Layout): Outcome? {
        if (previousRef.containsMatchIn(t) && splitFirst.containsMatchIn(t)) {
            val pg = layout.previousGroup

            // A previous group of 0 or no previous report leaves nothing to copy.
            return if (pg != null && pg > 0) {
                fromPrevious(pg, layout)
            } else {
                Unsure
            }
        }

        return null
    }

    /**
     * Converts "split like the previous report" into a chart count
     * when the string length has changed since the previous report.
     *
     * Example:
     * Old:   24 batteries, 6 per graph = 4 graphs.
     * New:   30 batteries.
     * Result: "split into 4 graphs".
     */
    private fun fromPrevious(perChart: Int, layout: Layout): Outcome {
        if (layout.previousJars > 0 && layout.jars > 0 && layout.previousJars != layout.jars) {
            // Reuses the old chart count rather than the old size: 24 jars at 6 per chart is
            // ceil(24/6) = 4 charts, and with 30 jars now that becomes charts(4) = 8 per chart.
            val k = ceil(layout.previousJars.toDouble() / perChart).toInt()

            // A previous layout that fit in one chart gives no count to copy, so it cannot be
            // turned into a split.
            return if (k < 2) Unsure else charts(k, layout)
        }

        return fit(perChart, layout)
    }

    private fun fit(n: Int, layout: Layout): Outcome =
        if (n in 2..60 && (layout.jars <= 0 || n < layout.jars)) {
            Split(n)
        } else {
            Unsure
        }

    /**
     * Converts a requested chart count into batteries per chart.
     *
     * Logic:
     * 1. Convert 24 batteries / 2 charts into 12 batteries per chart.
     * 2. Reject invalid or too-small values.
     * 3. Reject requests that cannot be represented by a single split size.
     *
     * Example: 10 batteries into 6 charts gives 2 batteries per chart,
     * which prints as 5 charts, so it is not valid.
     */
    private fun charts(k: Int, layout: Layout): Outcome {
        // A count of one chart, or as many charts as jars, cannot be expressed as a split size; an
        // unknown string length (jars <= 0) also leaves nothing to divide.
        if (k < 2 || layout.jars <= 0 || k >= layout.jars) {
            return Unsure
        }

        // Rounding up keeps the chart count at k for uneven strings: 25 jars into 2 charts gives
        // 13 per chart, printing 13 and 12.
        val n = ceil(layout.jars.toDouble() / k).toInt()

        // Round trip catches counts that cannot be met: 10 jars into 6 charts gives n = ceil(10/6)
        // = 2, and ceil(10/2) = 5 charts, not 6, so the request is Unsure rather than a silently
        // different layout.
        if (ceil(layout.jars.toDouble() / n).toInt() != k) {
            return Unsure
        }

        return fit(n, layout)
    }

    fun parse(text: String, jarsPerString: Int): Int? =
        (read(text, Layout(jarsPerString)) as? Split)?.perChart

    /**
     * Produces grounding facts for the model prompt.
     */
    fun facts(visit: Visit, previous: Visit?): String {
        val l = layout(visit, previous)
        val sb = StringBuilder(
            "Battery chart layout: this visit tested ${l.strings} string(s), the longest with ${l.jars} batteries"
        )

        val today = runs(visit.stringTests)
        if (today.isNotEmpty()) {
            sb.append(", numbered ${spans(today)}")
        }

        sb.append(
            if (l.ownGroup > 0) {
                " (blocks of ${l.ownGroup}, as a cabinet or module each)"
            } else {
                " (no numbering blocks)"
            }
        )

        if (previous == null) {
            sb.append("; there is no previous report on file")
        } else {
            val pr = runs(previous.stringTests)

            sb.append("; the previous report had ${l.previousJars} batteries in its longest string")

            if (pr.isNotEmpty()) {
                sb.append(", numbered ${spans(pr)}")
            }

            sb.append(
                if (l.previousGroup != null && l.previousGroup != 0) {
                    ", printed as ${l.previousGroup} batteries per chart"
                } else {
                    ", printed as one chart per string"
                }
            )
        }

        sb.append(
            "; Batteries per chart is now " +
                    (if (l.current > 0) l.current.toString() else "blank (one chart per string)") +
                    "."
        )

        return sb.toString()
    }

    private fun spans(rs: List<IntRange>): String =
        rs.joinToString(" and ") {
            if (it.first == it.last) {
                "${it.first}"
            } else {
                "${it.first} to ${it.last}"
            }
        }

    /**
     * Full model instructions.
     */
    fun rule(visit: Visit, previous: Visit?): String {
        val jars = layout(visit, previous).jars

        return "The battery charts are the app's own setting, Batteries per chart: it cuts each string's battery chart into charts " +
                "of that many batteries, printed one above the other (6 prints 12 batteries as 2 charts of 6). " +
                facts(visit, previous) +
                "\nDecide from the technician's words whether they ask to change how the battery charts are split, " +
                "and give three values. chartSplit: the batteries per chart they ask for, a whole number from 1 to $jars " +
                "(two charts of $jars batteries is ${(jars + 1) / 2}; \"like the previous report\" is the previous " +
                "report's batteries per chart; one chart per cabinet or module follows today's numbering blocks), " +
                "or 0 to go back to one chart per string; \"ask\" when they ask to change the charts but you cannot " +
                "tell how many batteries each chart should hold; null when they do not ask to change the charts. " +
                "\"Into N\", \"in N\" or \"N graphs\" is N charts, not N per chart: turn it into batteries per chart, " +
                "and when $jars batteries do not make N even charts give \"ask\". Asking for the same layout, charts " +
                "or split as the last or previous report is an ask to copy it, even with no split word: the previous " +
                "report's batteries per chart. chartQuestion: with \"ask\", one short " +
                "question to the technician on one line; otherwise empty. chartAsk: the technician's exact words " +
                "that asked for the change, copied character for character from their text; empty when chartSplit " +
                "is null. Quote the technician's whole sentence that asks in chartAsk, not a piece of it. " +
                "Only an ask to change the charts counts. A description of the charts, a complaint on its own, " +
                "or anything in the past tense (\"the chart was split on the last report\", \"last time the graphs " +
                "got separated\") is not an ask: null. A question about how the charts are now (\"is the chart " +
                "split?\") is not an ask to change them: null; a polite request (\"can you split the chart\", " +
                "\"could the chart be broken up\") is an ask, and so is a complaint that goes on to ask for a " +
                "change. A split of anything else (the notes, paragraphs, photos) is not about the charts: null. " +
                "An ask for more than one chart with no count takes today's numbering blocks when it has them, " +
                "else \"ask\". Dictation mishears \"graph\" (grass, grasp, graft, graf): read those as graph. " +
                "You never set the charts yourself and never say they were split, set or changed; the app says that itself."
    }

    private fun squash(s: String): String =
        s.lowercase().replace('’', '\'').replace(Regex("\\s+"), "")

    /**
     * Ensures model-provided chartAsk text is actually present in
     * the technician instructions before trusting it.
     */
    fun grounded(instructions: String, chartAsk: String): Boolean {
        // Quotes, end punctuation and all whitespace are ignored so the model's quote still
        // matches text with other spacing or case.
        val said = squash(chartAsk.trim().trim('"', '\'', '\u201c', '\u201d', '.', ',', '!', '?', ' '))

        if (said.isEmpty() || !squash(instructions).contains(said)) {
            return false
        }

        // A single word is too weak as evidence of an ask.
        if (chartAsk.trim().trim('"', '\'', '\u201c', '\u201d', '.', ',', '!', '?', ' ')
                .split(Regex("\\s+"))
                .count { it.isNotBlank() } < 2
        ) {
            return false
        }

        val t = normal(chartAsk.trim().trim('"', '\'', '\u201c', '\u201d', '.', ',', '!', '?', ' '))

        if (otherTarget.containsMatchIn(t)) {
            return false
        }

        // A quote naming a chart is enough; otherwise the surrounding sentence, or the one before
        // it, must name a chart.
        if (t.contains(" graph")) return true

        val all = sentences(instructions)
        val at = all.indices.filter { squash(all[it]).contains(said) }

        val from = at.map { all[it] }
            .ifEmpty { listOf(instructions) }
            .map { normal(it) }

        if (from.any { it.contains(" graph") }) return true

        val pair = at.filter { it > 0 }
            .map { listOf(normal(all[it - 1]), normal(all[it])) }

        // A previous sentence counts only if neither sentence aims at another section without also
        // naming a chart.
        if (pair.any { p ->
                p.any { it.contains(" graph") } &&
                        p.none { !it.contains(" graph") && otherTarget.containsMatchIn(it) }
            }
        ) return true

        // Without chart words anywhere, the quote must at least be a per-battery, per-cabinet,
        // layout or previous-report request.
        if (!askPer.containsMatchIn(t) &&
            !askCabinet.containsMatchIn(t) &&
            !askLayout.containsMatchIn(t) &&
            !previousRef.containsMatchIn(t)
        ) return false

        return !from.any { otherTarget.containsMatchIn(it) }
    }

    private fun sentences(text: String): List<String> =
        text.split(Regex("[\\n!?]|\\.(?=\\s|$)"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /**
     * Detects when the model's writing claims
     * a chart split was completed.
     *
     * Example: "The battery chart is now split into two sections."
     */
    fun claimsSplit(sentence: String): Boolean {
        val t = normal(sentence)

        return claimsDone.containsMatchIn(t) &&
                splitDone.containsMatchIn(t) &&
                (batteryTalk.containsMatchIn(t) || !otherTarget.containsMatchIn(t))
    }

    /**
     * Normalizes a model-generated question to
     * one short, readable line.
     */
    fun oneLine(q: String): String {
        val s = q.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() } ?: ""

        val line = s
            .replace(Regex("\\s*—\\s*"), ", ")
            .replace("–", "-")
            .replace(Regex("\\s+"), " ")
            .take(200)
            .trim()

        // Text after the last question mark is cut off; a line without one gets a question mark
        // added.
        return if (line.contains('?')) {
            line.substring(0, line.lastIndexOf('?') + 1).trim()
        } else if (line.isEmpty()) {
            line
        } else {
            line.trimEnd('.', '!', ' ') + "?"
        }
    }

    /**
     * Final model-facing decision logic.
     *
     * Decision:
     * - null when chartAsk is not found in the technician's instructions.
     * - "ask" means the technician clearly asked to change charts,
     *   but did not give enough information to choose a split size.
     * - 0 means return to one chart per string.
     * - 1..layout.jars (at most 60) is a valid batteries-per-chart setting.
     * - The requested value may not equal this report's current setting.
     * - Anything else means do nothing.
     */
    fun decide(
        instructions: String,
        chartSplit: String?,
        chartAsk: String?,
        chartQuestion: String?,
        layout: Layout
    ): Outcome? {
        val s = chartAsk ?: ""

        if (!grounded(instructions, s)) {
            return null
        }

        val v = (chartSplit ?: "").trim().trim('"').lowercase()

        if (v == "ask") {
            val q = oneLine(chartQuestion ?: "")

            // A blank question from the model is replaced by the built-in one.
            return Question(q.ifBlank { ask(layout).text })
        }

        val d = v.toDoubleOrNull() ?: return null

        // Fractional values such as 6.5 are rejected rather than rounded.
        if (d != floor(d)) {
            return null
        }

        val n = d.toInt()

        // Zero means one chart per string and is always allowed; other values must lie in 1..jars
        // and at most 60.
        if (n != 0 && (n < 1 || n > layout.jars || n > 60)) {
            return null
        }

        // Setting the value already in place is treated as no change.
        if (n == layout.current) {
            return null
        }

        return Split(n)
    }

    fun question(visit: Visit, previous: Visit?): Question =
        ask(layout(visit, previous))

    private fun ask(layout: Layout): Question {
        // Strings shorter than 4 give no useful half, so a fixed example is shown.
        val eg = if (layout.jars >= 4) {
            " For example \"" + ((layout.jars + 1) / 2) + " per chart\" or \"two charts\"."
        } else {
            " For example \"6 per chart\"."
        }

        return Question("How many batteries should each battery chart hold?$eg")
    }

    /**
     * Splits a battery string into fixed-size chart groups.
     *
     * Example:
     * size = 24  and  perChart = 6  produces  6, 6, 6, 6.
     *
     * Example:
     * size = 24  and  perChart = 14  produces  14, 10.
     */
    fun sizes(size: Int, perChart: Int): List<Int> =
        if (perChart <= 0 || size <= perChart) {
            listOf(size)
        } else {
            (0 until size step perChart).map { minOf(perChart, size - it) }
        }

    /**
     * Human-readable description of how the report
     * will actually print after applying the split setting.
     */
    fun printsAs(perChart: Int, strings: List<Int>): String {
        val sized = strings.filter { it > 0 }

        if (perChart <= 0) {
            return "The battery chart now prints as one chart per string."
        }

        // Without any tested string length only the setting itself can be reported.
        val first = sized.maxOrNull() ?: return "The battery chart is set to $perChart batteries per chart."
        val s = sizes(first, perChart)

        if (s.size < 2) {
            return "The battery chart stays one chart per string: the string has $first batteries, no more than $perChart."
        }

        // Equal pieces are described as "N charts of M"; uneven ones list each size.
        val shape = if (s.distinct().size == 1) {
            "${s.size} charts of ${s.first()}"
        } else {
            "${s.size} charts (" + s.joinToString(" and ") + ")"
        }

        val whose = if (sized.size > 1) {
            "Each string's battery chart"
        } else {
            "The battery chart"
        }

        return "$whose now prints as $shape, one above the other."
    }

    /**
     * Confirmation shown to the technician after applying a split setting.
     */
    fun confirmation(perChart: Int, strings: List<Int>): String {
        if (perChart <= 0) {
            return "Done: the report prints one battery chart per string again. " +
                    "The setting is Batteries per chart on the UPS card of the Overview tab."
        }

        val parts = strings.filter { it > 0 }
            .map { ChartGroups.ranges(it, perChart) }

        // Ranges are listed only for the first positive string, and only when it splits into more
        // than one chart.
        val list = parts.firstOrNull()
            ?.takeIf { it.size > 1 }
            ?.joinToString(", ")

        return printsAs(perChart, strings).removeSuffix(".") +
                (if (list != null) " ($list)" else "") +
                ", all on the same scale. It is Batteries per chart ($perChart) on the UPS card of the Overview tab, " +
                "and every report for this unit uses it. Generate the report again to see it."
    }
}
