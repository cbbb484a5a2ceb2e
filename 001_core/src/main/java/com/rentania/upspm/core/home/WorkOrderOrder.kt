package com.rentania.upspm.core.home

import com.rentania.upspm.core.visit.OfficeStatus
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Ordering, grouping and labels for the work-order lists.
 *
 * Orders are classified by the appointment date recovered from the folder
 * name, falling back to `started_at`. Work with no date lands in an UNDATED
 * section that is NOT flagged past-due.
 */
object WorkOrderOrder {

    /** Which bucket a work order falls into relative to "today". */
    enum class Section(val label: String) {
        /**
         * Labels are shown to users; eyebrow upper-cases them, so "Past due" becomes "PAST DUE".
         */
        TODAY("Today"),
        TOMORROW("Tomorrow"),
        UPCOMING("Upcoming"),
        PAST_DUE("Past due"),
        UNDATED("Undated"),
    }

    /** Quick date filter chips over the work-order lists. */
    enum class Filter(val label: String) {
        ALL("All"),
        TODAY("Today"),
        PAST_DUE("Past due"),
        UPCOMING("Upcoming"),
    }

    /** Compact weekday date for the date label: "Mon, 05/25". */
    private val WEEKDAY: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, MM/dd", Locale.US)

    /** The ISO day at the start of [iso], or null when it doesn't parse. */
    fun dateOf(iso: String): LocalDate? =
        runCatching { LocalDate.parse(iso.trim().take(10)) }.getOrNull()

    /**
     * The appointment date for an order: the folder-name date when the folder
     * carries one ("25 May 2026 · 7487 …"), else the ISO day of [newestStartedAt],
     * else null (undated).
     */
    fun folderDate(folder: String, newestStartedAt: String): LocalDate? =
        OfficeStatus.folderDate(folder.substringBefore(" · "))
            ?: dateOf(newestStartedAt)

    /** The bucket an order falls into given the appointment [date]. */
    fun sectionOf(date: LocalDate?, today: LocalDate): Section = when {
        // A null date is checked first, so the later comparisons never see null.
        date == null -> Section.UNDATED
        date == today -> Section.TODAY
        date.isBefore(today) -> Section.PAST_DUE
        // This runs after the past check, so only a future date can reach it; a date two or more
        // days ahead falls to UPCOMING.
        date == today.plusDays(1) -> Section.TOMORROW
        else -> Section.UPCOMING
    }

    /** True when the appointment date is before [today] (drives the past-due treatment). */
    fun isPastDue(date: LocalDate?, today: LocalDate): Boolean =
        date != null && date.isBefore(today)

    /** True when an order with [date] survives the quick-filter chip [filter]. */
    fun keeps(filter: Filter, date: LocalDate?, today: LocalDate): Boolean = when (filter) {
        Filter.ALL -> true
        // A null date never equals today, so undated orders only pass the ALL chip.
        Filter.TODAY -> date == today
        Filter.PAST_DUE -> isPastDue(date, today)
        // Tomorrow counts as upcoming here even though sectionOf gives it its own TOMORROW
        // section; today and undated are excluded.
        Filter.UPCOMING -> date != null && date.isAfter(today)
    }

    /**
     * Sort an order list operationally:
     *  1. Today's work first.
     *  2. Then upcoming, nearest date first.
     *  3. Then past-due, most recent (least overdue) first.
     *  4. Undated work last (no meaningful ordering among itself → name).
     * Name is the final tie-breaker so ordering is fully deterministic.
     */
    fun <T> sort(
        items: List<T>,
        today: LocalDate,
        date: (T) -> LocalDate?,
        name: (T) -> String,
    ): List<T> = items.sortedWith(
        compareBy<T> { sortRank(today, date(it)) }
            .thenBy { sortDistance(today, date(it)) }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { name(it) }
    )

    /** Named, non-empty sections in display order, each holding its sorted members. */
    fun <T> sections(
        items: List<T>,
        today: LocalDate,
        date: (T) -> LocalDate?,
        name: (T) -> String,
    ): List<Pair<Section, List<T>>> {
        // Sections are filled from the already sorted list, so each section keeps the sort order
        // without sorting again; TOMORROW shares rank 1 with UPCOMING, so it still lists nearest
        // first.
        val sorted = sort(items, today, date, name)
        // Section.entries order sets display order: today, tomorrow, upcoming, past due, undated.
        // Empty sections are dropped.
        return Section.entries.mapNotNull { section ->
            sorted.filter { sectionOf(date(it), today) == section }
                .takeIf { it.isNotEmpty() }
                ?.let { section to it }
        }
    }

    /** "Mon, 05/25" for [date]. */
    fun dateLabel(date: LocalDate): String = date.format(WEEKDAY)

    /**
     * The section eyebrow shown above a row: the upper-cased section label,
     * or nothing for undated work.
     */
    fun eyebrow(date: LocalDate?, today: LocalDate): String? =
        sectionOf(date, today)
            .takeIf { it != Section.UNDATED }
            ?.label
            ?.uppercase(Locale.US)

    /** "Past due · 2 days" / "Past due · yesterday" for an overdue appointment. */
    fun pastDueLabel(date: LocalDate?, today: LocalDate): String? {
        if (!isPastDue(date, today)) return null
        // isPastDue has already ruled out null and today, so days is at least 1. For example, May
        // 22 against today May 25 gives 3, so the label reads "Past due · 3 days".
        val days = ChronoUnit.DAYS.between(date, today)
        return if (days == 1L) "Past due · yesterday" else "Past due · $days days"
    }

    // Sort-key helpers ------------------------------------------------------

    /** Ordering bucket for [sort]: 0 today, 1 upcoming, 2 past-due, 3 undated. */
    private fun sortRank(today: LocalDate, d: LocalDate?): Int = when {
        // The rank order differs from Section order: rank puts upcoming (including tomorrow)
        // before past-due, and undated last.
        d == null -> 3
        d == today -> 0
        // Any later date ranks 1, so tomorrow and later upcoming days are ordered together by
        // distance.
        d.isAfter(today) -> 1
        else -> 2
    }

    /** Secondary key: days until upcoming, days ago when past-due, 0 when undated. */
    private fun sortDistance(today: LocalDate, d: LocalDate?): Long =
        if (d == null) 0L else kotlin.math.abs(ChronoUnit.DAYS.between(today, d))
}
