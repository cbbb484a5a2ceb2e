package com.rentania.upspm.core.home

/**
 * Turns the raw visit list into the few derived facts screens look for: which job numbers have
 * a source work order document, and which open work orders already have a visit behind them.
 */
class HomeIndex(visits: List<VisitSummary>) {
    /** job number → the work order document's path on Dropbox. */
    private val workOrderPaths: Map<String, String> = buildMap {
        for (v in visits) {
            // Only work order documents with a job number and a source path are indexed; other
            // rows leave no entry.
            if (v.jobNumber.isNotBlank() && isDoc(v) && v.workOrder && v.dropboxSourcePath.isNotBlank()) {
                // The first document seen for a job number wins, so a later duplicate never
                // replaces it.
                putIfAbsent(v.jobNumber, v.dropboxSourcePath)
            }
        }
    }

    /**
     * Document rows are kept out here so they can never be chosen as started work.
     */
    private val ownByUnit: Map<String, List<VisitSummary>> = visits
        .filterNot { isDoc(it) }
        .groupBy { it.unitId }

    fun workOrderPath(job: String): String? = if (job.isBlank()) null else workOrderPaths[job]

    /** The work already started under this open work order, if any: an in-progress own visit is
     *  preferred; else the most recent finished visit; else the most recent of any of them. */
    fun startedFor(v: VisitSummary): VisitSummary? {
        // Only open work order document rows with a job number can have started work behind them.
        if (!isDoc(v) || !v.workOrder || v.jobNumber.isBlank()) return null
        val candidates = ownByUnit[v.unitId].orEmpty().filter { startedFrom(it, v) }
        // Among several active own visits, the one with the latest startedAt wins.
        val active = candidates.filter { !it.completed && it.ownWork }.maxByOrNull { it.startedAt }
        if (active != null) return active
        val finished = candidates.filter { it.completed }.maxByOrNull { it.startedAt }
        if (finished != null) return finished
        // Reached only when every candidate is unfinished and not own work; null when there are
        // none.
        return candidates.maxByOrNull { it.startedAt }
    }

    companion object {
        /** A home list row that stands for a Dropbox document (not real tech work). */
        fun isDoc(v: VisitSummary) = v.id.startsWith("imp-")

        /**
         * True when [v] is a visit started under the open work order the visit row [workOrder]
         * stands for. The source document file names tie the two together when both are known;
         * otherwise the job numbers must match. Document rows never count as work.
         */
        fun startedFrom(v: VisitSummary, workOrder: VisitSummary): Boolean {
            if (v.unitId != workOrder.unitId || v.id.startsWith("imp-")) return false
            val doc = workOrder.dropboxSourcePath.substringAfterLast('/').trim()
            val work = v.workOrderPath.substringAfterLast('/').trim()
            // When both file names are known they decide alone, even if the job numbers differ.
            if (doc.isNotBlank() && work.isNotBlank()) return work.equals(doc, ignoreCase = true)
            val job = workOrder.jobNumber.trim()
            // A blank job number never matches, so two visits without one are not tied together.
            return job.isNotBlank() && v.jobNumber.trim().equals(job, ignoreCase = true)
        }
    }
}
