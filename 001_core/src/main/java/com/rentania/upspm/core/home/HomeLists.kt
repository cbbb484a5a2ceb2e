package com.rentania.upspm.core.home

import java.time.LocalDate
import java.util.Locale

/** Separator joining secondary facts in a row's summary line. */
const val SUB = " · "

/**
 * Naming and grouping helpers for the home screen's lists.
 *
 * All of this is a pure view over the cached visits; nothing here touches Dropbox.
 */
object HomeLists {

    /**
     * All the visible segments that lead a labelled name, separated by ' - '
     * (job codes dropped). Older work orders embed the unit inline; newer ones
     * are just "<customer> - <job>". This strips the trailing job token plus an
     * echo of the customer, then returns ALL the remaining segments joined with
     * " - ", so the unit keeps any suffix as written rather than being truncated
     * to one segment. Returns null when the name carries no unit part (a bare
     * customer name).
     */
    fun unitFromFile(file: String, customer: String, job: String = ""): String? {
        // DASH needs spaces around '-', so dates and hyphenated job codes such as "36390-U6" stay
        // whole segments.
        val stem = file.trim().replace(DOCX, "").replace(REV, "").trim()
        val parts = stem.split(DASH).map { it.trim() }.filter { it.isNotEmpty() }
        // Only a name ending in a job token is parsed; without one, null sends unitName to the
        // nickname fallback.
        if (parts.size < 2 || !isJob(job, parts.last())) return null
        val segs = parts.filterNot { isJob(job, it) }
        if (segs.isEmpty()) return null
        // With two or more segments the first is taken as the customer, so "Acme - RTU 3 - East -
        // 36390" yields "RTU 3 - East".
        if (segs.size > 1) return segs.drop(1).joinToString(" - ")
        val leading = segs[0]
        val c = customer.trim()
        if (c.isEmpty()) return leading
        // A lone segment equal to or inside the customer is a bare customer name, so there is no
        // unit.
        if (leading.equals(c, true) || c.contains(leading, true)) return null
        // A customer whose first word matches still counts, so "Acme Corp" covers "Acme Plant -
        // RTU 3"; other leading segments are the unit itself.
        if (!leading.startsWith(c, true) && !leading.startsWith(c.substringBefore(' ') + " ", true)) return leading
        // Cutting the customer prefix leaves the rest to be split at its first '-', as in
        // "Acme-RTU 3" giving "RTU 3".
        val rest = if (leading.startsWith(c, true)) leading.substring(c.length) else leading
        val unit = rest.substringAfter('-', "").trim()
        return unit.ifEmpty { null }
    }

    /** Clean single-line unit name for the Units tab. Falls back to the record's
     *  nickname if the filename can't be parsed. */
    fun unitName(v: VisitSummary): String {
        unitFromFile(fileName(v), v.site.customerName, v.jobNumber)?.let { return it }
        return nicknameOf(v)
    }

    private fun nicknameOf(v: VisitSummary): String {
        val raw = v.unit.nickname.trim().ifBlank {
            "${v.unit.make} ${v.unit.series} ${v.unit.model}".trim().replace(Regex("\\s+"), " ")
        }
        var segs = raw.replace(DOCX, "").split(DASH)
            .map { it.trim() }.filter { it.isNotEmpty() }
            .filterNot { JOB.matches(it) || (v.jobNumber.isNotBlank() && it.equals(v.jobNumber.trim(), true)) }
        val c = v.site.customerName.trim()
        // The first segment is dropped only when another remains, so a nickname equal to the
        // customer is kept.
        if (segs.size > 1 && c.isNotEmpty() &&
            (segs[0].equals(c, true) || c.contains(segs[0], true) || segs[0].contains(c, true))
        ) segs = segs.drop(1)
        // If every segment was filtered out, the raw nickname returns, and a blank one becomes
        // "Unnamed unit".
        return segs.joinToString(" - ").ifBlank { raw }.ifBlank { "Unnamed unit" }
    }

    /** The last four letters/digits of a serial number, upper-cased. */
    fun serialTail(serial: String): String =
        serial.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT).takeLast(4)

    /** "Unit name · S/N: …tail"; the ellipsis marks a serial longer than its tail. */
    fun unitTitle(v: VisitSummary): String {
        // The length is taken after removing punctuation, so "AB-12" counts as four characters and
        // gets no ellipsis.
        val sn = v.unit.serialNumber.filter { it.isLetterOrDigit() }
        val tail = serialTail(sn)
        val suffix = when {
            tail.isEmpty() -> ""
            sn.length > 4 -> " \u00b7 S/N:\u00a0\u2026$tail"
            else -> " \u00b7 S/N:\u00a0$tail"
        }
        return unitName(v) + suffix
    }

    /** The record's file name: the first non-blank of the Dropbox source, work-order and report paths. */
    fun fileName(v: VisitSummary): String =
        v.dropboxSourcePath.ifBlank { v.workOrderPath }.ifBlank { v.reportPath }
            .substringAfterLast('/').trim()

    /** A file name without its .doc/.docx extension, revision tag and trailing job code. */
    fun shortFileName(name: String): String {
        var n = name.trim().replace(Regex("(?i)\\.docx?$"), "").replace(Regex("(?i)\\s*rev\\s*\\d+$"), "").trim()
        // A trailing " - " plus four or more digits is read as a job code and removed; a name that
        // becomes blank falls back to the trimmed input.
        n = n.replace(Regex("\\s*-\\s*\\d{4,}[\\w-]*$"), "").trim()
        return n.ifBlank { name.trim() }
    }

    /**
     * Four to six digits with an optional single "-suffix", e.g. "36390" or "36390-U6".
     */
    private val JOB = Regex("^\\d{4,6}(-[A-Za-z0-9]+)?$")
    private val REV = Regex("(?i)\\s*\\brev\\.?\\s*\\d+\\s*$")
    private val DOCX = Regex("(?i)\\.docx$")
    private val DASH = Regex("\\s+-\\s+")

    private fun isJob(job: String, p: String): Boolean =
        JOB.matches(p) || (job.isNotBlank() && p.equals(job.trim(), true))

    /** The one naming path: "MM-DD-YY Customer"; "Unnamed site" when the
     *  customer is blank, and just the customer when the date can't be parsed. */
    fun jobName(v: VisitSummary): String = jobName(v.startedAt, v.site.customerName)

    /** String-only overload. Same rule: MM-DD-YY + "Unnamed site" fallback. */
    fun jobName(startedAt: String, customer: String): String {
        // Only the first ten characters are read as an ISO date, so a full timestamp still parses;
        // year 2024 prints as "24".
        val d = runCatching { LocalDate.parse(startedAt.take(10)) }.getOrNull()
            ?: return customer.ifBlank { "Unnamed site" }
        return "%02d-%02d-%02d %s".format(
            d.monthValue, d.dayOfMonth, d.year % 100, customer.ifBlank { "Unnamed site" }
        )
    }

    /**
     * The dated job-folder NAME for a record's path. Usually the folder that
     * holds the record, but with sub-locations the record may sit in a "<PT>"
     * child — so when the own folder isn't a job folder (no date) and the parent
     * is, the job folder is the parent above it.
     */
    val DATED = Regex("^\\d{2}-\\d{2}-\\d{2}\\b")
    fun jobFolder(path: String, v: VisitSummary): String {
        // Dropping the last segment removes the file name, and blank segments from leading or
        // doubled slashes are skipped.
        val segs = path.substringBeforeLast('/').split('/').filter { it.isNotBlank() }
        val own = segs.lastOrNull() ?: ""
        val parent = segs.getOrNull(segs.size - 2) ?: ""
        return when {
            // A dateless folder directly under a dated one is a sub-location, so the parent is the
            // job folder.
            own.isNotBlank() && !DATED.containsMatchIn(own) && DATED.containsMatchIn(parent) -> parent
            own.isNotBlank() -> own
            else -> jobName(v)
        }
    }

    /** The job root before the first '-', lower-cased ("36390" from "36390-U6").
     *  null if blank. */
    fun jobKey(job: String): String? =
        job.trim().substringBefore('-').trim().lowercase().ifBlank { null }

    /** The sub-location tag ("<PT>") for a job folder name — null for a plain site folder. */
    fun partOf(folder: String): String? = folder.substringAfter(" \u00b7 ", "").ifBlank { null }

    /**
     * The full, self-describing title for a sub-location folder: "<Client> · <PT>",
     * built from the sub-group's shortest Client name. Always leads with the client
     * so two sites' identical "<PT>" labels never read the same. Just the part when
     * no file has a Client name.
     */
    fun partTitle(part: String, files: List<VisitSummary>): String {
        // Blank customer names are skipped; ties on length go alphabetically, so the title stays
        // the same whatever the file order.
        val cust = files.mapNotNull { it.site.customerName.trim().ifEmpty { null } }
            .minWithOrNull(compareBy<String> { it.length }.thenBy { it }) // shortest Client, ties alphabetical
            ?: return part
        return "$cust \u00b7 $part"
    }

    /**
     * The record's own folder name when it is a sub-folder (no date) directly
     * under a dated job folder; null otherwise. Used to surface sub-locations
     * as expandable rows.
     */
    fun subFolder(path: String): String? {
        val segs = path.substringBeforeLast('/').split('/').filter { it.isNotBlank() }
        val own = segs.lastOrNull() ?: ""
        val parent = segs.getOrNull(segs.size - 2) ?: ""
        return if (own.isNotBlank() && !DATED.containsMatchIn(own) && DATED.containsMatchIn(parent)) own else null
    }

    /** Each home list mapped to `folder → files`. */
    fun build(visits: List<VisitSummary>): Map<Int, Map<String, List<VisitSummary>>> {
        val d = HomeData(visits)
        return d.lists.mapValues { (t, l) -> l.groupBy { d.folderOf(t, it) } }
    }
}
