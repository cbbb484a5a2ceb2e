/*
 * Builds the technician-facing checks that run before a UPS or PDU service report is generated:
 * advisory readiness lines, blocking problems, a ticked checklist, and the tab each line points
 * at. readiness, blockers and checks each send PDU visits down a shorter path of their own. The
 * other visits are routed by job type (positive, repair, callout, replace-individual) to decide
 * which checks apply. Everything from outside the visit comes in through Context, so the object
 * keeps no state between calls. hardBlockers re-filters blockers, and fitProblems and stringFit
 * produce bank-fit lines for strings read on this visit. tabFor maps any line back to a tab index
 * purely by its wording, so rewording a message can change where it points.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.ReferenceFit
import com.rentania.upspm.core.battery.newNotReadJars
import com.rentania.upspm.core.battery.retestJars
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.ibex.BankFit
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.ibex.TesterChecks
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.BatteryDates
import com.rentania.upspm.core.visit.BatteryInstallDate
import com.rentania.upspm.core.visit.CalloutNotes
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Engineers
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesFigures
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.StringHistory
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.TechStated
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory

import kotlinx.serialization.Serializable

/**
 * The technician-facing preflight: what Report refuses on, and which tab each problem points at.
 */
object ReportPreflight {
    /** Shown when the notes say some batteries had no reading although they have readings. */
    const val STALE_NO_READING = "The notes say some batteries had no reading, but they have readings. Tap Generate all on the Notes " +
        "tab to redraft the notes from today's readings."

    /** The carried checklist comments still to be confirmed; none on a positive, repair or callout job. */
    fun carriedChecklistAsks(v: Visit, ctx: Context): List<Checklist.CarriedAsk> =
        if (JobType.of(v).let { it.positive || it.repair } || CalloutNotes.layout(v)) emptyList()
        else Checklist.unconfirmedCarried(v, ctx.earlier(v))

    /** Advisory lines the preflight shows before generating. */
    fun readiness(v: Visit, previous: Visit?, ctx: Context): List<String> {
        // PDU visits get their own shorter list and none of the battery, reading or header checks
        // below.
        if (v.isPdu) return pduReadiness(v, previous, ctx)
        val issues = mutableListOf<String>()
        val job = JobType.of(v)
        val callout = CalloutNotes.layout(v)
        // The routine-certification fields are not asked for on these jobs.
        val pmOnly = job.positive || job.repair || callout
        // The exact constant is used so tabFor can match this line by equality and send it to the
        // Notes tab.
        if (Narrative.staleNoReading(v)) issues += STALE_NO_READING
        // trimEnd drops a final period so the hint joins as one sentence: "Figures differ."
        // becomes "Figures differ (Notes tab)".
        NotesFigures.mismatch(v)?.let { issues += "${it.trimEnd('.')} (Notes tab)" }
        // The omitted-action message takes precedence: the Action Required contradiction is only
        // checked when nothing was omitted, so at most one of the two lines appears.
        val omitted = Narrative.actionOmitted(v, previous, ctx.carriedFrom(v), ctx.profile)
        if (omitted != null) {
            issues += omitted
        } else if (Narrative.actionMissing(v)) {
            issues += "The recommendations point to Action Required, but Action Required says there is none (Notes tab)"
        }
        TechStated.confirmAction(v)?.let { issues += it }
        // These header checks apply only to jobs that fit a new set of batteries.
        if (job.newBatteries) {
            // Without these the report header prints blank.
            val b = v.unit.battery
            val missing = listOfNotNull(
                "model".takeIf { b.model.isBlank() },
                "date code".takeIf { b.dateCode.isBlank() },
                "quantity".takeIf { b.totalQuantity <= 0 },
            )
            if (missing.isNotEmpty())
                issues += "New batteries: " + missing.joinToString(", ") + " (Visit tab, Job type card)"
            // Unknown goes ahead: only a code known to be old is flagged.
            if (JobType.dateCodeRecent(v) == false && !BatteryDates.future(b.dateCode, BatteryDates.day(v)))
                issues += "New batteries: date code ${b.dateCode} is more than a year old; type the " +
                    "new set's code (Visit tab, Job type card)"
            // A separate battery test (load or runtime) also counts, so the line shows only when
            // neither kind of test is present.
            if (v.stringTests.isEmpty() && !v.batteryTest.isPresent)
                issues += "No impedance test of the new batteries today; the report will say they were " +
                    "checked, not measured (Batteries tab if you test them)"
        }
        // A battery date cannot lie after the visit.
        val battDay = BatteryDates.day(v)
        // The date code and the install date are each compared with the visit day, and each one
        // that lies after it produces its own line.
        listOf("date code" to v.unit.battery.dateCode, "install date" to v.unit.battery.installedOn)
            .filter { BatteryDates.future(it.second, battDay) }
            .forEach {
                issues += "Battery ${it.first} ${it.second.trim()} is after this visit; type the " +
                    "date on the batteries (Visit tab)"
            }
        // Make and model count as one field: it is missing only when both are blank.
        if (job.newUnit) {
            val u = v.unit
            val missing = listOfNotNull(
                "make and model".takeIf { u.make.isBlank() && u.model.isBlank() },
                "serial number".takeIf { u.serialNumber.isBlank() },
                "install date".takeIf { u.installedOn.isBlank() },
            )
            if (missing.isNotEmpty())
                issues += "New UPS: " + missing.joinToString(", ") + " (Visit tab, Job type card)"
        }
        // Replacing individual batteries leaves only the typed notes as a record of which ones.
        val someBatteries = job == JobType.REPLACE_INDIVIDUAL
        if (someBatteries) {
            val typed = JobType.typedNotes(v)
            // Notes pass when they hold any digit or the whole word "all", in any case, so
            // "Replaced battery 11." passes and "Replaced the faulty one" fails. Blank notes
            // produce no line here.
            if (typed.isNotBlank() && !typed.contains(Regex("""\d|\ball\b""", RegexOption.IGNORE_CASE)))
                issues += "The service notes do not say which batteries were replaced, for example " +
                    "\"Replaced battery 11.\" (Notes tab)"
        }
        val expected = v.unit.battery.totalQuantity
        // On a repair or callout only the strings read on this visit count.
        val strings = when {
            // On a replace-individual job no strings are examined, so the count, gap, reference
            // and fit checks below all see an empty list.
            someBatteries -> emptyList()
            job.repair || callout -> {
                // The visit the data was carried from is preferred over the previous visit when
                // deciding which strings are carried.
                val origin = ctx.carriedFrom(v) ?: previous
                val c = VisitFactory.carriedStrings(v, origin)
                v.stringTests.filter { it.label !in c }
            }
            else -> v.stringTests
        }
        // The number of batteries tested is the jar count summed over the strings kept above.
        val tested = strings.sumOf { it.jars.size }
        // Chemistry is detected from this visit plus the previous one when there is one. Lithium
        // switches off the reference-impedance and reference-fit checks in the loop below.
        val lithium = BatteryChemistry.detect(
            v, listOfNotNull(previous)
        ).lithium
        // Strings still carried over are last visit's bank, so they do not check the counts.
        val carriedStrings = (ctx.carriedFrom(v) ?: previous)?.let {
            VisitFactory.stillCarriedOver(v, it, ctx.visitById).strings
        } ?: false
        // Example: the unit record says 40 and 42 jars were read, giving "42 batteries tested but
        // the unit record says 40". A zero or negative expected count disables the check.
        if (expected > 0 && tested > expected && !carriedStrings)
            issues += "$tested batteries tested but the unit record says $expected (Batteries tab, or the unit's battery count)"
        // The string-count comparison applies only to routine jobs, and only when both this visit
        // and the last report have strings.
        previous?.let { p ->
            if (!job.repair && !callout && strings.isNotEmpty() && p.stringTests.isNotEmpty() &&
                strings.size != p.stringTests.size && !carriedStrings
            )
                issues += "${strings.size} string(s) tested; the last report had ${p.stringTests.size} (Batteries tab)"
        }
        for (t in strings) {
            val nums = t.jars.map { it.jar }
            // A battery position read twice.
            val dup = nums.groupBy { it }.filterValues { it.size > 1 }.keys
            if (dup.isNotEmpty())
                issues += "String ${t.label}: battery position(s) ${dup.sorted().joinToString(", ")} " +
                    "appear more than once (Batteries tab)"
            // Gaps are the positions from 1 up to the highest one read that have no reading.
            // Example: jars 1, 2, 4 and 7 give gaps 3, 5 and 6. More than six gaps gives no line,
            // and an empty string has max 0, so its range is empty.
            val max = nums.maxOrNull() ?: 0
            val gaps = (1..max).filter { it !in nums }
            if (gaps.isNotEmpty() && gaps.size <= 6)
                issues += "String ${t.label}: no reading for battery(s) ${gaps.joinToString(", ")} (Batteries tab)"
            // The missing-reference line needs at least one jar, so an empty string is not
            // reported.
            if (t.referenceImpedanceMilliOhm <= 0.0 && t.jars.isNotEmpty() && !lithium) {
                issues += "String ${t.label}: no reference impedance, so its batteries cannot be judged (Batteries tab)"
            }
            // A voltage with no impedance is not judged at all.
            val zero = t.jars.filter { it.impedanceMilliOhm <= 0.0 && it.voltage >= 1.0 }.map { it.jar }
            if (zero.isNotEmpty())
                issues += "String ${t.label}: battery(s) ${zero.joinToString(", ")} have a voltage but " +
                    "no impedance reading, so they are not judged; re-test or type the impedance " +
                    "(Batteries tab)"
            val fresh = t.newNotReadJars(v)
            if (fresh.isNotEmpty())
                issues += "String ${t.label}: new battery(s) ${fresh.joinToString(", ")} not read yet; type " +
                    "the reading if the tester read ${if (fresh.size == 1) "it" else "them"} " +
                    "(Batteries tab)"
            // The spans handed to ReferenceFit come from this visit and string; the warning is
            // skipped entirely for lithium.
            if (!lithium) ReferenceFit.warning(t, ReadingSpans.of(v, t, lithium))?.let {
                issues += "$it (Batteries tab)"
            }
        }
        // Required readings whose every field is still blank.
        val list = if (pmOnly) emptyList() else ParameterLayouts.required(v.unit.parameterLayout)
            .filter { (_, ids) -> ids.all { v.parameters[it].isNullOrBlank() } }
            .map { it.first }
        if (list.isNotEmpty()) issues += "Required readings still blank: ${list.joinToString(", ")} (Readings tab)"
        // Readings with no cell in the last report's table print in a table of their own below it.
        val unplaced = if (pmOnly) emptyList() else LegacyTables.unplaced(v)
        if (unplaced.isNotEmpty())
            issues += "${unplaced.size} reading(s) have no cell in the last report's table and " +
                "print in a separate table under it: ${unplaced.take(4)
                    .joinToString(", ") { it.first.label }}" +
                (if (unplaced.size > 4) " and ${unplaced.size - 4} more" else "") +
                ". The table itself still shows last visit's values in any cell not updated (Readings tab)"
        // The unit-mismatch check is skipped only on positive jobs, unlike the pmOnly checks
        // around it, so it still runs on repairs and callouts.
        val wrongUnit = if (job.positive) emptyList() else ReadingUnits.mismatches(v)
        if (wrongUnit.isNotEmpty())
            issues += "Reading(s) whose unit does not fit the label, check the display: ${wrongUnit.take(4)
                .joinToString("; ") { it.note }}" +
                (if (wrongUnit.size > 4) "; and ${wrongUnit.size - 4} more" else "") + " (Readings tab)"
        // The header-cell line collects every blank cell into one message.
        if (!pmOnly) {
            val miss = listOfNotNull(
                "decibel level".takeIf { v.decibelLevel.isBlank() },
                "battery monitor".takeIf { v.headerFlags["batt_monitor"].isNullOrBlank() },
                "battery connection".takeIf { v.headerFlags["batt_conn"].isNullOrBlank() },
                "runtime".takeIf { v.estimatedRuntime.isBlank() },
            )
            if (miss.isNotEmpty()) issues += "Yellow header cells still blank: ${miss.joinToString(", ")} (Visit tab)"
        }
        BatteryInstallDate.warning(v)?.let { issues += it }
        // Readings carried from the last report that still hold its value.
        val unverified = if (pmOnly) 0 else v.parameterSources.count { (id, src) ->
            src == VisitFactory.CARRIED && !v.parameters[id].isNullOrBlank() &&
                (previous == null || previous.parameters[id] == v.parameters[id])
        }
        if (unverified > 0)
            issues += "$unverified reading(s) still carried from the last report, neither retyped " +
                "nor confirmed (Readings tab)"
        // This uses the two-argument stillCarriedOver, without the visit lookup used for the
        // string checks.
        val carriedComments = if (pmOnly) 0 else VisitFactory.stillCarriedOver(v, previous).checklistComments
        if (carriedComments > 0)
            issues += "$carriedComments checklist comment(s) still the last report's, unchanged; " +
                "check they hold today (Checklist tab)"
        // Each unconfirmed carried checklist comment adds its own line; carriedChecklistAsks
        // returns none on positive, repair and callout jobs.
        carriedChecklistAsks(v, ctx).forEach { issues += it.line }
        // The report prints the reviewed answer when the typed event-log comment does not fit.
        val eventComment = v.checklist.firstOrNull { it.itemId == "event_logs" }?.comment.orEmpty()
        // A missing printed entry is treated as empty, so a blank typed comment with no printed
        // one gives no line. The typed text is cut to 40 characters in the message.
        if (!pmOnly && (ChecklistComments.printed(v)["event_logs"] ?: "") != eventComment)
            issues += "Event history logs: \"${eventComment.take(40)}\" does not fit today's event log, " +
                "so the report prints the checklist's reviewed answer instead (Checklist tab)"
        // Open findings from an earlier visit that have no update on the visit's day. Days are
        // compared by the first ten characters of each timestamp, so both strings must begin with
        // the date.
        val carriedOpen = v.findings.filter {
            it.isOpen && it.originVisitId.isNotBlank() && it.updates.none { u -> u.at.take(10) == v.startedAt.take(10) }
        }
        if (carriedOpen.isNotEmpty())
            issues += "${carriedOpen.size} finding(s) from earlier visits still open and not looked at today: " +
                "${carriedOpen.joinToString(", ") { it.title.take(40) }} (Notes tab)"
        // Last visit's action required, with nothing on this visit answering it.
        val prevAction = v.previousActionRequired.trim()
        // The previous action is only checked when this visit has no findings at all. Text
        // starting with "No Action", in any case, counts as nothing to do.
        if (prevAction.isNotBlank() && !prevAction.startsWith("No Action", ignoreCase = true) && v.findings.isEmpty()) {
            // An empty section-issues map counts as all blank.
            val allBlank = v.sectionIssues.values.all { it.isBlank() }
            // On a new-battery job a battery action is what this visit does.
            if (allBlank && (!job.positive || !prevAction.contains("batter", ignoreCase = true)))
                issues += "Last visit's action required is still open: \"${prevAction.take(80)}\". " +
                    "Add a finding or say in the Notes what was done"
        }
        return issues
    }

    /** What the preflight needs from outside the visit. */
    class Context(
        val previous: Visit?,
        val carriedFrom: (Visit) -> Visit?,
        val visitById: (String) -> Visit?,
        val profile: AssessmentProfile,
        // The unit's checklist history, against which carried comments are compared.
        val earlier: (Visit) -> Checklist.Earlier,
        // Printed photos taken on another device and not on this one yet.
        val missingPrinted: (Visit) -> List<Photo>,
        val photoNames: (List<Photo>) -> String,
        val stringFit: (Visit) -> List<String>,
    )

    /** The readiness lines of a PDU report. */
    private fun pduReadiness(v: Visit, previous: Visit?, ctx: Context): List<String> {
        /**
         * These are the same carried-comment, open-finding and previous-action checks as
         * readiness, but without the pmOnly gating or the battery-action exception.
         */
        val issues = mutableListOf<String>()
        /**
         * Each ReportCheck call returns null when its condition holds, otherwise a message that
         * gets a tab hint.
         */
        ReportCheck.pdusWithoutReadings(v)?.let { issues += "$it (PDUs tab)" }
        ReportCheck.pdusOnlyCarried(v)?.let { issues += "$it (PDUs tab)" }
        ReportCheck.thermalWithoutPdu(v)?.let { issues += "$it; pick the PDU on each (Photos tab)" }
        val carriedComments = VisitFactory.stillCarriedOver(v, previous).checklistComments
        if (carriedComments > 0)
            issues += "$carriedComments checklist comment(s) still the last report's, unchanged; " +
                "check they hold today (Checklist tab)"
        carriedChecklistAsks(v, ctx).forEach { issues += it.line }
        val carriedOpen = v.findings.filter {
            it.isOpen && it.originVisitId.isNotBlank() && it.updates.none { u -> u.at.take(10) == v.startedAt.take(10) }
        }
        if (carriedOpen.isNotEmpty())
            issues += "${carriedOpen.size} finding(s) from earlier visits still open and not looked at today: " +
                "${carriedOpen.joinToString(", ") { it.title.take(40) }} (Notes tab)"
        val prevAction = v.previousActionRequired.trim()
        if (prevAction.isNotBlank() && !prevAction.startsWith("No Action", ignoreCase = true) && v.findings.isEmpty()) {
            val allBlank = v.sectionIssues.values.all { it.isBlank() }
            if (allBlank)
                issues += "Last visit's action required is still open: \"${prevAction.take(80)}\". " +
                    "Add a finding or say in the Notes what was done"
        }
        return issues
    }

    /** Problems that hold the report back. */
    fun blockers(v: Visit, prev: Visit?, ctx: Context): List<String> {
        val issues = mutableListOf<String>()
        // For PDUs only the two photo blockers apply, and the method returns before any battery
        // check.
        if (v.isPdu) {
            val pending = v.photos.count { it.kind == PhotoKind.UNSORTED }
            if (pending > 0)
                issues += "$pending quick-capture photo(s) not sorted yet: the AI sorts them with " +
                    "signal, or set the kind on the Photos tab"
            val notHere = ctx.missingPrinted(v)
            if (notHere.isNotEmpty())
                issues += "${notHere.size} printed photo(s) taken on another device are not on " +
                    "this phone yet: ${ctx.photoNames(notHere)}. Connect to download them, or " +
                    "generate without them"
            return issues
        }
        val pending = v.photos.count { it.kind == PhotoKind.UNSORTED }
        // Unsorted photos block only routine jobs; on positive, repair and callout jobs they do
        // not.
        if (pending > 0 && JobType.of(v).let { !it.positive && !it.repair } && !CalloutNotes.layout(v)) {
            issues += "$pending quick-capture photo(s) not sorted yet: the AI sorts them with " +
                "signal, or set the kind on the Photos tab"
        }
        val notHere = ctx.missingPrinted(v)
        if (notHere.isNotEmpty())
            issues += "${notHere.size} printed photo(s) taken on another device are not on " +
                "this phone yet: ${ctx.photoNames(notHere)}. Connect to download them, or " +
                "generate without them"
        val someBatteries = JobType.of(v) == JobType.REPLACE_INDIVIDUAL
        // Repairs and callouts skip this whole block and get repairBlockers at the end instead. A
        // replace-individual job passes through only the job-type checks before returning.
        if (!JobType.of(v).let { it.repair } && !CalloutNotes.layout(v)) {
            if (!someBatteries) {
                // A new-battery job with no test of any kind is not blocked here; readiness only
                // warns about it.
                if (v.stringTests.isEmpty() && !v.batteryTest.isPresent && !JobType.of(v).newBatteries)
                    issues += "No battery test: read the tester, or enter the load / runtime test on the Batteries tab"
                else if (v.stringTests.isNotEmpty() && !v.batteryTest.isPresent) {
                    val origin = ctx.carriedFrom(v) ?: prev
                    // The visit lookup is passed so the carry-over can be traced beyond the origin
                    // visit itself.
                    val carried = VisitFactory.stillCarriedOver(v, origin, ctx.visitById)
                    // The messages go from most to least specific. If the whole bank is still
                    // carried and tester images exist, the tester was read but not attached. If
                    // the bank is carried with no images, the generic line is used. Otherwise only
                    // the named carried strings are listed.
                    if (carried.strings && v.ibexImageFiles.isNotEmpty())
                        // The tester was read, but the strings are still last visit's.
                        issues += "The tester was read on this visit but no bank was attached: the " +
                            "battery strings are still the previous visit's test and would print as " +
                            "today's. Attach today's bank (Batteries tab)"
                    else if (carried.strings)
                        issues += "Battery strings are still the previous visit's test"
                    else if (carried.stringLabels.isNotEmpty()) {
                        // The pronoun follows the count: one label reads "read it, or remove it".
                        val word = if (carried.stringLabels.size == 1) "it" else "them"
                        issues += "${carried.stringLabels.sorted().joinToString(", ") { "String $it" }} " +
                            "still the previous visit's test: read $word, or remove $word " +
                            "(Batteries tab)"
                    }
                }
            }
            // The chosen job type against what the report will print as.
            val job = JobType.of(v)
            // A positive job prints as preventive maintenance when JobType.forReport gives a
            // different type than the one chosen.
            val printsAsPm = job.positive && JobType.forReport(v) != job
            if (printsAsPm) {
                val forWhat = job.label.lowercase()
                issues += "Job type says $forWhat, but the battery record describes the old set, " +
                    "so the report prints as a preventive maintenance. Set the job type, or type " +
                    "the new set's date code and install date and redraft the notes (Visit tab)"
            } else if (job.typedNotesOnly && JobType.pmNotes(v) && JobType.typedNotes(v).isBlank()) {
                issues += "The service notes were written for a preventive maintenance, not " +
                    "this job; the report prints only the notes you type (Notes tab)"
            } else if (job.positive && !job.typedNotesOnly && JobType.pmNotes(v) &&
                !VisitFactory.stillCarriedOver(v, prev).serviceNotes
            ) {
                issues += "The service notes were written for a preventive maintenance, not " +
                    "this job; until they are redrafted the report prints only the new-set " +
                    "sentence (Notes tab)"
            }
            // Replace-individual jobs stop here, with no probe or bank-fit checks on the strings.
            if (someBatteries) return issues
            for (t in v.stringTests) {
                // Each string with open-probe readings gives one line that lists those battery
                // positions.
                t.retestJars(v).takeIf { it.isNotEmpty() }
                    ?.let { issues += "String ${t.label}: open-probe readings on batteries ${it.joinToString(", ")}" }
            }
            // Each bank-fit problem from the context gets the same hint about attaching the right
            // bank.
            ctx.stringFit(v).forEach { issues += "$it (Batteries tab: attach the right bank)" }
            return issues
        }
        // Only repairs and callouts reach this point.
        return issues + repairBlockers(v, prev, ctx)
    }

    // On a repair or callout only the strings read on this visit are checked.
    private fun repairBlockers(v: Visit, prev: Visit?, ctx: Context): List<String> {
        val issues = mutableListOf<String>()
        val origin = ctx.carriedFrom(v) ?: prev
        val carried = VisitFactory.carriedStrings(v, origin)
        // Only strings whose labels are not carried are judged, so last visit's strings cannot
        // block a repair.
        val today = v.stringTests.filter { it.label !in carried }
        for (t in today) {
            t.retestJars(v).takeIf { it.isNotEmpty() }
                ?.let { issues += "String ${t.label}: open-probe readings on batteries ${it.joinToString(", ")}" }
        }
        if (today.isNotEmpty()) {
            // The fit check is given a copy of the visit that holds only today's strings, and it
            // is not called at all when there are none.
            ctx.stringFit(v.copy(stringTests = today))
                .forEach { issues += "$it (Batteries tab: attach the right bank)" }
        }
        return issues
    }

    /** The blockers that are not about photos, plus the revision note a reissued report needs. */
    fun hardBlockers(v: Visit, ctx: Context): List<String> {
        // Photo blockers are removed by a case-insensitive match on "photo", so any blocker whose
        // wording contains that word becomes non-blocking here.
        val kept = blockers(v, ctx.previous, ctx)
            .filterNot { it.contains("photo", ignoreCase = true) || it.startsWith("AI notes") }
        // A report already issued needs a revision note before it goes out again. The message
        // names the next revision: revision 2 asks for revision 3.
        val issued = if (v.issuedAt.isNotBlank() && v.revisionNote.isBlank())
            listOf(
                "This report was issued on ${Stamps.fromServer(v.issuedAt)}. Say what changed " +
                    "and why (Report tab) before it goes out again as revision ${v.revision + 1}",
            )
        else emptyList()
        return kept + issued
    }

    /** One preflight item and whether it passed. */
    @Serializable
    data class Check(val text: String, val ok: Boolean)

    /**
     * Adds a Check whose text is chosen by the verdict: whenOk when it passed, whenNot when it
     * failed.
     */
    private fun MutableList<Check>.add(ok: Boolean, whenOk: String, whenNot: String) =
        add(Check(if (ok) whenOk else whenNot, ok))

    /**
     * The PDU checklist: photo readings, service notes, checklist comments, job number, lead
     * engineer and crew hours.
     */
    private fun pduChecks(v: Visit, carried: VisitFactory.CarriedOver): List<Check> = buildList {
        // These two only show as ticks; their failures are readiness lines.
        if (ReportCheck.pdusWithoutReadings(v) == null) add(true, "Each PDU has readings", "")
        if (ReportCheck.thermalWithoutPdu(v) == null) add(true, "Thermal images attached to their PDU", "")
        /**
         * A display photo counts as unread while its aiReadAt stamp is blank.
         */
        val unread = v.photos.count { it.kind == PhotoKind.DISPLAY && it.aiReadAt.isBlank() }
        add(unread == 0, "Display photos read",
            "$unread display photo(s) not read yet; Generate reads them with signal, or type the readings (PDUs tab)")
        /**
         * This passes only when the notes are not carried over and the inspection text is not
         * blank; the failure text says which of the two applies.
         */
        add(!carried.serviceNotes && v.serviceNotes.inspection.isNotBlank(), "Service notes written",
            if (carried.serviceNotes) "Service notes are still the previous visit's text"
            else "Service notes (Notes tab, or Generate drafts them)")
        /**
         * Counts this unit's checklist items that have no entry with a non-blank comment.
         */
        val blank = Checklist.itemsFor(v.unit).count { item ->
            v.checklist.none { it.itemId == item.id && it.comment.isNotBlank() }
        }
        add(blank == 0, "Checklist comments complete", "$blank checklist items without a comment")
        add(v.jobNumber.isNotBlank(), "Job number", "Job number (Visit tab)")
        add(v.engineers.isNotEmpty(), "Lead engineer", "Lead engineer (Visit tab)")
        // The engineers on the report against those who logged hours.
        val crew = Engineers.mismatch(v)
        /**
         * The crew check is only added when some labour entry has positive hours; its failure
         * lists who has hours but is not named, and who is named without hours.
         */
        if (v.laborHours.any { it.hours > 0 }) {
            val wrong = crew.notNamed.map { "$it has hours" } + crew.noHours.map { "$it has none" }
            add(!crew.any, "Engineers are who logged hours",
                "Engineers on the report differ from the hours: ${wrong.joinToString("; ")} " +
                    "(Visit tab, or Name them on the report under Hours)")
        }
    }

    /** The preflight checklist, each item with its verdict. */
    fun checks(v: Visit, carried: VisitFactory.CarriedOver): List<ReportPreflight.Check> {
        // PDU visits use their own list; the rest build the UPS checklist, gated by job type.
        if (v.isPdu) return pduChecks(v, carried)
        return buildList {
            val hasTest = v.stringTests.isNotEmpty() || v.batteryTest.isPresent
            val job = JobType.of(v)
            val someBatteries = job == JobType.REPLACE_INDIVIDUAL
            val callout = CalloutNotes.layout(v)
            val repair = job.repair || callout
            if (!someBatteries && !repair) {
                // A new-battery job with no test is shown as a passing tick, not a failure.
                if (job.newBatteries && !hasTest)
                    add(true, "New batteries, no impedance test today: the report says they were checked", "")
                else
                    add(hasTest && !carried.strings, "Battery test attached, this visit",
                        if (carried.strings) "Battery strings are still the ${ReportTokens.formatDate(v.carriedOverFromDate)} test; read the tester or Generex"
                        else "Battery test (Batteries tab): tester data or a load / runtime test")
            }
            if (!someBatteries && !repair) for (t in v.stringTests) {
                // Readings are copied into JarReading values so suspectJars can flag open-probe
                // batteries.
                val bad = suspectJars(t.jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) })
                add(bad.isEmpty(), "String ${t.label}: every battery read",
                    "String ${t.label}: batteries ${bad.joinToString(", ")} are open-probe readings; re-test them")
            }
            val unread = if (job.positive) 0 else v.photos.count { it.kind == PhotoKind.DISPLAY && it.aiReadAt.isBlank() }
            if (!job.positive) add(unread == 0, "Display photos read", "$unread display photo(s) not read yet; Generate reads them with signal, or type the readings")
            // A count of unchanged readings comes from the carried-over summary.
            if (!job.positive && !repair) add(carried.parameters == 0, "Readings updated", "${carried.parameters} readings unchanged from the previous visit")
            // The list of table XMLs falls back to the single legacy table when it is not blank.
            val tables = v.parameterTablesXml.ifEmpty {
                listOfNotNull(v.legacyParameterTableXml.takeIf { it.isNotBlank() })
            }
            if (!job.positive && !repair && tables.isNotEmpty() && LegacyTables.printsCarriedTables(v.unit.parameterLayout)) {
                // An editable cell still counts as unconfirmed while its parameter is null or
                // blank.
                val unconfirmed = LegacyTables.editableCells(tables, v.unit.parameterLayout)
                    .count { v.parameters[it.key].isNullOrBlank() }
                add(unconfirmed == 0, "Table rows confirmed",
                    "$unconfirmed table cell(s) still hold last visit's values (Readings tab, Other table rows)")
            }
            // Only one service-notes rule applies, checked in this order: typed-notes-only jobs,
            // callouts, repairs, then everything else.
            if (job.typedNotesOnly)
                add(JobType.typedNotes(v).isNotBlank(), "Service notes typed",
                    "Service notes: type what was done, for example \"Replaced battery 11.\" (Notes tab)")
            else if (callout)
                add(CalloutNotes.text(v).isNotBlank(), "Service notes typed",
                    "Service notes: what was found and done on the call (Notes tab); left blank, the notes print empty")
            else if (repair) {
                val n = v.serviceNotes
                add(n.problem.isNotBlank(), "Problem reported typed",
                    "Problem reported: the complaint or alarm the call was for (Notes tab)")
                add(n.work.isNotBlank() || n.diagnosis.isNotBlank(), "Work performed typed",
                    "Work performed or Findings: what was found and done (Notes tab)")
                add(n.departure.isNotBlank(), "Status on departure typed",
                    "Status on departure: normal operation, on bypass or awaiting parts (Notes tab)")
            } else add(!carried.serviceNotes &&
                (if (job.positive) v.serviceNotes.batteries else v.serviceNotes.inspection).isNotBlank(),
                "Service notes written",
                if (carried.serviceNotes) "Service notes are still the previous visit's text"
                else "Service notes (Notes tab, or Generate drafts them)")
            // Counted over the full Checklist.items list, whereas the PDU checklist uses the
            // unit's own items.
            val blank = Checklist.items.count { item ->
                v.checklist.none { it.itemId == item.id && it.comment.isNotBlank() }
            }
            if (!job.positive && !repair)
                add(blank == 0, "Checklist comments complete", "$blank checklist items without a comment")
            add(v.jobNumber.isNotBlank(), "Job number", "Job number (Visit tab)")
            add(v.engineers.isNotEmpty(), "Lead engineer", "Lead engineer (Visit tab)")
            val crew = Engineers.mismatch(v)
            if (v.laborHours.any { it.hours > 0 }) {
                val wrong = crew.notNamed.map { "$it has hours" } + crew.noHours.map { "$it has none" }
                add(!crew.any, "Engineers are who logged hours",
                    "Engineers on the report differ from the hours: ${wrong.joinToString("; ")} " +
                        "(Visit tab, or Name them on the report under Hours)")
            }
            // Decibel level and the two header flags are skipped on repairs and callouts.
            if (!repair) add(v.decibelLevel.isNotBlank(), "Decibel level", "Decibel level (Visit tab)")
            if (!repair) {
                add(!v.headerFlags["batt_monitor"].isNullOrBlank(), "Batt monitor Y/N", "Batt monitor Y/N (Visit tab; prints N/A until set)")
                add(!v.headerFlags["batt_conn"].isNullOrBlank(), "Battery con", "Battery con: Jumpers, Spade, Busbars or Other (Visit tab)")
            }
            if (job.newBatteries) {
                val b = v.unit.battery
                // Unlike readiness, this check also needs the battery install date.
                add(b.model.isNotBlank() && b.dateCode.isNotBlank() && b.totalQuantity > 0 && b.installedOn.isNotBlank(),
                    "New batteries named in the header",
                    "New batteries: model, date code, quantity and install date (Visit tab, Job type card)")
            }
            if (job.newUnit) {
                // As in readiness, either the make or the model is enough.
                add((v.unit.make.isNotBlank() || v.unit.model.isNotBlank()) &&
                    v.unit.serialNumber.isNotBlank() && v.unit.installedOn.isNotBlank(),
                    "New UPS named in the header", "New UPS: make, model, serial and install date (Visit tab, Job type card)")
            }
        }
    }

    /**
     * Bank-fit problems of one string against its previous-visit string and the nearby visits.
     * The previous string is found by history, else, when the string has no previous label, by its
     * position among this visit's strings.
     */
    fun fitProblems(v: Visit, t: StringTest, prev: Visit?, others: List<Visit>): List<String> {
        // The previous string is found by history first. If none is found and t has no previous
        // label, the string at the same index on the previous visit is used: this visit's second
        // string is compared with the previous visit's second. An unknown label gives index -1,
        // and getOrNull then yields null.
        val prevString = prev?.stringTests?.let { p ->
            StringHistory.previousOf(t, p)
                ?: p.takeIf { t.previousLabel.isEmpty() }
                    ?.let { list -> list.getOrNull(v.stringTests.indexOfFirst { s -> s.label == t.label }) }
        }
        // The previous tester date is taken from the previous visit, which may be null.
        return BankFit.problems(t, v.unit, prevString, others,
            previousDate = TesterChecks.previousDate(prev))
    }

    /** Fit problems of the strings read on this visit; carried and empty strings are skipped. */
    fun stringFit(
        v: Visit, prev: Visit?, carriedFrom: Visit?, visitById: (String) -> Visit?,
        others: (List<StringTest>) -> List<Visit>,
    ): List<String> {
        // The visit the data was carried from is preferred over the previous visit when deciding
        // which strings are carried.
        val origin = carriedFrom ?: prev
        val carried = VisitFactory.stillCarriedOver(v, origin, visitById).stringLabels
        // Strings that are carried or have no jars are left out.
        val today = v.stringTests.filter { it.label !in carried && it.jars.isNotEmpty() }
        // The comparison set is derived once for all strings.
        val near = if (today.isEmpty()) emptyList() else others(today)
        // Each remaining string is checked against the same comparison set.
        return today.flatMap { fitProblems(v, it, prev, near) }
    }

    /** The tab a preflight line points at, judged from its wording; null when none fits. */
    fun tabFor(text: String): Int? = when {
        // The first matching rule wins, so the order matters. "New batteries: ... (Visit tab, Job
        // type card)" goes to 0 before the battery rule is reached. A line ending "(Notes tab)"
        // that mentions batteries goes to 5.
        text.endsWith(": keep or change") -> 4
        text.contains("PDUs tab") -> 2
        text.startsWith(BatteryInstallDate.WARNING) || text.contains("Visit tab") ||
            text.contains("Job number") || text.contains("engineer", ignoreCase = true) ||
            text.contains("Decibel") || text.contains("Batt monitor") -> 0
        text.endsWith("(Notes tab)") || text == STALE_NO_READING -> 5
        // Battery, string, jar and tester wording all point at tab 2, the same index as the PDUs
        // tab.
        text.contains("Batter", ignoreCase = true) || text.contains("String ", ignoreCase = true) ||
            text.contains("jar", ignoreCase = true) || text.contains("tester", ignoreCase = true) -> 2
        // Photo lines go to tab 1, but only if no earlier rule matched them.
        text.contains("photo", ignoreCase = true) -> 1
        text.contains("Notes", ignoreCase = true) -> 5
        // Example: "checklist comment(s) still the last report's ... (Checklist tab)" matches none
        // of the earlier rules and lands here.
        text.contains("Checklist", ignoreCase = true) -> 4
        // Reading and table lines, such as "Required readings still blank: ... (Readings tab)", go
        // to tab 3 when no earlier rule matched.
        text.contains("reading", ignoreCase = true) || text.contains("table", ignoreCase = true) -> 3
        else -> null
    }

}
