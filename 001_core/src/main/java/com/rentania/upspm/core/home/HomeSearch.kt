package com.rentania.upspm.core.home

/** Search matching and grouping for the home lists. */
object HomeSearch {
    /** Section titles, indexed by tab. */
    val TITLES = listOf("Work Orders", "In Progress", "Finished", "Customers")

    /** One section of search results. [label] is the title with its hit count, e.g.
     *  "Work Orders (1)". */
    data class Group(val tab: Int, val title: String, val hits: List<VisitSummary>) {
        val label get() = "$title (${hits.size})"
    }

    /**
     * Matches grouped by the list they live in, in tab order (Work Orders, In Progress,
     * Finished, Customers). On the Customers tab only document rows, units [ListedUnits] has
     * indexed, and own customer visits not already on the In Progress or Finished tabs are
     * searched. Empty query → no groups.
     */
    fun find(home: HomeData, query: String): List<Group> {
        // The query is trimmed and lowercased once; matches lowercases each field, so matching
        // ignores case.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        // Ids on In Progress and Finished, used to keep those own visits out of Customers results.
        val onJobTabs = (home.lists.getValue(1) + home.lists.getValue(2)).map { it.id }.toHashSet()
        return (0..3).mapNotNull { tab ->
            val pool = if (tab == 3)
                // Customers rows are narrowed first so an own visit already on a job tab is not
                // listed twice.
                home.lists.getValue(3).filter { v ->
                    HomeIndex.isDoc(v) || ListedUnits.isIndexed(v.id) || (CustomerReports.isOwn(v) && v.id !in onJobTabs)
                }
            else home.lists.getValue(tab)
            val hits = pool.filter { matches(it, q, home.folderOf(tab, it)) }
            // Tabs with no hits are dropped, so group positions do not equal tab numbers.
            if (hits.isEmpty()) null else Group(tab, TITLES[tab], hits)
        }
    }

    /** Loose: brand, model/series, serial, nickname, customer, job #, site address, the source,
     *  work order and report file names, and the row's custom folder. */
    fun matches(v: VisitSummary, q: String, folder: String = ""): Boolean = q.isEmpty() || listOf(
        v.site.customerName, v.unit.nickname, v.unit.make, v.unit.series, v.unit.model,
        v.unit.serialNumber, v.jobNumber, v.site.address, v.site.address2,
        v.dropboxSourcePath.substringAfterLast('/'),
        v.workOrderPath.substringAfterLast('/'),
        v.reportPath.substringAfterLast('/'),
        folder,
    ).any { it.isNotEmpty() && it.lowercase().contains(q) }
}
