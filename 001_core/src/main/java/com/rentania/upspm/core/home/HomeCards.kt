package com.rentania.upspm.core.home

import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.OfficeSent
import com.rentania.upspm.core.visit.OfficeStatus
import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * The card models the Home screens draw from, plus the functions that fill
 * them.
 */
object HomeCards {

    const val COMPLETED = "REPORT COMPLETED"
    const val SENT_TO_OFFICE = "In Service Reports"

    /** Formats a stored date and keeps only the part before the first space. */
    fun shortDate(iso: String): String =
        ReportTokens.formatDate(iso).substringBefore(' ')

    enum class Tone { BLUE, AMBER, GREEN, MUTED, STRONG }

    /**
     * A folder's office roll-up: the portal's folder state ([office], null when
     * nothing in the folder counts) and the line of what is still missing.
     */
    data class Rollup(val office: OfficeStatus.Folder?, val missing: String) {
        /**
         * This is false when there is no office roll-up at all, so a folder with nothing counted
         * is never treated as all sent.
         */
        val allSent: Boolean get() = office?.allSent == true
    }

    /**
     * Tab 2 rolls up the folder's own reports that have an office state. Tab 0
     * rolls up the visit started for each work order, counting the work orders
     * without one as not finished yet.
     */
    fun rollup(
        tab: Int,
        list: List<VisitSummary>,
        startedFor: (VisitSummary) -> VisitSummary?,
    ): Rollup {
        // Only one of rep and sheet is ever non-empty: tab 2 fills rep, tab 0 fills sheet, and
        // every other tab leaves both empty, so office ends up null.
        val rep = if (tab == 2) list.filter { officeStateOf(it) != null } else emptyList()
        val sheet =
            if (tab == 0) list.map { wo -> startedFor(wo)?.takeIf { officeStateOf(it) != null } }
            else emptyList()
        val office = when {
            rep.isNotEmpty() -> OfficeStatus.folder(rep.map { sentOf(it) ?: OfficeSent() })
            // The null entries for work orders without a started visit are kept in the list passed
            // to folder(). That way they count against the folder's office state instead of
            // dropping out.
            sheet.any { it != null } ->
                OfficeStatus.folder(sheet.map { s -> s?.let(::sentOf) ?: OfficeSent() })
            else -> null
        }
        // On tab 0 the missing line is rebuilt so that unstarted work orders are named separately.
        // For example, 2 of 5 not started gives "2 not finished yet" followed by what is missing
        // among the 3 on file.
        val missing =
            if (sheet.any { it != null }) {
                val notStarted = sheet.count { it == null }
                // Only visits that are on file are passed here, so the null entries are not
                // counted twice in this missing line.
                val onFile = OfficeStatus.folder(sheet.filterNotNull().map { sentOf(it) ?: OfficeSent() })
                listOfNotNull(
                    if (notStarted > 0) "$notStarted not finished yet" else null,
                    onFile.missing.takeIf { it.isNotBlank() },
                ).joinToString(", ")
            } else office?.missing.orEmpty()
        return Rollup(office, missing)
    }

    /**
     * The office state of a completed, non-imported report that is in scope;
     * null for everything else.
     */
    fun officeStateOf(v: VisitSummary): OfficeStatus.State? {
        // Unfinished visits, imported documents and reports out of scope have no office state. The
        // card and rollup code rely on null here to mean "no office chip".
        if (!v.completed) return null
        if (v.id.startsWith("imp-")) return null
        if (!OfficeStatus.inScope(v.reportPath, v.workOrderPath, v.startedAt)) return null
        return OfficeStatus.state(true, sentOf(v))
    }

    /** The effective sent record for a visit's report. */
    fun sentOf(v: VisitSummary): OfficeSent? =
        OfficeStatus.effective(v.officeSent, v.reportPath)

    /** A status line and the tone it is drawn in. */
    @Serializable
    data class Status(val text: String, val tone: Tone)

    fun statusOf(v: VisitSummary, started: VisitSummary?, strong: Tone = Tone.STRONG): Status = when {
        // An imported work order shows the progress of the visit started for it rather than its
        // own state. These checks must come before the generic imp- branch below, which would
        // otherwise catch it.
        v.id.startsWith("imp-") && v.workOrder -> when {
            started == null -> Status("Work order", Tone.BLUE)
            officeStateOf(started) == OfficeStatus.State.SENT -> Status(SENT_TO_OFFICE, Tone.GREEN)
            // Filed but not yet sent: drawn in the caller's strong tone.
            officeStateOf(started) == OfficeStatus.State.FINISHED -> Status(OfficeStatus.fileLine(sentOf(started)), strong)
            started.completed ->
                Status("Finished ${shortDate(started.finishedAt.ifBlank { started.startedAt })}", Tone.GREEN)
            else -> Status("Started ${shortDate(started.startedAt)}", Tone.AMBER)
        }
        // Indexed on the server only: this device has nothing to open.
        ListedUnits.isIndexed(v.id) -> Status("On the server, not on this tablet", Tone.MUTED)
        // This is reached only by imported ids that are not work orders and not server-indexed.
        v.id.startsWith("imp-") -> Status("Report on file", Tone.MUTED)
        // The two office-state checks must stay ahead of v.completed. A completed report in scope
        // would otherwise show plain "Finished" and lose its sent or filed wording.
        officeStateOf(v) == OfficeStatus.State.SENT -> Status(SENT_TO_OFFICE, Tone.GREEN)
        officeStateOf(v) == OfficeStatus.State.FINISHED -> Status(OfficeStatus.fileLine(sentOf(v)), strong)
        v.completed -> Status("Finished", Tone.GREEN)
        // A blank finishedAt means no report was generated. A set finishedAt on an incomplete
        // visit means a report exists but the visit was not finished.
        v.finishedAt.isNotBlank() -> Status("Report generated, not finished", Tone.AMBER)
        v.testedToday -> Status("Tested today, no report yet", Tone.AMBER)
        else -> Status("In progress", Tone.AMBER)
    }

    /**
     * Builds one file card. The office state is read from the started visit
     * when there is one, and is left out for customer lists, server-only
     * reports and completed reports whose file is gone.
     */
    fun fileCard(
        v: VisitSummary,
        started: VisitSummary? = null,
        customers: Boolean = false,
        reportGone: Boolean = false,
    ): FileCard {
        val away = CustomerReports.isServerOnly(v.id)
        // A server-only customer report also counts as listed, so it is neither viewable nor
        // opened locally.
        val listed = ListedUnits.isIndexed(v.id) || away
        val isDoc = v.id.startsWith("imp-")
        // The office state, the service-reports chip and the still-to-send line are all read from
        // the started visit when one exists. The card's own id, title, date and check still come
        // from v.
        val filed = started ?: v
        // Office state is dropped for customer lists and server-only reports. A completed report
        // whose file is gone also loses it. An unfinished one keeps it even when reportGone is
        // set, so the report can still be followed up.
        val office = if (!customers && !away && (!reportGone || !v.completed)) officeStateOf(filed) else null
        val status = when {
            reportGone && v.completed -> Status("Report no longer in Dropbox", Tone.AMBER)
            // When CustomerReports has no line for this visit, the normal status is used with a
            // muted strong tone, so filed-but-unsent reports do not stand out in customer lists.
            customers -> CustomerReports.status(v)?.let {
                Status(it, if (away) Tone.MUTED else if (v.completed) Tone.GREEN else Tone.AMBER)
            } ?: statusOf(v, started, Tone.MUTED)
            else -> statusOf(v, started)
        }
        // The first matching case wins. A server-only report always offers a plain "Reopen", even
        // when its file is also gone.
        val reopen = when {
            away -> "Reopen"
            reportGone && v.completed -> "Reopen to regenerate"
            customers && CustomerReports.isOwn(v) && v.completed -> "Reopen"
            else -> null
        }
        return FileCard(
            id = v.id,
            opens = started?.id ?: v.id,
            title = HomeLists.unitTitle(v),
            date = shortDate(v.startedAt),
            dateAbove = if (v.completed) COMPLETED else null,
            aboveTone = if (v.completed) {
                // FINISHED (filed but not sent) draws the eyebrow in the strong tone. Any other
                // completed state, including no office state, stays green.
                if (office == OfficeStatus.State.FINISHED) Tone.STRONG else Tone.GREEN
            } else null,
            customer = v.site.customerName.ifBlank { "Unnamed site" },
            status = status,
            bold = office != null,
            office = office,
            serviceReportsChip = office == null && !isDoc && !away && filed.completed &&
                filed.reportPath.contains("/Service Reports/", ignoreCase = true),
            check = if (v.completed && !away) {
                // The check mark uses the same tone rule as the eyebrow. It is left out for
                // server-only reports because nothing is on this device.
                if (office == OfficeStatus.State.FINISHED) Tone.STRONG else Tone.GREEN
            } else null,
            stillToSend = if (office == OfficeStatus.State.FINISHED) OfficeStatus.stillToSendLine(sentOf(filed)) else "",
            file = HomeLists.shortFileName(HomeLists.fileName(v)),
            viewable = !customers && !isDoc && !listed && (v.completed || v.finishedAt.isNotBlank()),
            reopen = reopen,
            isDoc = isDoc,
            listed = listed,
        )
    }

    /**
     * One file card. [opens] is the visit a tap opens; a plain card has
     * `opens == id`.
     */
    @Serializable
    data class FileCard(
        val id: String,
        val opens: String = id,
        val title: String,
        val date: String,
        // Eyebrow line above the date.
        val dateAbove: String? = null,
        // Color of the eyebrow line.
        val aboveTone: Tone? = null,
        val customer: String,
        val status: Status,
        // Set whenever the report has an office state.
        val bold: Boolean = false,
        val office: OfficeStatus.State? = null,
        // A completed report filed under Service Reports that has no office state.
        val serviceReportsChip: Boolean = false,
        val check: Tone? = null,
        val stillToSend: String = "",
        val file: String = "",
        val viewable: Boolean = false,
        // Label of the reopen action, or null when the card offers none.
        val reopen: String? = null,
        // Imported document (id prefix `imp-`).
        val isDoc: Boolean = false,
        // Known only from the server index; nothing on this device to open.
        val listed: Boolean = false,
    )

    /** The units a folder holds: one unit's title, or the distinct unit names
     *  joined by a middot. */
    fun unitsLine(list: List<VisitSummary>): String {
        /**
         * Units are told apart by unitId, falling back to the nickname when the id is blank. Two
         * visits of the same unit therefore collapse to one title.
         */
        val units = list.distinctBy { it.unitId.ifBlank { it.unit.nickname } }
        /**
         * A single unit shows its full title. Several units show only their names, with blanks and
         * repeats removed. For example, A, B and A give "A · B".
         */
        if (units.size == 1) return HomeLists.unitTitle(units.first())
        return units.map { HomeLists.unitName(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · ")
    }

    /**
     * Builds a folder card. The title comes from the folder's part name when it
     * has one, else from the customer of [namedBy] or the newest visit, else the
     * folder name. Throws when [list] is empty.
     */
    fun folderCard(
        name: String,
        list: List<VisitSummary>,
        tab: Int,
        today: LocalDate,
        subs: Int,
        namedBy: VisitSummary?,
        startedFor: (VisitSummary) -> VisitSummary?,
    ): FolderCard {
        // maxBy throws on an empty list, which is why folderCard needs at least one visit.
        val newest = list.maxBy { it.startedAt }
        // A folder date is only worked out on the work-order tab. On other tabs day stays null, so
        // there is no past-due label.
        val day = if (tab == 0) WorkOrderOrder.folderDate(name, newest.startedAt) else null
        val r = rollup(tab, list, startedFor)
        // A folder whose rollup is fully sent is never marked late, whatever its date.
        val late = if (r.allSent) null else WorkOrderOrder.pastDueLabel(day, today)
        val title = HomeLists.partOf(name)?.let { HomeLists.partTitle(it, list) }
            ?: (namedBy ?: newest).site.customerName.ifBlank { name }
        val (date, above, aboveTone, dot) = when (tab) {
            0 -> Quad(
                day?.let(WorkOrderOrder::dateLabel) ?: shortDate(newest.startedAt),
                WorkOrderOrder.eyebrow(day, today),
                null,
                if (late != null) Tone.AMBER else null,
            )
            2 -> Quad(
                shortDate(newest.startedAt),
                COMPLETED,
                if (r.office != null && !r.allSent) Tone.STRONG else Tone.GREEN,
                null,
            )
            else -> Quad(shortDate(newest.startedAt), null, null, null)
        }
        // Tab 1 shows a status line instead of pills. A folder shows "Finished" only when every
        // file in it is completed; otherwise it takes the newest visit's status in a muted tone.
        val status = if (tab == 1) {
            if (list.all { it.completed }) Status("Finished", Tone.GREEN) else statusOf(newest, null, Tone.MUTED)
        } else null
        val pills = if (tab == 1) emptyList() else listOfNotNull(
            Pill("${list.size} file${if (list.size == 1) "" else "s"}"),
            if (subs > 0) Pill("$subs sub folder${if (subs == 1) "" else "s"}", Tone.MUTED) else null,
            late?.let { Pill(it, Tone.AMBER) },
        )
        return FolderCard(
            name,
            title,
            date,
            above,
            aboveTone,
            dot,
            unitsLine(list),
            r.office?.headline,
            if (!r.allSent) r.missing else "",
            r.allSent,
            status,
            pills,
            list.size,
        )
    }

    /** A folder card as the Home lists draw it. */
    @Serializable
    data class FolderCard(
        val name: String,
        val title: String,
        val date: String,
        val dateAbove: String? = null,
        // Color of the eyebrow line.
        val aboveTone: Tone? = null,
        val dot: Tone? = null,
        // The units this folder holds.
        val units: String,
        // The office roll-up headline, or null without one.
        val officeHeadline: String? = null,
        // What is still outstanding; empty once everything has been sent.
        val missing: String = "",
        val allSent: Boolean = false,
        val status: Status? = null,
        val pills: List<Pill> = emptyList(),
        // How many files the folder holds.
        val files: Int = 0,
    )

    @Serializable
    data class Pill(val text: String, val tone: Tone? = null)

    private data class Quad(val date: String, val above: String?, val aboveTone: Tone?, val dot: Tone?)

    fun customerCard(name: String, list: List<VisitSummary>): CustomerCard =
        CustomerCard(
            name,
            list.maxByOrNull { it.startedAt }?.let { "Last service: ${shortDate(it.startedAt)}" } ?: "",
            letterOf(name),
            list.size,
        )

    /** The upper-case first letter of a name, or `#` when it is not A to Z. */
    fun letterOf(name: String): Char =
        name.trim().firstOrNull()?.uppercaseChar()?.takeIf { it in 'A'..'Z' } ?: '#'

    @Serializable
    data class CustomerCard(
        val name: String,
        val lastService: String = "",
        val letter: Char = '#',
        val files: Int = 0,
    )

}
