package com.rentania.upspm.core.visit

import java.time.LocalDate

object OfficeStatus {
    /** Jobs dated before this are out of scope. */
    val SINCE: LocalDate = LocalDate.of(2026, 9, 1)

    const val IN_SERVICE_REPORTS = "In Service Reports"
    const val IN_APP_TEMP = "In App Temp"

    /** Start of the "still to send" line. */
    const val STILL_TO_SEND = "Still to send to Service Reports:"

    /**
     * The \b stops at a word boundary, so "09-01-26 Smith" matches but "09-01-265" does not.
     */
    private val JOB_DATE = Regex("""^(\d{2})-(\d{2})-(\d{2})\b""")
    private val EXTENSION = Regex("""(?i)\.(docx|pdf)$""")
    private val COPY = Regex("""\s*\(\d+\)$""")
    private val REVISION = Regex("""(?i)\s*rev\s*\d+$""")
    private val SPACES = Regex("""\s+""")

    /**
     * 'MM-DD-YY' folder names → date (YY assumed 20xx). Returns null when the
     * name has no such prefix or the date is invalid.
     */
    fun folderDate(name: String): LocalDate? {
        val m = JOB_DATE.find(name.trim()) ?: return null
        val (mm, dd, yy) = m.destructured
        // Out-of-range parts such as month 13 or 02-30 make LocalDate.of throw; that becomes null
        // instead of an error.
        return runCatching {
            LocalDate.of(2000 + yy.toInt(), mm.toInt(), dd.toInt())
        }.getOrNull()
    }

    /**
     * The first 'MM-DD-YY' path segment of a Dropbox path, however deep it
     * sits. Null when no segment is a plausible job date.
     */
    fun jobFolderOf(path: String): String? =
        path.split('/').firstOrNull { folderDate(it) != null }

    /** Inclusive on the SINCE date itself. */
    fun inScope(reportPath: String, workOrderPath: String, startedAt: String): Boolean {
        // Null when no path has a dated segment and startedAt is not ISO yyyy-MM-dd, which puts
        // the job out of scope.
        val d = jobDate(reportPath, workOrderPath, startedAt)
        return d != null && !d.isBefore(SINCE)
    }

    fun inScope(v: Visit): Boolean =
        inScope(v.dropboxReportPath, v.workOrderPath, v.startedAt)

    /**
     * The job's date: the report's dated 'MM-DD-YY' folder beats the
     * work-order folder, falling back to the visit start date.
     */
    fun jobDate(reportPath: String, workOrderPath: String, startedAt: String): LocalDate? =
        listOf(reportPath, workOrderPath)
            .firstNotNullOfOrNull { jobFolderOf(it)?.let(::folderDate) }
            ?: runCatching { LocalDate.parse(startedAt.take(10)) }.getOrNull()

    // Office progress:
    //   IN_PROGRESS  — visit not completed.
    //   FINISHED     — visit completed but report not yet sent.
    //   SENT         — report file sent to Service Reports.

    enum class State { IN_PROGRESS, FINISHED, SENT }

    fun state(completed: Boolean, sent: OfficeSent?): State = when {
        !completed -> State.IN_PROGRESS
        // Only checked once completed, so a sent record on an unfinished visit still reads
        // IN_PROGRESS.
        reportSent(sent) -> State.SENT
        else -> State.FINISHED
    }

    /**
     * Effective sent-state for display: the stored record, or else one derived
     * from a report path that already lies under Service Reports.
     */
    fun effective(sent: OfficeSent?, reportPath: String): OfficeSent? =
        if (sent != null) sent
        else if (reportPath.contains("/Service Reports/", ignoreCase = true)) OfficeSent(reportPath)
        else null

    /** Report marked sent: a record with a non-blank report path. */
    fun reportSent(sent: OfficeSent?): Boolean = sent != null && sent.reportPath.isNotBlank()
    /**
     * Independent of the report: a record may have its checklist sent without its report.
     */
    fun checklistSent(sent: OfficeSent?): Boolean = sent != null && sent.checklistPath.isNotBlank()

    /** What is still owed to Service Reports, for one stop. */
    fun stillToSend(sent: OfficeSent?): List<String> = buildList {
        if (!reportSent(sent)) add("report")
        if (!checklistSent(sent)) add("checklist")
    }

    /** The line listing what is still owed; empty when nothing is. */
    fun stillToSendLine(sent: OfficeSent?): String {
        val missing = stillToSend(sent)
        // E.g. a record with only a report path gives "Still to send to Service Reports:
        // checklist"; null gives "report, checklist".
        return if (missing.isEmpty()) "" else "$STILL_TO_SEND ${missing.joinToString(", ")}"
    }

    fun fileLine(sent: OfficeSent?): String =
        if (reportSent(sent)) IN_SERVICE_REPORTS else IN_APP_TEMP

    /** Roll-up over the sent records of one folder. */
    fun folder(sent: List<OfficeSent>): Folder {
        // A record with a blank report path counts toward reportsLeft, not sent.
        val done = sent.count { reportSent(it) }
        return Folder(
            total = sent.size,
            sent = done,
            reportsLeft = sent.size - done,
            checklistIn = sent.any { checklistSent(it) },
        )
    }

    /**
     * Identity of a report for pairing: the file name without folder,
     * extension, copy markers like " (1)" and revision suffixes, with spaces
     * collapsed and lowercased.
     */
    fun reportKey(name: String): String {
        // Strips folder and extension first; e.g. "Jobs/Pump Rev 2 (1).PDF" → "Pump Rev 2 (1)"
        // before the marker loop.
        var s = name.substringAfterLast('/').trim().replace(EXTENSION, "").trim()
        // Repeats until nothing changes, so stacked suffixes in any order all go: "Pump Rev 2 (1)"
        // → "Pump Rev 2" → "Pump", key "pump".
        while (true) {
            val next = s.replace(COPY, "").replace(REVISION, "").trim()
            if (next == s) break
            s = next
        }
        return s.replace(SPACES, " ").lowercase()
    }

    data class Folder(
        val total: Int,
        val sent: Int,
        val reportsLeft: Int,
        /** Some record in the folder has its checklist sent. */
        val checklistIn: Boolean,
    ) {
        /**
         * Empty folders never count as all sent, and every report plus at least one checklist must
         * be in.
         */
        val allSent get() = total > 0 && sent == total && checklistIn

        val headline get() = if (allSent) "All in $IN_SERVICE_REPORTS"
        else "$sent of $total in $IN_SERVICE_REPORTS"

        val missing: String get() = buildList {
            // Pluralises: 1 → "1 report", 3 → "3 reports".
            if (reportsLeft > 0) add("$reportsLeft report${if (reportsLeft == 1) "" else "s"} still in $IN_APP_TEMP")
            if (!checklistIn) add("checklist not in $IN_SERVICE_REPORTS")
        }.joinToString(", ")
    }
}
