package com.rentania.upspm.core.home

/**
 * Chronological ordering for the Finished tab, newest first by default.
 *
 * Stable sorts keyed on the `startedAt` stamp.
 */
object FinishedOrder {

    enum class Sort(val label: String) {
        NEWEST("Newest first"),
        OLDEST("Oldest first"),
    }

    /** The sort with this name, or [Sort.NEWEST] when none matches. */
    fun parse(s: String?): Sort = Sort.entries.firstOrNull { it.name == s } ?: Sort.NEWEST

    /** Sorted by start time in the chosen direction. */
    fun visits(list: List<VisitSummary>, sort: Sort): List<VisitSummary> =
        when (sort) {
            Sort.NEWEST -> list.sortedByDescending { it.startedAt }
            Sort.OLDEST -> list.sortedBy { it.startedAt }
        }

    /** Folders ordered by their newest member (then by name), rows inside sorted to match. */
    fun folders(
        folders: Map<String, List<VisitSummary>>,
        sort: Sort,
    ): Map<String, List<VisitSummary>> {
        // A folder with no rows sorts as the empty string, so it comes last when newest first and
        // first when oldest first.
        val byDate = compareBy<Map.Entry<String, List<VisitSummary>>> { e ->
            e.value.maxOfOrNull { it.startedAt } ?: ""
        }.thenBy { it.key }
        val entries = folders.entries.sortedWith(
            when (sort) {
                // Reversing the whole comparator also reverses the name tie-break, so equal dates
                // fall in descending name order.
                Sort.NEWEST -> byDate.reversed()
                Sort.OLDEST -> byDate
            },
        )
        // associate keeps the order of the sorted entries, so the returned map iterates in folder
        // order.
        return entries.associate { (folder, rows) -> folder to visits(rows, sort) }
    }
}
