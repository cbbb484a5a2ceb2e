package com.rentania.upspm.core.visit

import kotlinx.serialization.json.Json

/**
 * Single shared Json config for Visit (de)serialization across the app.
 * Tolerant of unknown keys so older/newer job files still load.
 */
object VisitJson {
    val format: Json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(visit: Visit): String = format.encodeToString(Visit.serializer(), visit)
    fun decode(text: String): Visit = format.decodeFromString(Visit.serializer(), text)

    /** Office name the work order was filed under — read off the work-order file name
     *  ("Sample Office-1234-5678.docx" → "Sample Office").
     *  Null when the name carries no office prefix. */
    fun officeName(visit: Visit): String? =
        listOf(visit.workOrderPath, visit.dropboxSourcePath)
            .firstNotNullOfOrNull { officeNameOf(it) }

    fun officeNameOf(path: String): String? {
        // Only a trailing ".docx" in any letter case is stripped; other extensions stay and then
        // fail the pattern.
        val base = path.substringAfterLast('/').replace(Regex("(?i)\\.docx$"), "")
        return OFFICE_NAME.find(base)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Lazy match keeps the office to the left of the last " - <4–6 digits>-<code>" tail, so "A -
     * B-1234-X1" yields "A - B". Names with no such tail give null.
     */
    private val OFFICE_NAME = Regex("^(.+?)\\s*-\\s*\\d{4,6}-[A-Za-z0-9]+$")

    /** Contract code for the report name. Empty when none is known or it only repeats
     *  the job number. */
    fun nameContract(visit: Visit): String {
        // Prefer the contract as the work-order file name spells it, but only when the
        // file's job code matches the visit's jobNumber; else the visit's own contract.
        val job = visit.jobNumber.trim()
        for (path in listOf(visit.workOrderPath, visit.dropboxSourcePath)) {
            val base = path.substringAfterLast('/').replace(Regex("(?i)\\.docx$"), "")
            // Paths whose base name lacks the "-<digits>-<code>" tail are skipped, so a blank path
            // falls through to the next.
            val m = DOC_CODE.find(base) ?: continue
            // A file coded for a different job is ignored, so a moved or reused work order can't
            // lend its contract to this visit.
            if (m.groupValues[1] == job) contractOrNull(job, m.groupValues[2])?.let { return it }
        }
        return contractOrNull(job, visit.contractNumber) ?: ""
    }

    private fun contractOrNull(job: String, c: String): String? =
        c.trim().takeIf { it.isNotBlank() && !it.equals(job, ignoreCase = true) }

    private val DOC_CODE = Regex("-\\s*(\\d{4,6})-([A-Za-z0-9]+)$")

    /** "<Office>[ SN<serial>] - <jobNumber>-<contract>", filesystem-safe.
     *  With [withSerial] false the SN (and its leading space) drop. The unsafe chars
     *  are replaced once more at the end. */
    fun reportBaseName(visit: Visit, withSerial: Boolean = false): String {
        // Characters that are illegal in Windows file names; each becomes a space.
        val unsafe = Regex("[\\\\/:*?\"<>|]")
        val site = visit.site.customerName.replace(unsafe, " ").trim()
        val model = visit.unit.nickname.ifBlank { visit.unit.model }.trim()
        // Filed job → its office's name; else "<customer>-<unit>".
        val base = officeName(visit) ?: "$site-$model"
        val contract = nameContract(visit)
        val sn = if (withSerial && visit.unit.serialNumber.isNotBlank()) {
            " SN${visit.unit.serialNumber.trim()}"
        } else ""
        // A blank contract leaves a trailing '-', e.g. "Office - 1234-". The final replace also
        // cleans an office name, model or job number that kept unsafe characters.
        return "$base$sn - ${visit.jobNumber}-$contract".replace(unsafe, " ").trim()
    }
}
