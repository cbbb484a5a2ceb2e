package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.PreviousMarks
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson

/**
 * Chooses which earlier report in a customer's folder to mark changes
 * against, and words the notice line about it.
 *
 * Diffable file names end in " - NNNN-XXX.docx" (optionally " revN"),
 * where NNNN is the job number. A .doc cannot be read by the .docx
 * differ, so a newer one is only named in the output, never diffed.
 */
object PreviousReport {
    /** The job number a diffable report file name carries, or "". */
    private val JOB = Regex("""\s-\s*(\d{4,6})-[A-Za-z0-9]+(?:\s+rev\d+)?\.(?:docx?|pdf)$""", RegexOption.IGNORE_CASE)
    fun jobOf(name: String): String = JOB.find(name.trim())?.groupValues?.get(1).orEmpty()

    /** The unit a diffable report file name leads with: everything
     *  before the job number. UNIT IDENTITY is this text, lowercased. */
    fun unitPart(name: String): String {
        val n = name.trim()
        val m = JOB.find(n)
        // With no job suffix, the whole name minus its extension is the unit, e.g. "Pump A.docx"
        // -> "pump a".
        val head = if (m != null) n.substring(0, m.range.first) else n.substringBeforeLast('.')
        return head.trim().lowercase()
    }

    /** The report to diff against, and a newer .doc to name instead. */
    data class Choice(
        /** The chosen diffable record, null when only .doc (or nothing). */
        val previous: Visit?,
        /** A newer .doc in the folder, reported rather than diffed. */
        val newerDoc: String = "",
    )

    /**
     * Pick what to diff against: within ONE UNIT of this customer, the
     * report closest BEFORE this job by JOB NUMBER. Candidates from both
     * records and the folder listing are pooled and the highest job wins.
     * "Older" without a job number falls back to the record's date; a
     * file with neither is not older.
     */
    fun choose(
        visit: Visit,
        history: List<Visit>,
        customersRoot: String,
        day: String,
        folderFiles: List<String> = emptyList(),
    ): Choice {
        /**
         * The trailing "/" keeps "…/Acme" from matching a sibling folder like "…/Acme Two".
         */
        val root = customersRoot.trim().trimEnd('/').lowercase() + "/"
        val job = visit.jobNumber.trim()
        val thisJob = job.toIntOrNull()
        /**
         * Reports kept under a "Work Orders" folder never count as reports for this customer, in
         * any letter case.
         */
        fun inFolder(path: String) = path.lowercase().startsWith(root) && !path.contains("/Work Orders/", true)
        // The app's own report names for this visit, and the paths it wrote them to.
        val own = buildSet {
            listOf(VisitJson.reportBaseName(visit), VisitJson.reportBaseName(visit, true))
                .forEach { add(it.trim().lowercase()) }
        }
        val ownPaths = buildSet {
            listOfNotNull(visit.dropboxReportPath, visit.officeSent?.reportPath)
                .filter { it.isNotBlank() }
                .forEach { add(it.lowercase()) }
        }
        fun own(name: String) = name.lowercase().removeSuffix(".docx").removeSuffix(".doc")
            .replace(Regex("""\s+rev\d+$"""), "").trim() in own
        fun notOwn(path: String, jobNumber: String = ""): Boolean {
            val name = path.substringAfterLast('/')
            // A file of this visit's own job, or one the app wrote for it,
            // is never a previous report.
            return (job.isBlank() || (!jobNumber.trim().equals(job, true) && jobOf(name) != job))
                && !own(name) && path.lowercase() !in ownPaths
        }
        // Older by job number when both have one; otherwise by the given
        // date against `day`. No job number and no date = not older.
        fun before(path: String, date: String): Boolean {
            val fj = jobOf(path.substringAfterLast('/')).toIntOrNull()
            return when {
                // A job number is compared only when both sides have one, e.g. 1203 < 1250 means
                // older. Otherwise the fallback is the date, compared as text, which orders
                // "yyyy-MM-dd" strings correctly.
                fj != null && thisJob != null -> fj < thisJob
                // When `day` is blank, any dated record counts as older.
                date.isNotBlank() -> day.isBlank() || date <= day
                else -> false
            }
        }
        val mine = history.filter { it.unitId == visit.unitId && inFolder(it.dropboxSourcePath) }
        val records = mine
            .filter { it.id != visit.id && it.id.startsWith("imp-")
                    && it.dropboxSourcePath.endsWith(".docx", true)
                    && notOwn(it.dropboxSourcePath, it.jobNumber)
                    && before(it.dropboxSourcePath, it.startedAt.take(10)) }
        val units = (mine.map { unitPart(it.dropboxSourcePath.substringAfterLast('/')) }
            + own.map { unitPart(it + ".docx") })  // the app's own naming IS the unit's terms
            .filter { it.isNotBlank() }.toSet()
        val known = mine.map { it.dropboxSourcePath.lowercase() }.toSet()
        val files = folderFiles
            .filter { p ->
                val n = p.substringAfterLast('/')
                // Lock files that Word leaves while a document is open start with "~$", so a name
                // like "~$Pump - 1234-AB.docx" is skipped even when it matches the unit.
                !n.startsWith("~$") && inFolder(p) && unitPart(n) in units
                    && notOwn(p) && before(p, "")
            }
        /**
         * Folder files already known from a record are dropped here, so the same path is not
         * offered twice. The record keeps its date and id.
         */
        val unrecorded = files
            .filter { it.endsWith(".docx", true) && it.lowercase() !in known }
            .map {
                Visit(id = "",
                    unitId = visit.unitId,
                    unit = visit.unit,
                    dropboxSourcePath = it,
                    jobNumber = jobOf(it.substringAfterLast('/')))
            }
        /**
         * Among the pooled candidates the highest job number wins; a candidate without one counts
         * as -1, so it wins only when none has a job. Ties then go to the later date, then to a
         * recorded visit over a folder file (an id of "" is false, which ranks lower), then to the
         * path.
         */
        val pick = (records + unrecorded).maxWithOrNull(
            compareBy({ jobNo(it) }, { it.startedAt.take(10) },
                { it.id.isNotBlank() }, { it.dropboxSourcePath.lowercase() }))
        val pickJob = pick?.let { jobNo(it) } ?: -1
        val doc = files.filter { it.endsWith(".doc", true) }
            .map { it.substringAfterLast('/') }
            .mapNotNull { n -> jobOf(n).toIntOrNull()?.let { it to n } }
            .filter { it.first > pickJob }          // only a .doc newer than the pick is named
            .maxByOrNull { it.first }?.second.orEmpty()
        return Choice(pick, doc)
    }

    /** Paragraphs of the marked document that hold a tracked insertion
     *  or deletion by [author]. */
    fun changeCount(marked: ByteArray, author: String = "UPS PM"): Int {
        val xml = OpcPackage.read(marked).text("word/document.xml")
        // The author is escaped for XML first, as it appears in the attribute, and then for the
        // regex.
        val mine = Regex("<w:(?:ins|del)\\s[^>]*w:author=\"" + Regex.escape(Xml.escape(author)) + "\"")
        // A paragraph with several marks counts once. Matching is non-greedy so that each <w:p>
        // ends at its own </w:p>; "[\s>]" keeps <w:pPr> and similar tags from starting a match.
        return Regex("""<w:p[\s>].*?</w:p>""", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).count { mine.containsMatchIn(it.value) }
    }

    /** "2026-04-27" -> "04/2026"; "" when the date does not start with a year and month. */
    fun month(date: String): String =
        Regex("""^(\d{4})-(\d{2})""").find(date.trim())
            ?.let { "${it.groupValues[2]}/${it.groupValues[1]}" }
            .orEmpty()

    /** The notice sentence for one unit's marks outcome; "" when there
     *  is no marks record or no outcome. */
    fun line(m: PreviousMarks?): String {
        if (m == null || m.outcome.isBlank()) return ""
        val against = m.file.removeSuffix(".docx")
            .let { f -> month(m.date).ifBlank { null }?.let { "$f ($it)" } ?: f }
        val newer = if (m.newerDoc.isNotBlank())
            " The newer ${m.newerDoc} is a .doc and cannot be read." else ""
        return when (m.outcome) {
            PreviousMarks.MARKED -> "Changes marked against $against: " +
                "${if (m.changes == 1) "1 change." else "${m.changes} changes."}$newer"
            PreviousMarks.NONE -> "No previous report for this unit in the customer's folder; sent without marks."
            PreviousMarks.UNREADABLE -> "The previous report ${m.file} is a .doc and cannot be read; sent without marks."
            else -> "Changes could not be marked against $against (" +
                "${m.why.ifBlank { "unknown reason" }}); sent without marks.$newer"
        }
    }

    private fun jobNo(v: Visit) = jobOf(v.dropboxSourcePath.substringAfterLast('/')).toIntOrNull() ?: -1
}
