package com.rentania.upspm.core.report

import com.rentania.upspm.core.home.VisitSummary
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitDay
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.core.visit.WorkOrderTime
import kotlin.text.Regex
import kotlin.text.RegexOption

object ReportSetup {
    /** Where a baseline came from. */
    enum class Source { PREVIOUS, WORK_ORDER, TEMPLATE, CUSTOMER }

    /**
     * Earlier reports the office really FILED, newest first, with VisitFactory's pick moved to index 0 so the chooser's default is right. Never for an imported visit (its own file IS the report).
     */
    fun previousReports(v: Visit, history: List<Visit>): List<Visit> {
        if (v.id.startsWith("imp-")) return emptyList()
        val job = v.jobNumber.trim()
        // Only the first ten characters (the date part) are compared, so times within a day never
        // exclude a report. Plain string comparison orders ISO-style dates correctly.
        val day = VisitDay.at(WorkOrderTime.resolved(v, history)).take(10)
        val candidates = history
            .filter {
                // Only imported visits qualify, because an imported visit's file is the filed
                // report itself.
                it.id.startsWith("imp-") &&
                    VisitFactory.isPrevious(it, v) &&
                    !VisitFactory.isWorkOrder(it) &&
                    filedReport(it.dropboxSourcePath)
            }
            // A filed report whose name carries THIS job number is the report being written, not previous work.
            .filter {
                if (job.isBlank()) true
                else {
                    // Group 1 is the 4 to 6 digit job number before the random token, with an
                    // optional "rev N" allowed. For example, "NAME - 25607-ABC123 rev 2.docx"
                    // gives "25607". A name with no match is kept.
                    val filed = JOB_IN_NAME.find(fileName(it.dropboxSourcePath))?.groupValues?.get(1)
                    filed == null || !filed.equals(job, ignoreCase = true)
                }
            }
            .filter {
            // Never hand back a report from a later visit. When `day` can't be resolved every report passes.
            day.isBlank() || it.startedAt.take(10) <= day
        }
        // Newest first overall.
        val sorted = candidates.sortedWith(
            compareByDescending<Visit> { it.startedAt.take(10) }.thenByDescending { it.startedAt }
        )
        // When VisitFactory picks nothing, the plain newest-first order is returned unchanged.
        val pick = VisitFactory.pickPrevious(sorted) ?: return sorted
        return listOf(pick) + sorted.filter { it.id != pick.id }
    }

    /**
     * The customer's REPORT folder — everything up to `.../customers/<vendor>/<site>/`, lower-cased. Empty when the path is outside that tree.
     */
    fun customerFolder(path: String): String {
        val p = path.lowercase()
        // The lazy prefix stops at the first "/customers/" segment. For example,
        // "/x/customers/v1/s1/2024/r.docx" gives "/x/customers/v1/s1/", with the trailing slash
        // kept so startsWith can't match a sibling like "s10".
        Regex("^(.*?/customers/[^/]+/[^/]+/)").find(p)?.let { return it.groupValues[1] }

        // Otherwise key on everything up to "/service reports/".
        val i = p.indexOf("/service reports/")
        // The trailing slash is kept. For example, "/a/service reports/r.docx" gives "/a/".
        // Requiring i > 0 means a path that starts with the marker yields "" instead of "/".
        return if (i > 0) p.substring(0, i + 1) else ""
    }

    /**
     * Earlier SITE REPORTS from the customer folder of the previous reports, to offer as layout references — newest first.
     *
     * Skips this visit, work orders, files that aren't filed reports, and any report for the open job.
     */
    fun layoutReports(v: Visit, history: List<Visit>, customer: List<VisitSummary>): List<VisitSummary> {
        if (v.id.startsWith("imp-") || customer.isEmpty()) return emptyList()
        val anchors = previousReports(v, history).map { customerFolder(it.dropboxSourcePath) }
        // The folder comes from the first previous report that has one, which is VisitFactory's
        // pick when that resolves. With no folder there is nothing to scope the search, so the
        // result is empty.
        val vendor = anchors.firstOrNull { it.isNotBlank() } ?: return emptyList()
        val job = v.jobNumber.trim()
        val qualifying = customer.filter { s ->
            s.id != v.id &&
                s.isDoc &&
                // never another visit's WORK ORDER
                !s.workOrder &&
                s.dropboxSourcePath.lowercase().startsWith(vendor) &&
                filedReport(s.dropboxSourcePath) &&
                // never a report for the open job, by file name or by job number
                (job.isBlank() ||
                    (PreviousReport.jobOf(fileName(s.dropboxSourcePath)) != job &&
                        !s.jobNumber.trim().equals(job, ignoreCase = true)))
        }
        // Measured against THIS customer's own newest report date.
        val cutoffDay = qualifying.mapNotNull { layoutReportsDay(it) }.maxOrNull()
        // cutoffDay is null when no qualifying report has a resolvable day, and it is passed
        // through as-is.
        return qualifying
            .filter { layoutReportsInLine(cutoffDay, it) }
            .sortedWith(
                compareByDescending<VisitSummary> { layoutReportsDay(it) }
                    .thenByDescending { it.jobNumber }
                    .thenByDescending { it.id }
            )
    }

    /**
     * What to fetch: up to three previous reports + the open work order plus the best 2 SITE REPORTS as layout references.
     */
    fun wanted(v: Visit, history: List<Visit>, customer: List<VisitSummary> = emptyList()): List<String> =
        (previousReports(v, history).take(3).map { it.id } +
            listOfNotNull(WorkOrderTime.orderOf(v, history)?.id) +
            layoutReports(v, history, customer).take(2).map { it.id }).distinct()

    /**
     * This matches the same token shape that shortName strips, anchored to the ".docx" extension.
     */
    private val JOB_IN_NAME =
        Regex("\\s-\\s*(\\d{4,6})-[A-Za-z0-9]+(?:\\s+rev\\s*\\d+)?\\.docx$", RegexOption.IGNORE_CASE)

    // Label only: the filed name without its random token, plus the report month when known.
    private fun shortName(name: String, date: String): String {
        val month = PreviousReport.month(date)

        // Keep the human reference AND the job number, drop only the random token:
        // "NAME - 25607-ABC123.docx" → "NAME - 25607".
        val base =
            name.removeSuffix(".docx").replace(Regex("(\\s-\\s*\\d{4,6})-[A-Za-z0-9]+(?:\\s+rev\\s*\\d+)?$", RegexOption.IGNORE_CASE), "$1").trim()

        // Without a known month, the label is just the shortened name.
        return if (month.isBlank()) base else "$base ($month)"
    }

    /**
     * Any exception thrown while reading counts as unusable, the same as a null result.
     */
    fun usable(docx: ByteArray): Boolean = runCatching { Office.read(docx) }.getOrNull() != null

    /** The amber finding carrying the setup note — null for customer layouts or a blank note. */
    fun finding(o: Outcome?): ReportCheck.Finding? = o
        ?.takeIf { it.source != Source.CUSTOMER }
        ?.note?.takeIf { it.isNotBlank() }
        ?.let { ReportCheck.Finding("setup", ReportCheck.Severity.AMBER, it) }

    /** A neutral note for a library (customer) layout. */
    fun info(o: Outcome?): String? = o?.takeIf { it.source == Source.CUSTOMER }?.note?.takeIf { it.isNotBlank() }
}
