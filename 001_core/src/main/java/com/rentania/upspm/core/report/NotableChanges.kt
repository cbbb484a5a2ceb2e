package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistItem
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.ComparisonThresholds
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.StringHistory
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.floor

/**
 * The handful of things worth a look in a report, measured against the same unit's previous
 * report, or, for a first report, what the report establishes by itself.
 */
object NotableChanges {

    /**
     * CHANGES lists differences from the previous report, FIRST is for a unit with no previous
     * report, and QUIET means nothing crossed a threshold, so only steady readings are shown.
     */
    enum class Kind { CHANGES, FIRST, QUIET }

    enum class Tone(val css: String) { BAD("bad"), WARN("warn"), GOOD("ok"), PLAIN("") }

    data class Notes(val heading: String, val lines: List<Line>, val kind: Kind)

    /**
     * Lines are ordered by rank, lowest first, before the list is cut to CAP. Lines built without
     * a rank default to 0.0, but they are only ever shown in QUIET or FIRST notes, where rank
     * plays no part.
     */
    data class Line(val tone: Tone, val text: String, internal val rank: Double = 0.0)

    /**
     * Thresholds: HIGH_MOVE is a 5% relative change in the highest impedance, VOLT_MOVE a 5%
     * change in a unit voltage, and LOAD_POINTS 5 percentage points of load.
     */
    const val CAP = 6
    const val HIGH_MOVE = 0.05
    const val VOLT_MOVE = 0.05
    const val LOAD_POINTS = 5.0

    private val DAY = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    private val MONTH = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)

    fun of(
        visit: Visit,
        history: List<Visit>,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        today: LocalDate = LocalDate.now(),
        forecast: BatteryForecast.Forecast? = runCatching {
            // Any failure while building the forecast leaves it null. Lithium detection, swaps,
            // set breaks, the budget date and battery age then all fall back to "unknown".
            BatteryForecast.forVisit(visit, history, today, profile)
        }.getOrNull(),
    ): Notes {
        val lithium = forecast?.lithium ?: false
        val previous = VisitFactory.previousFor(visit, history)
        // Whether this visit's string readings are still carried over from the previous one.
        val carried = previous != null &&
            VisitFactory.stillCarriedOver(visit, previous, VisitFactory.lookupIn(history)).strings

        // The readings this visit has on its own. While a visit is carrying readings over it has
        // measured nothing, so there is nothing to state yet.
        val now = if (carried || lithium) emptyList()
        else reads(visit, VisitFactory.carriedStrings(visit, history), lithium)

        // No previous report: say what this report establishes by itself.
        if (previous == null) return baseline(visit, now, forecast, lithium, today)

        val prevDay = day(previous.startedAt)
        val since = prevDay?.format(MONTH) ?: "the previous report"
        val lines = mutableListOf<Line>()

        // A different date code or installation date means the battery set was replaced; the
        // old set's readings are then not compared with the new one.
        val b = visit.unit.battery
        val pb = previous.unit.battery
        // A blank date code or install date on either visit never counts as a change. Both sides
        // must hold a value, and the values must differ ignoring case and surrounding spaces.
        val newSet = (b.dateCode.isNotBlank() && pb.dateCode.isNotBlank() &&
            !b.dateCode.trim().equals(pb.dateCode.trim(), ignoreCase = true)) ||
            (b.installedOn.isNotBlank() && pb.installedOn.isNotBlank() &&
                !b.installedOn.trim().equals(pb.installedOn.trim(), ignoreCase = true))

        if (newSet) {
            val codes = arrayOf(
                if (b.dateCode.isNotBlank()) "date code ${b.dateCode}" else null,
                if (pb.dateCode.isNotBlank()) "was ${pb.dateCode}" else null,
            )
            // If neither visit has a date code, the replacement must have been detected from the
            // install dates, so the new install date is quoted instead.
            val detail = codes.filterNotNull().joinToString(", ").ifBlank { "installed ${b.installedOn}" }
            lines.add(Line(Tone.GOOD, "Battery set replaced since $since: $detail", rank = 1.5))
        }

        // The previous visit's readings, relabeled to this visit's string names. None after a
        // set replacement.
        val renamed = StringHistory.labelMap(visit.stringTests, previous.stringTests)
        // Previous reads whose label has no counterpart in labelMap keep their own label. Such
        // reads then simply fail to match any string in this visit.
        val before: List<Read> = if (newSet || lithium) emptyList()
        else reads(previous, VisitFactory.carriedStrings(previous, history), lithium)
            .map { r -> renamed[r.t.label]?.let { r.copy(t = r.t.copy(label = it)) } ?: r }

        // Compare like with like: only strings read with the same span on both visits.
        val nowLabels = now.map { it.label }.toSet()
        val beforeLabels = before.map { it.label }.toSet()
        // A string is compared only if it was read on both visits with the same span. The first
        // calls below cannot throw, because every label here comes from the intersection.
        val same = nowLabels.intersect(beforeLabels)
            .filter { l -> now.first { it.label == l }.span == before.first { it.label == l }.span }
            .toSet()
        val nowC = now.filter { it.label in same }
        val beforeC = before.filter { it.label in same }

        // ---- The highest battery: up, down or steady since the previous report ------------
        // A steady reading is kept aside and only shown when nothing else changed.
        var steadyHigh: Line? = null
        var upLine: Line? = null
        if (nowC.isNotEmpty() && beforeC.isNotEmpty()) {
            val high = nowC.maxBy { it.imp }
            // This takes the largest previous reading on the same string, not necessarily the same
            // jar. If prevHigh is 4.0 and high is 4.3, move is 0.075 and the line reads "up 8%".
            val prevHigh = beforeC.filter { it.label == high.label }.maxOfOrNull { it.imp }
            // A positive prevHigh guards the division. reads() already drops readings of zero or
            // less, so this only matters if that rule changes.
            if (prevHigh != null && prevHigh > 0) {
                val move = (high.imp - prevHigh) / prevHigh
                // A rise is never shown in plain tone: if the reading is below the warning line,
                // it is upgraded to WARN.
                val tone = level(high, profile)
                if (move >= HIGH_MOVE) {
                    upLine = Line(
                        if (tone == Tone.PLAIN) Tone.WARN else tone,
                        "Highest battery up %.0f%% since %s: %s at %.2f mΩ, was %.2f"
                            .format(Locale.US, move * 100, since, name(high), high.imp, prevHigh),
                        rank = 2.0,
                    )
                } else if (move <= -HIGH_MOVE) {
                    // A large drop usually means the battery, or the whole string, was replaced.
                    val newSetBreak = forecast?.setBreaks?.firstOrNull {
                        it.label == high.label &&
                        it.why == BatteryForecast.SetChange.DROP &&
                        prevDay != null && it.date.isAfter(prevDay) }
                    val newSetShown = newSetBreak != null
                    val prevHighRead = beforeC.filter { it.label == high.label }.maxBy { it.imp }
                    val swap = forecast?.swaps
                        ?.filter { it.label == high.label && it.jar == prevHighRead.jar &&
                                   prevDay != null && it.date.isAfter(prevDay) }
                        ?.maxByOrNull { it.date }
                    val line = when {
                        // A whole-string set break takes precedence over a single-battery swap, so
                        // the same drop is never explained twice.
                        swap != null && !newSetShown ->
                            Line(Tone.PLAIN,
                                "%s %s since %s (was %.2f mΩ); highest battery now %s at %.2f mΩ"
                                    .format(Locale.US, name(prevHighRead),
                                        if (swap.recorded) "replaced" else "likely replaced",
                                        since, prevHigh, name(high), high.imp),
                                rank = 1.6)
                        newSetShown ->
                            Line(Tone.PLAIN,
                                "String %s reads as a new set since %s: the whole string fell %s; %s at %.2f mΩ, was %.2f"
                                    .format(Locale.US, high.label, since,
                                        if (newSetBreak?.nearReference == false) "together" else "to near its reference",
                                        name(high), high.imp, prevHigh),
                                rank = 1.6)
                        else ->
                            Line(Tone.PLAIN,
                                "Highest battery down %.0f%% since %s: %s at %.2f mΩ, was %.2f; one reading, the trend holds"
                                    .format(Locale.US, -move * 100, since, name(high), high.imp, prevHigh),
                                rank = 6.5)
                    }
                    lines.add(line)
                } else {
                    steadyHigh = Line(Tone.PLAIN,
                        "Highest battery %s at %.2f mΩ, %.2f in %s"
                            .format(Locale.US, name(high), high.imp, prevHigh, since))
                }
            }

            // ---- Batteries that crossed a line since then ---------------------------------
            val prevBy = beforeC.associateBy { it.label to it.jar }
            val pairs = nowC.mapNotNull { r -> prevBy[r.label to r.jar]?.let { p -> r to p } }
                .filter { (r, p) -> r.ref > 0 && p.ref > 0 }
            val newRepl = pairs.filter { (r, p) ->
                isOver(r, profile.replaceFactor) && !isOver(p, profile.replaceFactor)
            }
            // A battery now over the replace line is counted only in newRepl, so it never appears
            // in both lists. backWarn likewise only covers batteries that were between the warning
            // and replace lines.
            val newWarn = pairs.filter { (r, p) ->
                isOver(r, profile.warningFactor) && !isOver(r, profile.replaceFactor) &&
                !isOver(p, profile.warningFactor)
            }
            val backRepl = pairs.filter { (r, p) ->
                isOver(p, profile.replaceFactor) && !isOver(r, profile.replaceFactor)
            }
            val backWarn = pairs.filter { (r, p) ->
                isOver(p, profile.warningFactor) && !isOver(p, profile.replaceFactor) &&
                !isOver(r, profile.warningFactor)
            }
            // The latest swap of this battery after the previous report, if any.
            fun swapOf(r: Read) = forecast?.swaps
                ?.filter { it.label == r.label && it.jar == r.jar && prevDay != null && it.date.isAfter(prevDay) }
                ?.maxByOrNull { it.date }
            // Batteries that fell back because they were swapped are excluded here. The loop below
            // reports them as replaced instead.
            val underRepl = backRepl.filter { swapOf(it.first) == null }
            val underWarn = backWarn.filter { swapOf(it.first) == null }
            // Batteries back under a line because they were swapped are named as replaced,
            // grouped by string, unless a line above already names them.
            for ((phrase, listed) in listOf("replace" to backRepl, "warning" to backWarn)) {
                val groups = listed.map { it.first }
                    .mapNotNull { r -> swapOf(r)?.let { s -> r to s } }
                    .filter { (r, _) -> lines.none { it.text.startsWith("${name(r)} ") } }
                    .groupBy { (r, s) -> r.label to s.recorded }
                    .toSortedMap(compareBy<Pair<String, Boolean>>({ it.first }, { !it.second }))
                for ((key, rs) in groups) {
                    val jars = rs.map { it.first }.sortedBy { it.jar }
                    val named = jars.joinToString(", ") {
                        // A reading that spans several batteries is named "Reading n"; a single
                        // battery is named "Bn".
                        if (it.span > 1) "Reading ${it.jar}" else "B${it.jar}"
                    } + ", String ${key.first}"
                    lines.add(Line(Tone.PLAIN,
                        "$named ${if (key.second) "replaced" else "likely replaced"} since $since" +
                        " (${if (jars.size == 1) "was" else "were"} over the $phrase line)",
                        rank = if (phrase == "replace") 1.7 else 3.2))
                }
            }
            // When the highest battery is one that newly crossed a line, its rise is folded
            // into that line instead of standing on its own.
            val rose = upLine != null &&
                (crossed(high, newRepl) || crossed(high, newWarn))
            if (newRepl.isNotEmpty()) lines.add(
                Line(Tone.BAD, countWord(newRepl.size, "replace") + ": ${names(newRepl)}${rise(rose, high, newRepl)}", rank = 1.0))
            if (newWarn.isNotEmpty()) lines.add(
                Line(Tone.WARN, countWord(newWarn.size, "warning") + ": ${names(newWarn)}${rise(rose, high, newWarn)}", rank = 3.0))
            // If the rise was merged into a crossing line, upLine is dropped so the same rise is
            // not reported twice.
            if (!rose) upLine?.let { lines.add(it) }
            if (underRepl.isNotEmpty()) lines.add(Line(Tone.GOOD,
                (if (underRepl.size == 1) "Back under the replace line" else "${underRepl.size} batteries back under the replace line") +
                ": ${names(underRepl)}", rank = 4.0))
            if (underWarn.isNotEmpty()) lines.add(Line(Tone.GOOD,
                (if (underWarn.size == 1) "Back under the warning line" else "${underWarn.size} batteries back under the warning line") +
                ": ${names(underWarn)}", rank = 6.0))
        }

        // ---- The budget date moved -------------------------------------------------------
        // Compared by quarter, the way the report prints it, against the forecast the previous
        // visit would have given on its own date.
        val nowPlan = forecast?.planBy
        if (visit.outlookInReport && !newSet && nowPlan != null && prevDay != null) {
            val prevForecast = runCatching {
                BatteryForecast.forVisit(previous, history, prevDay, profile) }.getOrNull()
            val prevPlan = prevForecast?.planBy
            if (prevPlan != null && quarter(prevPlan) != quarter(nowPlan)) {
                // A plan date on or before today counts as due.
                val due = !nowPlan.isAfter(today)
                // Only moves from a date that was still in the future are reported. If the
                // previous plan date has already passed, nothing is said.
                if (due && prevPlan.isAfter(today)) {
                    lines.add(Line(Tone.BAD, "Budget date now due, was ${quarter(prevPlan)}", rank = 2.5))
                } else if (!due && prevPlan.isAfter(today)) {
                    if (nowPlan.isBefore(prevPlan))
                        lines.add(Line(Tone.WARN,
                            "Budget date moved earlier: ${quarter(nowPlan)}, was ${quarter(prevPlan)}", rank = 2.5))
                    else
                        lines.add(Line(Tone.GOOD,
                            "Budget date moved later: ${quarter(nowPlan)}, was ${quarter(prevPlan)}", rank = 7.0))
                }
            }
        }

        // ---- What the last visit asked for, held against what this visit answers ---------
        // Still open when this visit's action or an open finding shares the work; done when
        // battery work was asked for and no battery is over the replace line any more.
        // Only the first sentence of the previous action is quoted.
        val prevAction = previous.actionRequired.trim().ifBlank { visit.previousActionRequired.trim() }
        // "None" and "None." are matched ignoring case, in addition to whatever
        // Narrative.saysNothing rejects.
        if (prevAction.isNotBlank() && !Narrative.saysNothing(prevAction) &&
            !prevAction.equals("None", true) && !prevAction.equals("None.", true)) {
            // If the action has no ". ", substringBefore returns the whole text.
            val firstSentence = prevAction.substringBefore(". ").trim()
            val first = short(firstSentence.trimEnd('.'), 64)
            val openItems = listOf(visit.actionRequired) +
                visit.findings.filter { it.isOpen }.map { it.title + " " + it.detail }
            // Battery work counts as done only if a replacement or back-under line was produced,
            // or the set was replaced, and no current reading is at or over the replace line.
            val batteriesDone = OhmeeReport.coversBatteryWork(prevAction) &&
                    (newSet || lines.any { it.text.startsWith("Back under the replace") ||
                                           it.text.contains("back under the replace") ||
                                           it.text.contains("replaced since") }) &&
                    now.none { it.ref > 0 && it.imp >= it.ref * profile.replaceFactor }
            when {
                // "Still open" is checked first, so it wins when the work also looks done.
                openItems.any { sharesWork(prevAction, it) } ->
                    lines.add(Line(Tone.WARN, "Still open from $since: $first", rank = 3.5))
                batteriesDone ->
                    lines.add(Line(Tone.GOOD, "Done since $since: $first", rank = 5.0))
            }
        }

        // ---- Checklist: a flag appeared, or one cleared ----------------------------------
        // Only flags that are not routine count; air filters are left out.
        if (visit.checklist.isNotEmpty() && previous.checklist.isNotEmpty()) {
            val prevC = previous.checklist.associateBy { it.itemId }
            for (e in visit.checklist.filter { it.itemId != "air_filters" }) {
                // Checklist items that the previous visit did not record are skipped, since there
                // is nothing to compare.
                val p = prevC[e.itemId] ?: continue
                val item = Checklist.byId[e.itemId]
                val nowBad = issue(item, e.flagged, e.comment)
                val wasBad = issue(item, p.flagged, p.comment)
                val text = item?.text ?: e.itemId
                when {
                    nowBad && !wasBad -> lines.add(Line(Tone.WARN, "New on the checklist: $text" +
                        if (e.comment.isNotBlank()) ", ${short(e.comment.trim().trimEnd('.'), 40)}" else "",
                        rank = 4.5))
                    wasBad && !nowBad -> lines.add(Line(Tone.GOOD, "Cleared on the checklist: $text", rank = 7.5))
                }
            }
        }

        // ---- Event log --------------------------------------------------------------------
        // The first notable fact of the log, only when the log text changed since last time.
        val events = visit.serviceNotes.events.ifBlank { visit.parameters["event"] ?: "" }.trim()
        val prevEvents = previous.serviceNotes.events.ifBlank { previous.parameters["event"] ?: "" }.trim()
        val summary = EventLog.of(visit, previous, events)
        val notable = summary?.takeIf { !it.clean }
            ?.facts?.firstOrNull()?.replace(Regex("^(?:Log|Checklist): "), "")
        // The log text is compared ignoring case, so a repeated log that differs only in case is
        // not reported again.
        if (notable != null && !events.equals(prevEvents, true)) {
            val firstSentence = notable.substringBefore(". ").trim()
            lines.add(Line(Tone.WARN, "Event log: ${short(firstSentence.trimEnd('.'), 60)}", rank = 4.8))
        }

        // ---- Unit voltages that moved ------------------------------------------------------
        // Runtime is handled below, so its threshold is never reached here.
        val diffs = Comparison.compare(previous, visit,
            ComparisonThresholds(Double.MAX_VALUE, VOLT_MOVE,
                setOf("input_volts", "output_volts", "battery_volts")))
        for (c in diffs.filterIsInstance<Change.ParameterChange>()) {
            lines.add(Line(Tone.WARN,
                "%s %s, was %s (%+.0f%%)"
                    .format(Locale.US, c.label, plain(c.after), plain(c.before), c.fraction * 100), rank = 5.5))
        }

        // ---- Load and runtime --------------------------------------------------------------
        // A steady load is kept aside and only shown when nothing else changed.
        val load = OhmeeReport.loadPct(visit)
        val prevLoad = OhmeeReport.loadPct(previous)
        var steadyLoad: Line? = null
        if (load != null && prevLoad != null) {
            if (kotlin.math.abs(load - prevLoad) >= LOAD_POINTS)
                lines.add(Line(Tone.PLAIN, "Load ${pct(load)}, was ${pct(prevLoad)} in $since", rank = 8.0))
            else steadyLoad = Line(Tone.PLAIN, "Load ${pct(load)}, ${pct(prevLoad)} in $since")
        }
        val rt = minutes(visit.estimatedRuntime)
        val prevRt = minutes(previous.estimatedRuntime)
        // The runtime must move by 20% of the previous value, and by at least 2 minutes. For
        // example, a previous runtime of 60 needs a 12 minute move, while 8 needs 2.
        if (rt != null && prevRt != null && kotlin.math.abs(rt - prevRt) >= maxOf(2, prevRt / 5)) {
            val shorter = rt < prevRt
            lines.add(Line(if (shorter) Tone.WARN else Tone.PLAIN,
                "Runtime ${runtime(rt)}, was ${runtime(prevRt)}", rank = if (shorter) 5.2 else 8.5))
        }

        // ---- The battery set's age: said once it is within a year of its rated life -------
        val pair = age(forecast, today)
        if (pair != null) {
            val (years, life) = pair
            // The age line appears once the set is within a year of its rated life, and stays
            // after the life has passed.
            if (life - years <= 1.0) lines.add(Line(
                Tone.WARN,
                "Batteries ${yearsWord(years)} old, ${if (years >= life) "past the end" else "near the end"} of a ${lifeWord(life)} life",
                rank = 6.8))
        }

        val sinceDay = prevDay?.format(DAY) ?: "the previous report"
        if (lines.isEmpty()) return Notes(
            "No notable changes since $sinceDay",
            listOfNotNull(steadyHigh, steadyLoad).take(2),
            Kind.QUIET,
        )

        // sortedBy is stable, so lines with equal rank keep the order in which the sections added
        // them.
        val shown = lines.sortedBy { it.rank }.take(CAP)
        return Notes("Since the report of $sinceDay", shown, Kind.CHANGES)
    }

    /**
     * Notes for the first report on file for a unit: nothing to compare against, so the
     * report states what it establishes by itself.
     */
    private fun baseline(
        visit: Visit,
        now: List<Read>,
        forecast: BatteryForecast.Forecast?,
        lithium: Boolean,
        today: LocalDate,
    ): Notes {
        val lines = mutableListOf<Line>()
        if (now.isNotEmpty()) {
            val strings = now.map { it.label }.distinct().size
            // A reading spanning several batteries is one entry, so count readings then.
            val noun = if (now.any { it.span > 1 }) "readings" else "batteries"
            lines.add(Line(Tone.PLAIN,
                "${now.size} $noun read in $strings string${if (strings == 1) "" else "s"}"))
            val high = now.maxBy { it.imp }
            // Baseline notes are coloured with the default profile's factors, whatever profile the
            // caller gave to of().
            val tone = level(high, AssessmentProfile.DEFAULT)
            lines.add(Line(if (tone == Tone.PLAIN) Tone.GOOD else tone,
                if (high.ref > 0)
                    "Highest battery %s at %.2f mΩ, %.2f times the %.2f reference"
                        .format(Locale.US, name(high), high.imp, high.imp / high.ref, high.ref)
                else "Highest battery %s at %.2f mΩ; no reference on file"
                    .format(Locale.US, name(high), high.imp)))
        } else if (lithium) {
            // Lithium modules have no strings to state.
            lines.add(Line(Tone.PLAIN, "Lithium-ion modules, checked with the maker's tool"))
        }
        val load = OhmeeReport.loadPct(visit)
        val rt = minutes(visit.estimatedRuntime)
        listOfNotNull(
            load?.let { "Load ${pct(it)}" },
            rt?.let { "runtime ${runtime(it)}" },
        ).joinToString("; ").takeIf { it.isNotBlank() }?.let {
            lines.add(Line(Tone.PLAIN, it))
        }
        age(forecast, today)?.let { (years, life) ->
            lines.add(Line(if (life - years <= 1.0) Tone.WARN else Tone.PLAIN,
                "Batteries ${yearsWord(years)} old, of a ${lifeWord(life)} life"))
        }
        return Notes("First report on file for this unit", lines.take(CAP), Kind.FIRST)
    }

    private data class Read(val t: StringTest, val jar: Int, val imp: Double, val ref: Double, val span: Int) {
        val label get() = t.label
    }

    /**
     * The battery readings a visit holds in its own right: carried-over strings, suspect jars
     * and empty readings are left out.
     */
    private fun reads(v: Visit, carriedLabels: Set<String>, lithium: Boolean): List<Read> {
        val spans = ReadingSpans.forVisit(v, lithium)
        return ChartImport.realStrings(v.stringTests)
            .filter { it.jars.isNotEmpty() && it.label !in carriedLabels }
            .flatMap { t ->
                val span = spans[t.label] ?: ReadingSpan.SINGLE
                val suspect = t.suspectJars().toSet()
                t.jars.filter { it.jar !in suspect && it.impedanceMilliOhm > 0 }
                    .map { Read(t, it.jar, it.impedanceMilliOhm,
                        // No reference on the string means no reference for the reading.
                        if (t.referenceImpedanceMilliOhm > 0) span.reference(t) else 0.0,
                        span.batteries) }
            }
    }

    private fun level(r: Read, p: AssessmentProfile): Tone = when {
        r.ref <= 0 -> Tone.PLAIN
        r.imp >= r.ref * p.replaceFactor -> Tone.BAD
        r.imp >= r.ref * p.warningFactor -> Tone.WARN
        else -> Tone.PLAIN
    }

    private fun name(r: Read) =
        "${if (r.span > 1) "Reading ${r.jar}" else "B${r.jar}"}, String ${r.label}"

    /**
     * Whether two texts are about the same work: at least two shared words, not counting
     * short words (except fan and cap) and generic terms.
     */
    internal fun sharesWork(a: String, b: String): Boolean {
        val skip = setOf("replace", "replaced", "replacement", "battery", "batteries", "string",
            "should", "recommend", "recommended", "please", "there", "which", "their",
            "about", "during", "visit", "required", "action", "check", "checked")
        fun words(s: String) = Regex("[a-z]+").findAll(s.lowercase()).map { it.value }
            .filter { it.length >= 5 || it in setOf("fan", "fans", "cap", "caps") }.toSet() - skip
        // Example: "replace UPS fans and filter" and "fans filter cleaned" share "fans" and
        // "filter", so this is true. "UPS" is skipped because it is under five letters.
        return (words(a) intersect words(b)).size >= 2
    }

    /** Whether an event log text says nothing happened. */
    private fun quiet(events: String): Boolean =
        Regex("""\b(no (alarms?|events?|faults?)|normal activity|normal operation|none)\b""",
            RegexOption.IGNORE_CASE).containsMatchIn(events)

    /** Minutes in a runtime text ("2h 15m", "3 hours", "45 min"), or null if none found. */
    internal fun minutes(runtime: String): Int? {
        // A trailing parenthetical is removed first, so a number inside it is never read as the
        // runtime.
        val t = runtime.replace(Regex("""\s*\(.*\)\s*$"""), "")
        // The combined form must be tried first. Otherwise "2h 15m" would match the hours-only
        // pattern and give 120 instead of 135.
        Regex("""(\d+)\s*h\s*(\d+)\s*m""", RegexOption.IGNORE_CASE).find(t)
            ?.let { return it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }
        Regex("""(\d+)\s*(h|hr|hrs|hours?)\b""", RegexOption.IGNORE_CASE).find(t)
            ?.let { return it.groupValues[1].toInt() * 60 }
        Regex("""(\d+)\s*(minutes?|mins?|m)\b""", RegexOption.IGNORE_CASE).find(t)
            ?.let { return it.groupValues[1].toInt() }
        return null
    }

    private fun runtime(m: Int) =
        if (m >= 120) "${(m + 30) / 60} h" else "$m min"

    /**
     * Values from 99.5 up print as 100%, so rounding never shows "100%" from the format.
     */
    private fun pct(p: Double) = if (p >= 99.5) "100%" else "%.0f%%".format(Locale.US, p)

    private fun plain(d: Double) =
        if (d == floor(d)) d.toLong().toString() else "%.1f".format(Locale.US, d)

    /** Capped at n characters, cut at a word and ended with an ellipsis. */
    private fun short(s: String, n: Int): String =
        if (s.length <= n) s else s.take(n - 1).substringBeforeLast(' ').trimEnd(',', ';', ':') + "…"

    private fun quarter(d: LocalDate): String = OhmeeReport.quarterOf(d)

    /** A report date whether it is ISO-8601 with time ("2026-04-18T10:24") or a bare date. */
    private fun day(iso: String): LocalDate? =
        runCatching { LocalDateTime.parse(iso).toLocalDate() }.getOrNull()
            ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()

    /** Years since the set was installed and its rated service life, or null if unknown. */
    private fun age(f: BatteryForecast.Forecast?, today: LocalDate): Pair<Double, Double>? {
        val installed = f?.installed ?: return null
        // The age is in fractional years: 730 days gives about 1.999, which yearsWord prints as "1
        // year" because it truncates. An install date in the future yields null.
        val years = ChronoUnit.DAYS.between(installed, today) / 365.25
        return if (years < 0) null else years to f.serviceLifeYears
    }

    private fun yearsWord(y: Double) =
        if (y < 1) "under a year" else "${y.toInt()} year${if (y.toInt() == 1) "" else "s"}"

    private fun lifeWord(l: Double) = BatteryForecast.lifeWord(l)

    /** A reading at or over f times its reference. */
    private fun isOver(r: Read, f: Double) = r.imp >= r.ref * f

    private fun names(list: List<Pair<Read, Read>>): String {
        // Sorting by ratio to the reference puts the worst battery first. Every pair passed in has
        // a positive reference.
        val l = list.sortedByDescending { it.first.imp / it.first.ref }
        return if (l.size == 1)
            "%s, %.2f mΩ, was %.2f".format(Locale.US, name(l[0].first), l[0].first.imp, l[0].second.imp)
        else l.take(2).joinToString("; ") { name(it.first) } +
            (if (l.size > 2) " and ${l.size - 2} more" else "")
    }

    private fun countWord(n: Int, what: String) =
        if (n == 1) "Newly over the $what line" else "$n batteries newly over the $what line"

    private fun crossed(high: Read, list: List<Pair<Read, Read>>) =
        list.any { it.first.label == high.label && it.first.jar == high.jar }

    private fun rise(merged: Boolean, high: Read, list: List<Pair<Read, Read>>): String =
        if (!merged || list.size != 1 || !crossed(high, list) || list[0].second.imp <= 0) ""
        else ", up %.0f%%".format(Locale.US,
            (list[0].first.imp - list[0].second.imp) / list[0].second.imp * 100)

    /** A checklist flag counts unless it is routine. */
    private fun issue(item: ChecklistItem?, flagged: Boolean, comment: String) =
        flagged && (item == null || !OhmeeReport.routine(item, comment))
}
