package com.rentania.upspm.core.home

import java.time.LocalDate

/**
 * Decides which raw rows belong in the in-progress list, and which are left out and why.
 * Pure logic, so it can run off the UI thread and be unit-tested.
 */
object InProgress {

    /** Rows touched within this many days are never left out. */
    const val RECENT_DAYS = 1L

    /** A row without a work order untouched for this long is counted abandoned. */
    const val NO_ORDER_DAYS = 30L

    /** A row whose work order has no matching order left is dropped after this long. */
    const val ORDER_GONE_DAYS = 14L

    /** The rows [leftOff] compares against, grouped by unit. */
    class Lookup(visits: List<VisitSummary>) {
        // Work orders, grouped by the unit they were opened against.
        val orders: Map<String, List<VisitSummary>> =
            visits.filter { it.isDoc && it.workOrder }.groupBy { it.unitId }

        // Completed forms, grouped by unit.
        val finished: Map<String, List<VisitSummary>> =
            visits.filter { !it.isDoc && it.completed }.groupBy { it.unitId }
    }

    /** Why a row is being left out of the list. */
    enum class Why {
        /** A report has been filed for it. */
        FILED,

        /** Another completed form exists for the same job. */
        DUPLICATE,

        /** Not the tech's own work. */
        EMPTY,

        /** It has a work order but no current order it started from, and it went stale. */
        ORDER_GONE,

        /** It has no work order and has gone untouched for too long. */
        OLD,
    }

    /** The latest of the start and edit dates, if any. */
    fun lastTouched(v: VisitSummary): LocalDate? =
        listOfNotNull(
            WorkOrderOrder.dateOf(v.startedAt),
            WorkOrderOrder.dateOf(v.editedAt),
        ).maxOrNull()

    /**
     * Returns why a row is left out, or null to keep it. A row with no start or edit date is
     * always kept, and so is one touched yesterday or later; with today the 10th, only rows last
     * touched before the 9th can be left out.
     */
    fun leftOff(v: VisitSummary, look: Lookup, today: LocalDate): Why? {
        val touched = lastTouched(v) ?: return null
        if (!touched.isBefore(today.minusDays(RECENT_DAYS))) return null

        return when {
            // Checks run in order and the first match wins, so a filed report outranks a
            // duplicate, and both outrank the ownership check.
            v.reportPath.isNotBlank() || v.officeSent?.reportPath?.isNotBlank() == true ->
                Why.FILED

            (look.finished[v.unitId] ?: emptyList()).any {
                // Skips the row's own entry, which matters when the row being checked is itself a
                // completed form.
                it.id != v.id && sameJob(v, it)
            } -> Why.DUPLICATE

            // Reached only when the row is neither filed nor a duplicate.
            !v.ownWork -> Why.EMPTY

            // Still backed by a work order it was started from.
            (look.orders[v.unitId] ?: emptyList()).any { HomeIndex.startedFrom(v, it) } -> null

            // Reached only when no work order for the unit started this row, so the age limits
            // below apply just to unbacked rows.
            v.workOrderPath.isNotBlank() ->
                Why.ORDER_GONE.takeIf { touched.isBefore(today.minusDays(ORDER_GONE_DAYS)) }

            else -> Why.OLD.takeIf { touched.isBefore(today.minusDays(NO_ORDER_DAYS)) }
        }
    }

    /** Whether a row appears in the in-progress list. */
    fun shows(v: VisitSummary, look: Lookup, today: LocalDate): Boolean =
        !v.isDoc && !v.completed && leftOff(v, look, today) == null

    /** Two forms for the same job. */
    private fun sameJob(a: VisitSummary, b: VisitSummary): Boolean {
        // A row with no usable job key never counts as a duplicate.
        val jobA = HomeLists.jobKey(a.jobNumber) ?: return false
        if (HomeLists.jobKey(b.jobNumber) != jobA) return false
        // Compares only the file name after the last slash, so the same file under different
        // folders still matches.
        val fileA = a.workOrderPath.substringAfterLast('/').trim()
        val fileB = b.workOrderPath.substringAfterLast('/').trim()
        // The job number has to match; the work order file names must also match,
        // unless either one is blank.
        return fileA.isBlank() || fileB.isBlank() || fileA.equals(fileB, ignoreCase = true)
    }
}
