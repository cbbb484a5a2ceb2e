package com.rentania.upspm.core.home

import java.time.LocalDate
import java.util.SortedMap

/**
 * The loaded corpus with its home index, per-tab lists and folders built once.
 *
 * @param listed the server-listed reports; they feed the customer roll-up and the
 *  Customer reports rows.
 */
class HomeData(
    val visits: List<VisitSummary>,
    listed: List<VisitSummary> = emptyList(),
    val partial: Boolean = false,
    /**
     * The calendar day against which the Reports tab's "In progress" filter evaluates
     * (see [InProgress]); null means unfiltered.
     */
    val today: LocalDate? = null,
) {
    val index: HomeIndex = HomeIndex(visits)

    /** unit id → customer name, from the newest docs first, then the listed reports. */
    private val officeCustomer: Map<String, String> = HashMap<String, String>().apply {
        // Newest docs come before listed reports, so with putIfAbsent a doc's name beats a listed
        // one for the same unit.
        val docs = visits.filter { HomeIndex.isDoc(it) && !it.workOrder }
            .sortedByDescending { it.startedAt } + listed
        // The first non-blank customer seen for a unit wins.
        for (d in docs) {
            // Blank unit ids or names are skipped, so they never claim a unit or store an empty
            // customer.
            if (d.unitId.isNotBlank() && d.site.customerName.isNotBlank())
                putIfAbsent(d.unitId, d.site.customerName)
        }
    }

    /** The four tab lists, built once. */
    val lists: Map<Int, List<VisitSummary>> = let {
        // Tabs 1 and 2 split the same non-doc rows on completed, so a record appears in exactly
        // one of them.
        val pmRows = visits.filter { !HomeIndex.isDoc(it) && !it.completed }
        // A local copy of the property lets the null check smart-cast it for the filter below.
        val today = today
        mapOf(
            0 to visits.filter { HomeIndex.isDoc(it) && it.workOrder }.sortedBy { it.startedAt },
            1 to (if (today == null) pmRows else InProgress.Lookup(visits).let {
                pmRows.filter { r -> InProgress.shows(r, it, today) }
            }).sortedByDescending { it.startedAt },
            2 to visits.filter { !HomeIndex.isDoc(it) && it.completed }
                .sortedByDescending { it.startedAt },
            3 to CustomerReports.rows(visits, listed),
        )
    }

    /**
     * The job folders across tabs 0–2 that hold a subfolder and more than one distinct
     * job key; these show their subfolder in the folder name.
     */
    private val split: Set<String> = (0..2).flatMap { tab ->
        lists.getValue(tab).map { partOf(tab, it) to it.jobNumber }
    }.groupBy({ it.first.first }) { it.first.second to HomeLists.jobKey(it.second) }
        .filterValues { members ->
            members.any { it.first != null } && members.mapNotNull { it.second }.distinct().size > 1
        }.keys

    /** Each tab's files grouped by folder once. */
    val folderSets: Map<Int, SortedMap<String, List<VisitSummary>>> = lists.mapValues { (tab, list) ->
        list.groupBy { folderOf(tab, it) }
            .toSortedMap(if (tab == 3) String.CASE_INSENSITIVE_ORDER
                else compareByDescending<String> { it })
    }

    /**
     * A file's job folder and its subfolder, if any; off tab 0 the subfolder comes from
     * the work-order path only when that path names the same job.
     */
    private fun partOf(tab: Int, v: VisitSummary): Pair<String, String?> {
        // Both parts come from the tab's own path, so one record can file under different folders
        // on different tabs.
        val job = HomeLists.jobFolder(pathOf(tab, v), v)
        val sub = if (tab == 0) HomeLists.subFolder(v.dropboxSourcePath)
        else (v.workOrderPath.takeIf { HomeLists.jobFolder(it, v) == job })?.let(HomeLists::subFolder)
        return job to sub
    }

    /**
     * The slash-path a record buckets by, per tab: its source path on tabs 0 and 3,
     * otherwise its job's work-order path, falling back to its own work-order path.
     */
    fun pathOf(tab: Int, v: VisitSummary): String =
        when (tab) {
            0, 3 -> v.dropboxSourcePath
            else -> index.workOrderPath(v.jobNumber) ?: v.workOrderPath
        }

    /** The leading path segments above a record's folder in this tab, or null when none are found. */
    fun crumb(tab: Int): List<String>? {
        for (f in lists.getValue(tab)) {
            val segs = pathOf(tab, f).split('/').filter { it.isNotBlank() }
            // The folder name can carry " · subfolder", so only the job part before it is matched
            // against the path segments.
            val at = segs.indexOf(folderOf(tab, f).substringBefore(" · "))
            // When the folder is not a later segment, the last two segments are taken to be the
            // folder and file, leaving the segments above them.
            val above = if (at > 0) segs.take(at) else segs.dropLast(2)
            if (above.isNotEmpty()) return above
        }
        return null
    }

    /**
     * The folder a record files under: the customer on tab 3, otherwise the job, plus its
     * subfolder when the job splits.
     */
    fun folderOf(tab: Int, v: VisitSummary): String {
        // Own and server-only reports take the unit's customer name from the docs or listed
        // reports first, so one unit lands under one customer folder; other records keep their own
        // site name.
        if (tab == 3) return (if (CustomerReports.isOwn(v) || CustomerReports.isServerOnly(v.id))
            officeCustomer[v.unitId] else null)
            ?: v.site.customerName.ifBlank { "Unnamed site" }
        val (job, sub) = partOf(tab, v)
        // A job that is not split keeps its bare name, and its subfolders become groups inside it
        // instead.
        return if (sub != null && job in split) "$job · $sub" else job
    }

    /**
     * The subfolder a file is grouped under inside its folder — null for a file in the
     * folder itself, for a job whose folder name already carries the subfolder, and on tab 3.
     */
    fun subFolderOf(tab: Int, v: VisitSummary): String? = when (tab) {
        // In a split job the subfolder is already in the folder name, so it is not repeated as a
        // group.
        0, 1, 2 -> partOf(tab, v).let { (job, sub) -> sub?.takeUnless { job in split } }
        else -> null
    }

    /**
     * A folder's files as groups: on tab 3 one group per unit, newest first, ordered by
     * unit title; otherwise the files outside any subfolder first, then each subfolder by name.
     */
    fun groupsIn(tab: Int, files: List<VisitSummary>): List<Pair<String?, List<VisitSummary>>> =
        if (tab == 3) // one group per unit
            /**
             * Records with no unit id group by nickname, so records lacking both share one group.
             */
            files.groupBy { it.unitId.ifBlank { it.unit.nickname } }
                .map { (_, g) -> g.sortedByDescending { it.startedAt }
                    .let { HomeLists.unitTitle(it.first()) to it } }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.first })
        else files.groupBy { subFolderOf(tab, it) }.let { byKey ->
            listOfNotNull(byKey[null]?.let { null to it }) +
                byKey.keys.filterNotNull().sortedWith(String.CASE_INSENSITIVE_ORDER)
                    .map { it to byKey.getValue(it) }
        }

    /**
     * The record whose name identifies a group — its newest file outside a subfolder when
     * it holds one, else its newest file.
     */
    fun namedBy(tab: Int, files: List<VisitSummary>): VisitSummary =
        files.filter { subFolderOf(tab, it) == null }.maxByOrNull { it.startedAt }
            ?: files.maxBy { it.startedAt }

    /** How many distinct subfolders a folder's files sit in. */
    fun subFolderCount(tab: Int, files: List<VisitSummary>): Int =
        files.mapNotNull { subFolderOf(tab, it) }.distinct().size

    companion object {
        val EMPTY = HomeData(emptyList())
    }
}
