package com.rentania.upspm.core.home

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.RuntimeAuto
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.report.ChartGroups
import com.rentania.upspm.core.visit.BatteryInstallDate
import com.rentania.upspm.core.visit.BatteryMonitor
import com.rentania.upspm.core.visit.CalloutNotes
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesFigures
import com.rentania.upspm.core.visit.NotesOwner
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.UnitKind
import com.rentania.upspm.core.visit.Visit

// Builders for the notes and overview views of a visit, and the battery chart line text.
object WebEdit {
    // ---- 2. NOTES ------------------------------------------------------

    data class NotesView(
        val jobLabel: String,
        val typedNotesOnly: Boolean,
        val repair: Boolean,
        val positive: Boolean,
        /** The measurements field, with its figures refreshed. */
        val figures: String,
        /** The checklist text the narrative shows. */
        val checklistShows: String,
        val elsewhere: String,
        val repairElsewhere: String,
        val departure: List<List<String>>,
        val layout: Boolean,
    )

    /**
     * The notes form of a visit. A step that fails falls back to the
     * stored text, or to an empty string.
     */
    fun notes(v: Visit): NotesView {
        val job = JobType.of(v)
        val checked = NotesOwner.typedElsewhere(v)
        /**
         * The batteries note counts as owned here only when it was typed and is non-blank; it is
         * added to repairElsewhere alone.
         */
        val selfOwned = listOfNotNull(
            if (v.notesTyped.contains("batteries") && v.serviceNotes.batteries.isNotBlank()) "batteries" else null,
        )
        /**
         * Both elsewhere fields are empty when there is nothing to label, so NotesOwner.labels
         * never sees an empty list.
         */
        return NotesView(
            jobLabel       = job.label,
            typedNotesOnly = job.typedNotesOnly,
            repair         = job.repair,
            positive       = job.positive,
            figures        = runCatching { NotesFigures.refresh(v.serviceNotes.measurements, v) }
                                 .getOrDefault(v.serviceNotes.measurements),
            checklistShows = runCatching { Narrative.checklistShown(v) }.getOrDefault(""),
            elsewhere      = checked.takeUnless { it.isEmpty() }?.let(NotesOwner::labels).orEmpty(),
            repairElsewhere = (checked + selfOwned).takeUnless { it.isEmpty() }?.let(NotesOwner::labels).orEmpty(),
            departure      = RepairNotes.DEPARTURE.map { listOf(it.first, it.second) },
            layout         = CalloutNotes.layout(v),
        )
    }

    // ---- 3. OVERVIEW ---------------------------------------------------

    data class OverviewView(
        val runtimeSource: String,
        /** "" when a runtime can be estimated. */
        val runtimeGap: String,
        val batteriesPerChart: String,
        val installNeedsValue: Boolean,
        val installNote: Boolean,
        val monitor: String,
        val monitorOptions: List<String>,
        val newUnit: Boolean,
        val newBatteries: Boolean,
        val positive: Boolean,
        val units: List<String>,
        /** Per unit kind label, the checklist entries with a comment or flag
         *  that this kind's checklist does not show. */
        val notesPerUnit: Map<String, Int>,
        /** Number of PDUs on the visit. */
        val pdus: Int,
    )

    fun overview(v: Visit, previous: Visit?, profile: AssessmentProfile): OverviewView {
        /**
         * A blank runtime on the previous visit counts as nothing on file.
         */
        val onFile   = previous?.estimatedRuntime?.takeIf { it.isNotBlank() }
        /**
         * History is empty when there is no previous visit.
         */
        val history  = listOfNotNull(previous)
        val job      = JobType.of(v)
        /**
         * Each lookup is wrapped so that one failing step gives an empty string instead of failing
         * the whole view.
         */
        return OverviewView(
            // Where the runtime figure comes from.
            runtimeSource = runCatching { RuntimeAuto.sourceLine(v, onFile, profile, history) }.getOrDefault(""),
            runtimeGap    = if (runCatching { RuntimeEstimator.fromVisit(v, profile, history) }.getOrNull() == null)
                                "No runtime available. " + runCatching {
                                    // The reason text falls back to empty if it cannot be built.
                                    RuntimeAuto.needs(v, profile, history)
                                }.getOrDefault("") + "."
                            else "",
            batteriesPerChart = batteriesPerChartLine(v),
            installNeedsValue = BatteryInstallDate.needsValue(v),
            installNote       = BatteryInstallDate.carried(v),
            monitor           = BatteryMonitor.pick(v.headerFlags["batt_monitor"] ?: ""),
            monitorOptions    = BatteryMonitor.OPTIONS,
            newUnit           = job.newUnit,
            newBatteries      = job.newBatteries,
            positive          = job.positive,
            units             = UnitKind.entries.map { it.label },
            notesPerUnit      = UnitKind.entries.associate { kind ->
                val shown = Checklist.itemsFor(
                    // The unit as if it were of this kind.
                    v.unit.copy(kind = kind.id)
                ).map { it.id }.toSet()
                kind.label to v.checklist.count {
                    // Counts checklist entries with a comment or flag that the checklist of this
                    // kind would not show, so notes that would be hidden by switching kinds are
                    // surfaced.
                    it.itemId !in shown && (it.comment.isNotBlank() || it.flagged)
                }
            },
            pdus = v.pdus.size,
        )
    }

    /**
     * The line under the batteries-per-chart field: how the string
     * charts will draw.
     */
    fun batteriesPerChartLine(v: Visit): String {
        val per = v.unit.batteriesPerChart
        // The longest tested string; the entered jar count when none
        // was tested.
        val n = v.stringTests.maxOfOrNull { it.jars.size }
            ?.takeIf { it > 0 } ?: v.unit.battery.jarsPerString
        // A per of zero or below means no splitting, whatever the string length.
        return when {
            per <= 0 -> "The report draws each string as one chart. Type 6 to split it into charts of 6, stacked."
            // Per 6 with a longest string of 6 jars stays one chart; split only once n exceeds
            // per.
            n <= per -> "Strings of $n or fewer stay one chart."
            else -> {
                // Only reached with n greater than a positive per, so ChartGroups.ranges always
                // gets a positive group size and at least two jars' worth per string.
                val cuts = ChartGroups.ranges(n, per)
                "Each string prints as ${cuts.size} charts, stacked: ${cuts.joinToString(", ")}."
            }
        }
    }
}
