package com.rentania.upspm.core.home

import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.CalloutNotes
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.MarkAllCard
import com.rentania.upspm.core.visit.ReadingReview
import com.rentania.upspm.core.visit.Visit

/**
 * Turns the visit being edited into the presentation state the edit screens render.
 * These are pure functions of the visit.
 */
object WebEdit {

    /** The readings pane state. */
    class Readings(
        val layoutTitle: String,
        val statusLine: String,
        val statusFlagged: Boolean,
        val jobNote: String,
        /** The formatted carried-over date, not the raw value. */
        val carriedFrom: String,
        val rows: List<ReviewRow>,
        /** Reviewed / total per reading group. */
        val groups: List<ReviewGroup>,
        /** Editable cells of the carried printed tables. */
        val legacyCells: List<ReviewCell>,
        /** Parameter ids (mNNN) that have a value but no reading row. */
        val extras: List<ReviewExtra>,
    )

    class ReviewCell(val key: String, val label: String, val value: String)
    class ReviewExtra(val key: String, val label: String)
    class ReviewRow(
        val id: String, val label: String, val group: String, val hint: String,
        val today: String, val previous: String, val source: String,
        val sourceAt: Long, val photoId: String?, val state: String,
    )
    class ReviewGroup(val name: String, val looked: Int, val total: Int)

    /** Builds the readings pane for [v], comparing against [previous]. */
    fun readings(v: Visit, previous: Visit?): Readings {
        val rows = ReadingReview.rows(v, previous)
        /**
         * Only NEEDS_REVIEW and MISSING count as open; every other state counts as looked at. This
         * count drives both the intro text and statusFlagged.
         */
        val open = rows.count {
            it.state == ReadingReview.State.NEEDS_REVIEW ||
                it.state == ReadingReview.State.MISSING
        }
        // Where the readings print for this job type.
        val job = JobType.of(v)
        /**
         * Repair or callout layout is checked before positive, so a job that is both gets the
         * printed-table note. A job that is neither gets "".
         */
        val jobNote = if (job.repair || CalloutNotes.layout(v)) {
            "${job.label}: the readings you enter or confirm today print in a table on " +
                "this report; the last report's readings do not. With none entered, no " +
                "table prints."
        } else if (job.positive) {
            "${job.label}: the readings table is not printed on this report; it ends " +
                "at Action Required. Readings typed here are kept for the unit's " +
                "history only."
        } else {
            ""
        }
        /**
         * The order of these branches matters. A legacy table with no typed values wins even when
         * readings are open. An empty parameters map also passes the all-blank check.
         */
        val intro = when {
            // A legacy table with no typed values prints as carried.
            v.legacyParameterTableXml.isNotBlank() && v.parameters.values.all { it.isBlank() } ->
                "This unit's report uses a table the app has no fields for yet; the " +
                    "previous report's table prints as-is until values are typed here."
            // One open reading gives "1 reading"; two give "2 readings".
            open > 0 -> "$open reading${if (open == 1) "" else "s"} to look at. Tap a row " +
                "to type today's value or keep last visit's; values print as typed, unit included."
            else -> "Every reading has been looked at. Tap a row to change it; values " +
                "print as typed, unit included."
        }
        // The printed tables, falling back to the single legacy table when present.
        val tables = if (v.parameterTablesXml.isNotEmpty()) v.parameterTablesXml
            else listOfNotNull(v.legacyParameterTableXml.takeIf { it.isNotBlank() })
        /**
         * Cells appear only when some table exists and the layout prints carried tables. With more
         * than one table, each label gets a 1-based suffix, so table index 0 shows "[table 1]".
         */
        val cells = if (tables.isNotEmpty() && LegacyTables.printsCarriedTables(v.unit.parameterLayout))
            LegacyTables.editableCells(tables, v.unit.parameterLayout)
        else emptyList()
        val ids = rows.map { it.id }.toSet()
        /**
         * The regex must match the whole key, so "m012" qualifies but "m12" and "m0123" do not.
         * The ids are fixed-width, so the string sort is also numeric order: m007 comes before
         * m012.
         */
        val extras = v.parameters.keys
            .filter { it.matches(Regex("m\\d{3}")) && it !in ids }
            .sorted()
        return Readings(
            layoutTitle = ParameterLayouts.title(v.unit.parameterLayout),
            statusLine = intro,
            statusFlagged = open > 0,
            jobNote = jobNote,
            carriedFrom = stamp(v.carriedOverFromDate),
            rows = rows.map { ReviewRow(it.id, it.label, it.group, it.hint, it.today,
                it.previous, it.source.name, it.sourceAt, it.photoId, it.state.name) },
            groups = ReadingReview.progress(rows).map {
                ReviewGroup(it.group, it.reviewed, it.total)
            },
            legacyCells = cells.map { ReviewCell(it.key,
                it.rowLabel + if (tables.size > 1) "  [table ${it.table + 1}]" else "", it.value) },
            extras = extras.map { ReviewExtra(it, ParameterLayouts.label(
                v.unit.parameterLayout, it, v.parameterLabels)) },
        )
    }

    /** The checklist pane state. */
    class ChecklistView(
        val items: List<CheckItem>,
        val markAllOn: Boolean,
        val markAllTitle: String,
        val markAllNote: String,
        val markAllPending: Int,
        val typed: Int,
        /** Why the checklist does not print for this job; "" when it prints. */
        val jobNote: String,
    )

    class CheckItem(val id: String, val text: String, val column: String, val quickPicks: List<String>)

    /** The visit's checklist items plus the mark-all card's state. [earlier] is computed
     *  once by the caller. */
    fun checklist(
        v: Visit,
        earlier: Checklist.Earlier,
    ): ChecklistView {
        val m = MarkAllCard.state(v, earlier)
        val ty = JobType.of(v)
        /**
         * This holds the JobType, or null when the checklist prints. With null, printsNothing
         * stays "".
         */
        val jobNote = if (ty.positive || ty.repair || CalloutNotes.layout(v)) ty else null
        var printsNothing = ""
        if (jobNote != null) {
            printsNothing = when {
                // Repair and emergency jobs get the note without "ends at Action Required"; all
                // other non-printing jobs get the longer text.
                jobNote.repair || jobNote == JobType.EMERGENCY -> "${jobNote.label}: the checklist is not printed on this report. Fill it in only for your own record."
                else -> "${jobNote.label}: the checklist is not printed on this report; it ends at Action Required. Fill it in only for your own record."
            }
        }
        return ChecklistView(
            items = Checklist.itemsFor(v.unit).map { CheckItem(it.id, it.text, it.column, it.quickPicks) },
            markAllOn = m.on,
            markAllTitle = m.words.title,
            markAllNote = m.words.note,
            markAllPending = m.pending,
            typed = m.typed,
            jobNote = printsNothing,
        )
    }

    /** The earlier checklist to pass forward; empty when this visit already carries
     *  comments or when the lookup fails. */
    fun earlier(v: Visit, carriedFrom: Visit?, unitVisits: List<Visit>): Checklist.Earlier {
        // Rows carrying a comment already hold the last report's checklist.
        val carriedChecklist = v.checklist.any { it.carriedComment.isNotBlank() }
        // If the lookup throws, the pane still builds, with an empty Earlier instead of an error.
        return if (carriedChecklist) Checklist.Earlier()
        else runCatching { Checklist.earlier(v, carriedFrom, unitVisits) }.getOrElse { Checklist.Earlier() }
    }

    private fun stamp(iso: String) = ReportTokens.formatDate(iso)
}
