package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.visit.JarOrder
import com.rentania.upspm.core.visit.StringHistory
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The battery section of a report: the readings worth watching, and the
 *  plan for what to replace and when.
 */
object BatteryDetail {

    /** The most over-limit readings the watch lists; any beyond are counted,
     *  not listed. */
    const val WATCH_MAX = 8

    /** How many of the most marginal readings are named when none is over the
     *  limit. */
    const val WATCH_HIGHEST = 3

    private val MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)

    /** What the plan's "Now" row replaces. */
    const val NOW_WHAT = "The batteries under Action Required"

    /** Month and year, e.g. `Mar 2026`. */
    fun month(d: LocalDate): String = d.format(MONTH)

    // ---- The WATCH list -------------------------------------------------------------

    enum class Status(val css: String, val word: String) {
        REPLACE("bad", "Replace"),
        WARNING("warn", "Warning"),
        WITHIN("ok", "Within"),
    }

    /**
     * One reading with its judgement. [change] is the difference from the
     * previous report's reading of the same position, when one could be drawn;
     * [newBattery] marks a position whose battery was replaced since then.
     */
    data class Watched(
        val label: String,
        val jar: Int,
        val batteries: Int,
        val milliOhm: Double,
        val reference: Double,
        val status: Status,
        val change: Double? = null,
        val newBattery: Boolean = false,
    ) {
        /** How many times the string's reference this reading runs. */
        val ratio: Double get() = if (reference > 0) milliOhm / reference else 0.0
        /**
         * A span of two or more batteries is numbered by reading rather than by battery position.
         */
        val multi: Boolean get() = batteries >= 2
        /** `String B, B1` or `String B, reading 1`: a multi-battery reading is
         *  named by its reading number. */
        val position: String get() = "String $label, " + if (multi) "reading $jar" else "B$jar"
    }

    /** The previous report's string to compare [t] against, or null when no
     *  fair comparison exists; the reason is then added to [reasons]. */
    private fun watchComparable(
        previous: Visit?,
        newSet: Boolean,
        prevReal: Map<String, StringTest>,
        reasons: LinkedHashSet<String>,
        spanOf: (StringTest) -> ReadingSpan,
        renamed: Map<String, String>,
        t: StringTest,
    ): StringTest? {
        // A new set is never compared. Its reason was added once by the caller, so nothing is
        // added here per string.
        if (previous == null || newSet) return null
        val p = prevReal[t.label]
        if (p == null) {
            // The string had readings in the previous report, but they were carried
            // over rather than measured.
            val carriedThen = previous.stringTests
                .any { (renamed[it.label] ?: it.label) == t.label && it.jars.isNotEmpty() }
            if (carriedThen) reasons.add(
                "the previous report's String ${t.label} was carried from an " +
                    "earlier one or the template's sample")
            return null
        }
        // Identical jar lists mean the readings were copied forward, so a change of zero would say
        // nothing.
        if (p.jars == t.jars) {
            reasons.add("the previous report holds the same readings")
            return null
        }
        val was = ReadingSpans.of(previous, p, false).batteries
        val now = spanOf(t).batteries
        // Readings taken over different battery spans measure different things, so their values
        // are not compared.
        if (was != now) {
            fun cells(n: Int) = if (n == 1) "one battery" else "${ReadingSpans.word(n)} batteries"
            reasons.add("String ${t.label} was read ${cells(was)} at a time then, " +
                "${cells(now)} now")
            return null
        }
        return p
    }

    /** The date of an ISO date-time, falling back to its first ten characters
     *  as a date; null when neither parses. */
    private fun day(iso: String): LocalDate? =
        runCatching { LocalDateTime.parse(iso).toLocalDate() }.getOrNull()
            ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()

    /**
     * What is worth watching in [visit]: the readings whose impedance runs
     * furthest above their string's reference, judged against the profile's
     * warning and replace factors. Jars flagged as suspect are left out. When no
     * reading reaches a limit, the most marginal readings are named instead.
     *
     * Each reading is compared with the previous report's reading of the same
     * position when that comparison is fair; otherwise the first reason it is not
     * becomes the watch's note.
     */
    fun watch(
        visit: Visit,
        history: List<Visit>,
        strings: List<StringTest>,
        spanOf: (StringTest) -> ReadingSpan,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
    ): Watch {
        val previous = VisitFactory.previousFor(visit, history)
        val prevDay = previous?.let { day(it.startedAt) }
        val b = visit.unit.battery
        val pb = previous?.unit?.battery
        // A different date code or install date means the previous report tested
        // another set of batteries.
        val newSet = pb != null && (
            b.dateCode.isNotBlank() && pb.dateCode.isNotBlank() &&
                !b.dateCode.trim().equals(pb.dateCode.trim(), true) ||
            b.installedOn.isNotBlank() && pb.installedOn.isNotBlank() &&
                !b.installedOn.trim().equals(pb.installedOn.trim(), true))
        // Strings the previous report carried from an earlier one are not compared.
        val prevCarried = previous?.let { VisitFactory.carriedStrings(it, history) }
            ?: emptySet()
        // The previous report's labels mapped to this report's.
        val renamed = previous?.let { StringHistory.labelMap(visit.stringTests, it.stringTests) }
            ?: emptyMap()
        // Labels are keyed by their names in this report, so a renamed string still finds its
        // earlier readings.
        val prevReal: Map<String, StringTest> = if (previous != null && !newSet)
            ChartImport.realStrings(previous.stringTests)
                .filter { it.label !in prevCarried }
                .associateBy { renamed[it.label] ?: it.label }
        else emptyMap()
        // Why a comparison could not be drawn, in the order found.
        val reasons = LinkedHashSet<String>()
        // A comparison with another set is never fair, so this single reason covers every string.
        if (previous != null && newSet) reasons.add("the previous report tested the old set")

        // A string whose reference is zero or less cannot be judged, so it adds no readings.
        val all = strings.flatMap { t ->
            val span = spanOf(t)
            val ref = span.reference(t)
            if (ref <= 0) return@flatMap emptyList()
            val open = t.suspectJars().toSet()
            val comparable = watchComparable(previous, newSet, prevReal, reasons,
                spanOf, renamed, t)

            val prevOpen = comparable?.suspectJars()?.toSet().orEmpty()
            val prevBy = comparable?.jars.orEmpty()
                .filter { it.jar !in prevOpen && it.impedanceMilliOhm > 0 }
                .associateBy { it.jar }

            // Zero or negative impedance is treated as no reading and skipped, as are suspect
            // jars. The previous report's side is filtered the same way.
            t.jars.filter { it.jar !in open && it.impedanceMilliOhm > 0 }.map { j ->
                val status = when {
                    // Replace is tested before Warning, so a reading past both factors is Replace.
                    // Equality with a limit counts as reaching it.
                    j.impedanceMilliOhm >= ref * profile.replaceFactor -> Status.REPLACE
                    j.impedanceMilliOhm >= ref * profile.warningFactor -> Status.WARNING
                    else -> Status.WITHIN
                }
                // A position whose battery was replaced on this visit or since the
                // previous one gets no change figure.
                val swapped = comparable != null && t.replacements.any { r ->
                    r.jar == j.jar && (JarOrder.isThisVisits(r, visit) ||
                        (prevDay != null && day(r.at)?.isAfter(prevDay) == true))
                }
                // A replaced battery's old reading belongs to a different battery, so no change is
                // drawn for it.
                val prior = if (swapped) null else prevBy[j.jar]
                Watched(t.label, j.jar, span.batteries, j.impedanceMilliOhm, ref, status,
                    change = prior?.let { j.impedanceMilliOhm - it.impedanceMilliOhm },
                    newBattery = swapped)
            }
        }

        // Any change or replaced battery shown means a comparison was drawn.
        val compared = all.any { it.change != null || it.newBattery }
        // The note appears only when a previous report exists and no row shows a change or
        // replacement. It uses the first reason found across strings.
        val note = if (previous == null || compared) null
        else reasons.firstOrNull()?.let { why ->
            val vs = prevDay?.let { month(it) } ?: "the previous report"
            "Not compared with $vs: $why."
        }

        // Readings are ranked by how many times their reference they run, not by raw milli-ohms.
        // For example, 6.0 over a reference of 4.0 (1.5) ranks above 9.0 over 7.5 (1.2).
        val over = all.filter { it.status != Status.WITHIN }.sortedByDescending { it.ratio }
        // since is set only when some row actually carries a comparison, matching the note's
        // absence.
        val since = if (compared) prevDay else null
        return if (over.isNotEmpty()) {
            Watch(over.take(WATCH_MAX), noneOver = false,
                more = maxOf(0, over.size - WATCH_MAX), since = since, note = note,
                judged = true, moreReplace = over.drop(WATCH_MAX).count { it.status == Status.REPLACE })
        } else {
            // Nothing over a limit: name the most marginal readings instead.
            Watch(all.sortedByDescending { it.ratio }.take(WATCH_HIGHEST),
                noneOver = true, more = 0, since = since, note = note, judged = all.isNotEmpty())
        }
    }

    data class Watch(
        val rows: List<Watched>,
        /** True when nothing breached; [rows] is then the most marginal to name. */
        val noneOver: Boolean,
        /** Over-limit readings beyond the listed rows. */
        val more: Int,
        /** The previous visit's day the changes measure from, or null when no
         *  comparison was drawn. */
        val since: LocalDate?,
        /** Why no comparison was drawn, or null. */
        val note: String?,
        /** True when at least one reading was judged. */
        val judged: Boolean,
        /** How many of the unlisted readings are judged Replace. */
        val moreReplace: Int = 0,
    )

    // ---- The PLAN: what to replace and when ------------------------------------------

    /** One action. [quantity] is a bare number or "the whole set"; the timing
     *  is in [whenText]. */
    data class PlanRow(
        val status: Status,
        val whenText: String,
        val what: String,
        val quantity: String,
    )

    data class Plan(
        /** Sentences printed with the plan. */
        val sentences: List<String>,
        val rows: List<PlanRow>,
        /** The battery on record (`Make Model` and the set size), or empty when
         *  nothing on record names it. */
        val battery: String,
    )

    /**
     * The replacement plan for [visit]: a "Now" row for the batteries under
     * readings past the replace factor, then a row for the rest of the set,
     * either "Budget now" when the forecast's plan-by date has been reached or
     * "By" its quarter. A lithium set gets a single whole-set row, and no plan
     * at all without a plan-by date.
     */
    fun plan(
        visit: Visit,
        forecast: BatteryForecast.Forecast?,
        strings: List<StringTest>,
        spanOf: (StringTest) -> ReadingSpan,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        today: LocalDate = LocalDate.now(),
    ): Plan? {
        val b = visit.unit.battery
        val lithium = forecast?.lithium == true
        val noun = if (lithium) "module" else "battery"
        fun many(n: Int) = if (n == 1) noun else if (lithium) "modules" else "batteries"
        // The set size: the recorded total, else strings times jars, else the
        // batteries under the readings taken.
        val total = b.totalQuantity.takeIf { it > 0 }
            ?: (b.strings * b.jarsPerString).takeIf { it > 0 }
            ?: strings.sumOf { it.jars.size * spanOf(it).batteries }.takeIf { it > 0 }
        /**
         * An empty string results when neither make nor model is recorded. The set size and string
         * count are then left out as well.
         */
        val battery = buildString {
            val model = listOf(b.make, b.model).filter { it.isNotBlank() }.joinToString(" ")
            if (model.isEmpty()) return@buildString
            append("Battery on record: ").append(model)
            if (total != null) append(", ").append("$total in the set")
                .append(b.strings.takeIf { it > 0 }
                    ?.let { " (${it} string${if (it == 1) "" else "s"})" }.orEmpty())
            append('.')
        }
        val setQty = total?.toString() ?: "the whole set"

        val byDate = forecast?.planBy
        /**
         * A plan-by date of today or earlier counts as reached. A null forecast or null plan-by
         * date is never due.
         */
        val dueNow = byDate?.let { !it.isAfter(today) } == true
        /**
         * Only the basis half of budgetBy is used here; it explains the missing date in the "No
         * budget date yet" sentence.
         */
        val (_, basis) = OhmeeReport.budgetBy(forecast, today)

        val rows = mutableListOf<PlanRow>()
        val sentences = mutableListOf<String>()

        if (lithium) {
            // A lithium set without a plan-by date gets no plan at all, so callers must handle
            // null.
            val quarter = byDate ?: return null
            if (!dueNow) sentences.add("Nothing to replace now.")
            rows.add(if (dueNow)
                PlanRow(Status.WARNING, "Budget now", "The whole set", setQty)
            else
                PlanRow(Status.WARNING,
                    "By ${OhmeeReport.quarterOf(quarter)}", "The whole set", setQty))
            return Plan(sentences, rows, battery)
        }

        // Readings past the replace factor, worst first, outside suspect jars.
        val overGroups = strings.flatMap { t ->
            val span = spanOf(t)
            val ref = span.reference(t)
            if (ref <= 0) return@flatMap emptyList()
            val open = t.suspectJars().toSet()
            t.jars.filter { it.jar !in open && it.impedanceMilliOhm >= ref * profile.replaceFactor }
                .map { Triple(t, span, it) to (it.impedanceMilliOhm / ref) }
        }.sortedByDescending { it.second }.map { (x, _) -> Triple(x.first, x.second, x.third.jar) }
        /**
         * Each reading counts every battery under it. Two readings on a span of two batteries give
         * a "Now" quantity of 4, not 2.
         */
        val overBatteries = overGroups.sumOf { it.second.batteries }

        if (overGroups.isNotEmpty()) {
            // The note uses the first multi-battery span in worst-first order. If strings differ
            // in span, it gives that span's battery count for every reading.
            val shared = overGroups.firstOrNull { it.second.multi }?.second
            val one = overGroups.size == 1
            if (shared != null) {
                sentences.add((if (one) "That reading spans" else "Each of those readings spans") +
                    " " + ReadingSpans.word(shared.batteries) +
                    " batteries, so the count is the batteries under them.")
            }
            rows.add(PlanRow(Status.REPLACE, "Now", NOW_WHAT, overBatteries.toString()))
        }

        val rest = overGroups.isNotEmpty()
        val restWhat = if (rest) "The rest of the set" else "The whole set"
        /**
         * The remainder is shown only when the readings past the limit cover part of a known set,
         * e.g. a total of 40 with 6 batteries under those readings gives 34. Otherwise the full
         * total stands, or "the whole set" when the size is unknown.
         */
        val restQty = if (total != null && rest && total > overBatteries)
            (total - overBatteries).toString() else total?.toString() ?: "the whole set"

        // Nothing is left once the "Now" row covers the whole set.
        val coversAll = rest && total != null && overBatteries >= total
        if (!coversAll) {
            if (dueNow) {
                if (rest) {
                    rows.add(PlanRow(Status.WARNING, "Budget now", restWhat, restQty))
                } else {
                    rows.add(PlanRow(Status.WARNING, "Budget now", "The whole set", setQty))
                }
            } else {
                byDate?.let { quarter ->
                    rows.add(PlanRow(Status.WARNING,
                        "By ${OhmeeReport.quarterOf(quarter)}", restWhat, restQty))
                } ?: sentences.add("No budget date yet: $basis.")
                // The sentence goes at index 0 so it comes before any "No budget date yet"
                // sentence added just above.
                if (!rest) sentences.add(0, "Nothing to replace now.")
            }
        }

        return Plan(sentences, rows, battery)
    }
}
