package com.rentania.upspm.core.visit

/**
 * The moment a work order's timeline copy is filed under, worked out from data already in hand.
 *
 * `Visit.workOrderAt` is the order's own timestamp. When it is missing or stale, it is recovered
 * from an imported copy of the same order in the unit's history, whose `Visit.startedAt` carries
 * the order's date.
 *
 * A visit with no matching copy keeps its time unchanged.
 */
object WorkOrderTime {
    // The job number a work order's title carries, "... - 750663-SAC.docx".
    private val JOB_IN_NAME = Regex("""\s-\s*(\d{4,6})-[A-Za-z0-9]+\.docx$""", RegexOption.IGNORE_CASE)

    /**
     * The job number in the filename takes precedence over the stored job number, which is only
     * used when the filename has none.
     */
    private fun jobOf(order: Visit): String =
        JOB_IN_NAME.find(order.dropboxSourcePath.substringAfterLast('/'))?.groupValues?.get(1)
            ?: order.jobNumber.trim()

    private fun name(path: String) = path.substringAfterLast('/').trim()

    /**
     * The imported history copy of [v]'s order that carries the order's date, when there is one:
     * a dated copy of the same job and filename, or the copies of a job that all come from one
     * file. Imported copies themselves never resolve to another copy, and [v] never picks itself.
     */
    fun orderOf(v: Visit, history: List<Visit>): Visit? {
        // Imported copies are the source of order dates, so they never resolve to another copy.
        if (v.id.startsWith("imp-")) return null
        val orders = history.filter {
            it.id != v.id && it.unitId == v.unitId && it.id.startsWith("imp-") &&
                VisitFactory.isWorkOrder(it) && it.startedAt.isNotBlank()
        }
        val job = v.jobNumber.trim()
        val mine = name(v.workOrderPath)
        // Without a job number, only a filename match can tie a copy to this order; a blank
        // filename then matches nothing.
        val ofJob = if (job.isBlank()) orders.filter { mine.isNotBlank() && name(it.dropboxSourcePath).equals(mine, true) }
        else orders.filter { jobOf(it).equals(job, true) }
        // Among the job's copies, the one with the same filename is preferred over any other file
        // of that job.
        val twin = ofJob.filter { mine.isNotBlank() && name(it.dropboxSourcePath).equals(mine, true) }
        val pick = twin.ifEmpty {
            // No copy matches by filename: take the job's copies only when they all come from one file.
            if (ofJob.map { name(it.dropboxSourcePath).lowercase() }.distinct().size == 1) ofJob
            else emptyList()
        }
        // The latest start time wins, and the id breaks ties, so the same history always yields
        // the same pick.
        return pick.maxWithOrNull(compareBy({ it.startedAt }, { it.id }))
    }

    /**
     * [v] with its order's time restored, when there is one. The same instance is returned when
     * there is no matching copy, when the copy's time is blank, or when [v] already holds it.
     */
    fun resolved(v: Visit, history: List<Visit>): Visit {
        val time = orderOf(v, history)?.startedAt?.trim() ?: return v
        // Returning the same instance lets callers spot an unchanged visit by identity.
        if (time.isBlank() || time == v.workOrderAt) return v   // already holds it: same instance, so nothing moves
        return v.copy(workOrderAt = time)
    }
}
