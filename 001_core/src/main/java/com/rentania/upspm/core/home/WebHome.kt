package com.rentania.upspm.core.home

import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * Builds the Home screen model for the web front-end: one tab per folder set, plus the
 * folder and search views.
 */
object WebHome {

    /** A filter or sort chip on a tab. */
    @Serializable data class Chip(val key: String, val label: String, val selected: Boolean)

    @Serializable data class Tab(
        val index: Int,
        val label: String,
        /** Null on the finished and customer tabs. */
        val count: Int? = null,
        val crumb: List<String>,
        /** Folder tabs: runs of folder cards. */
        val sections: List<Section> = emptyList(),
        /** Customer tab: letter buckets. */
        val letters: List<Letter> = emptyList(),
        /** Filter chips on the activity tab, sort chips on the finished tab; empty everywhere else. */
        val chips: List<Chip> = emptyList(),
    )

    /**
     * A group of files inside a folder view. The title is the sub-folder or unit, null for
     * files that sit in no group.
     */
    @Serializable data class Group(
        val title: String? = null,
        /** "unit" on the customer tab, "sub-folder" elsewhere; empty when there is no title. */
        val kind: String = "",
        /** The file or report count shown beside the title; empty when there is no title. */
        val count: String = "",
        val files: List<HomeCards.FileCard>,
    )

    /** A run of folder cards under an optional label. */
    @Serializable data class Section(
        val label: String? = null,
        val folders: List<HomeCards.FolderCard>,
    )

    /** A letter bucket on the customer tab. */
    @Serializable data class Letter(val letter: Char, val customers: List<HomeCards.CustomerCard>)

    // ---- Folder view ------------------------------------------------------------------------

    /** A single folder opened from a tab, its files split into groups. */
    @Serializable data class Folder(
        val tab: Int,
        val name: String,
        val crumb: List<String>,
        val groups: List<Group>,
        val files: Int,
    )

    fun folder(d: HomeData, tab: Int, name: String): Folder? {
        /**
         * Returns null when the tab or the folder name is unknown, so the caller can tell a
         * missing folder from an empty one.
         */
        val files = d.folderSets[tab]?.get(name) ?: return null
        /**
         * Tab 3 is the customer tab, so its groups are labelled as units with report counts, and
         * its file cards are built in customer mode.
         */
        val customers = tab == 3
        return Folder(
            tab = tab,
            name = name,
            crumb = crumb(d, tab) + name,
            groups = d.groupsIn(tab, files).map { (title, items) ->
                Group(
                    title = title,
                    kind = when {
                        // Untitled groups leave kind and count empty so the view shows no header
                        // for them.
                        title == null -> ""
                        customers -> "unit"
                        else -> "sub-folder"
                    },
                    count = if (title == null) ""
                        else if (customers) "${items.size} report${if (items.size == 1) "" else "s"}"
                        else "${items.size} file${if (items.size == 1) "" else "s"}",
                    files = items.map { HomeCards.fileCard(it, d.index.startedFor(it), customers) },
                )
            },
            files = files.size,
        )
    }

    /** One group of search hits, capped at the requested limit. */
    @Serializable data class SearchGroup(
        val tab: Int,
        val title: String,
        val label: String,
        val files: List<HomeCards.FileCard>,
    )

    @Serializable data class Search(val query: String, val groups: List<SearchGroup>)

    /**
     * The limit caps the hits within each group, not across groups, so with three groups and a
     * limit of 200 up to 600 cards can come back.
     */
    fun search(d: HomeData, query: String, limit: Int = 200): Search =
        Search(
            query = query,
            groups = HomeSearch.find(d, query).map { group ->
                SearchGroup(
                    tab = group.tab,
                    title = group.title,
                    label = group.label,
                    files = group.hits
                        .take(limit)
                        .map { HomeCards.fileCard(it, d.index.startedFor(it), group.tab == 3) },
                )
            },
        )

    @Serializable data class Home(
        val tabs: List<Tab>,
        val today: String,
        /** The user the home was built for. */
        val user: String = "",
    )

    // ---- The tabs ---------------------------------------------------------------------------

    /** Finished work older than this many days is left out by [select]. */
    const val FINISHED_KEEP_DAYS = 60L

    /** In-progress work older than this many days is left out unless it is the user's own. */
    const val IN_PROGRESS_DAYS = 120L

    /** Drops demo visits, keeps docs, and keeps work orders that fall within their age window. */
    fun select(all: List<VisitSummary>, today: LocalDate): List<VisitSummary> =
        all.filter { visit ->
            when {
                "demo-" in visit.id -> false
                // Docs skip every age check and are kept whatever their dates.
                visit.isDoc -> true
                else -> {
                    // A finished visit with no finish stamp is dated by its start instead, so it
                    // still gets an age check rather than being treated as undated.
                    val stamp = if (visit.completed) visit.finishedAt.ifBlank { visit.startedAt } else visit.startedAt
                    val date = WorkOrderOrder.dateOf(stamp)
                    when {
                        // An unreadable date drops finished work but keeps in-progress work, so
                        // open jobs are never hidden just because their stamp cannot be parsed.
                        date == null -> !visit.completed
                        // The cutoff is exclusive: with today 2024-03-01 and 60 days, a visit
                        // finished on 2024-01-01 is dropped and one finished on 2024-01-02 is
                        // kept.
                        visit.completed -> date.isAfter(today.minusDays(FINISHED_KEEP_DAYS))
                        // Stale in-progress work still shows when it is the user's own.
                        else -> date.isAfter(today.minusDays(IN_PROGRESS_DAYS)) || visit.ownWork
                    }
                }
            }
        }

    /**
     * Indexed by tab number 0 to 3; a tab outside that range with no crumb of its own throws.
     */
    private val CRUMBS = listOf(
        listOf("Technicians", "Work Orders"),
        listOf("Technicians", "Work Orders"),
        listOf("Technicians", "Work Orders"),
        listOf("Customers"),
    )

    /** The crumb shown for a tab, falling back to the tab's default trail. */
    fun crumb(d: HomeData, tab: Int): List<String> =
        d.crumb(tab) ?: CRUMBS[tab]

    fun home(
        d: HomeData,
        today: LocalDate,
        filter: WorkOrderOrder.Filter = WorkOrderOrder.Filter.ALL,
        sort: FinishedOrder.Sort = FinishedOrder.Sort.NEWEST,
        user: String = "",
    ): Home {
        // Every folder card on every tab goes through here, so sub-folder counts and naming are
        // always worked out the same way.
        fun tabCard(tab: Int, name: String, list: List<VisitSummary>) =
            HomeCards.folderCard(
                name = name,
                list = list,
                tab = tab,
                today = today,
                subs = d.subFolderCount(tab, list),
                namedBy = d.namedBy(tab, list),
                startedFor = d.index::startedFor,
            )

        // Tabs are built in index order, so each tab's position in the list matches its index and
        // HomeSearch.TITLES and CRUMBS are read by that same number.
        val tabs = (0..3).map { tab ->
            val folders = d.folderSets.getValue(tab)
            when (tab) {
                0 -> {
                    // Each folder is dated by the appointment in its name, else by its most
                    // recently started visit, as its card is.
                    val dates = folders.mapValues { (name, files) ->
                        WorkOrderOrder.folderDate(name, files.maxBy { it.startedAt }.startedAt)
                    }
                    // Filtering runs on dates worked out once above, so the chip choice changes
                    // which folders show but not the count, which stays at the full folder total.
                    val kept = folders.keys.filter { WorkOrderOrder.keeps(filter, dates[it], today) }
                    Tab(
                        index = tab,
                        label = HomeSearch.TITLES[tab],
                        count = folders.size,
                        crumb = crumb(d, tab),
                        sections = WorkOrderOrder.sections(
                            items = kept,
                            today = today,
                            date = { dates[it] },
                            name = { name ->
                                val files = folders.getValue(name)
                                d.namedBy(tab, files).site.customerName.ifBlank { name }
                            },
                        ).map { (section, names) ->
                            Section(section.label, names.map { tabCard(tab, it, folders.getValue(it)) })
                        },
                        chips = WorkOrderOrder.Filter.entries.map { choice ->
                            Chip(
                                key = choice.name,
                                label = if (choice == WorkOrderOrder.Filter.ALL) "${choice.label} ${folders.size}" else choice.label,
                                selected = choice == filter,
                            )
                        },
                    )
                }
                // Tab 1 keeps the map's own order in a single unlabelled section, with no chips.
                1 -> Tab(
                    index = tab,
                    label = HomeSearch.TITLES[tab],
                    count = folders.size,
                    crumb = crumb(d, tab),
                    sections = listOf(
                        Section(null, folders.map { (name, files) -> tabCard(tab, name, files) }),
                    ),
                )
                // The finished tab has no count; its order comes from the chosen sort, and the
                // sort chips mark the current choice.
                2 -> Tab(
                    index = tab,
                    label = HomeSearch.TITLES[tab],
                    crumb = crumb(d, tab),
                    sections = listOf(
                        Section(
                            null,
                            FinishedOrder.folders(folders, sort).map { (name, files) -> tabCard(tab, name, files) },
                        ),
                    ),
                    chips = FinishedOrder.Sort.entries.map { choice ->
                        Chip(choice.name, choice.label, choice == sort)
                    },
                )
                else -> Tab(
                    index = tab,
                    label = HomeSearch.TITLES[tab],
                    crumb = crumb(d, tab),
                    letters = folders.keys.groupBy { HomeCards.letterOf(it) }.toSortedMap()
                        .map { (letter, names) ->
                            Letter(letter, names.map { name -> HomeCards.customerCard(name, folders.getValue(name)) })
                        },
                )
            }
        }
        // today is written as ISO yyyy-MM-dd by LocalDate.toString.
        return Home(tabs = tabs, today = today.toString(), user = user)
    }
}
