package com.rentania.upspm.core.home

import com.rentania.upspm.core.report.ReportTokens

/**
 * Groups one customer's reports for the Reports page.
 *
 * Three ingredients:
 *  - this customer's own visits, made on this device,
 *  - the customer's filed docs,
 *  - the customer's visits listed elsewhere ([ListedUnits]).
 *
 * A doc that is the same report as one of the own visits is left out, so no
 * report is listed twice.
 */
object CustomerReports {

    /** Id prefix for a report the server knows about but this device does not hold. */
    const val SERVER = "srv-"

    fun isServerOnly(id: String): Boolean = id.startsWith(SERVER)

    /** The visit id behind a server-only row id: strips [SERVER]. Any other id
     *  comes back unchanged. */
    fun visitOf(id: String): String = id.removePrefix(SERVER)

    /** An entry this device made itself: not a doc, not an indexed listed visit,
     *  not a server-only report. */
    fun isOwn(v: VisitSummary): Boolean =
        !HomeIndex.isDoc(v) && !ListedUnits.isIndexed(v.id) && !isServerOnly(v.id)

    /** Two rows are one report when they belong to the same unit and either carry
     *  the same job number or the own row's report path is the doc's Dropbox source
     *  path, compared trimmed and case-insensitively; blank values never match. */
    fun sameReport(own: VisitSummary, doc: VisitSummary): Boolean {
        if (own.unitId != doc.unitId) return false
        val jobs = own.jobNumber.trim()
        // A blank own job number never matches, even when the doc's job number is blank too.
        if (jobs.isNotEmpty() && jobs.equals(doc.jobNumber.trim(), ignoreCase = true)) return true
        val path = own.reportPath.trim()
        return path.isNotEmpty() && path.equals(doc.dropboxSourcePath.trim(), ignoreCase = true)
    }

    /**
     * The rows to group: this customer's own visits, this customer's docs that are
     * not work orders and whose report isn't among its own, and the listed visits.
     * Newest first.
     */
    fun rows(
        visits: List<VisitSummary>,
        listed: List<VisitSummary>,
    ): List<VisitSummary> {
        val own = visits.filter(::isOwn)
        val byUnit = own.groupBy { it.unitId }
        val docs = visits.filter { HomeIndex.isDoc(it) && !it.workOrder }
            .filterNot { doc -> (byUnit[doc.unitId] ?: emptyList()).any { sameReport(it, doc) } }
        // Docs come first so that, among rows with equal startedAt, the stable sort keeps docs
        // ahead of own and listed rows.
        return (docs + own + listed).sortedByDescending { it.startedAt }
    }

    /** The date part of a formatted timestamp. */
    private fun day(iso: String): String = ReportTokens.formatDate(iso).substringBefore(' ')

    /** What one row's status line says, or null to say nothing at all. */
    fun status(v: VisitSummary): String? = when {
        // Checked before isOwn, since isOwn is always false for a server-only id.
        isServerOnly(v.id) -> {
            (if (v.completed) "Finished " + day(v.finishedAt.ifBlank { v.startedAt }) else "In progress") +
                ", not on this tablet"
        }
        // Docs and indexed listed visits get no status line at all.
        !isOwn(v) -> null
        !v.completed -> "In progress"
        // A completed own visit with a report path shows as filed rather than by its finish date.
        v.reportPath.isNotBlank() -> "Filed in Dropbox"
        else -> "Finished " + day(v.finishedAt.ifBlank { v.startedAt })
    }
}
