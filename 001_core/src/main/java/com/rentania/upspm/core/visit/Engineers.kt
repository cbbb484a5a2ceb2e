package com.rentania.upspm.core.visit

import com.rentania.upspm.core.report.HoursChecklist

/** Who did the work, derived from the hours logged on a visit. */
object Engineers {

    data class Mismatch(val notNamed: List<String>, val noHours: List<String>) {
        val any get() = notNamed.isNotEmpty() || noHours.isNotEmpty()
    }

    /**
     * Only names with positive hours count, and they are trimmed before matching.
     */
    private fun worked(v: Visit): List<String> = v.laborHours
        .filter { it.hours > 0 && it.name.isNotBlank() }
        .map { it.name.trim() }
        // keep the first spelling of each name, treating matching names as the same person
        .fold(emptyList()) { acc, n -> if (acc.any { HoursChecklist.sameName(it, n) }) acc else acc + n }

    /** How the typed Engineers line disagrees with who logged hours. */
    fun mismatch(v: Visit): Mismatch {
        val hours = worked(v)
        // With no hours logged there is nothing to compare, so no mismatch is reported.
        if (hours.isEmpty()) return Mismatch(emptyList(), emptyList())
        val named = v.engineers.map { it.trim() }.filter { it.isNotBlank() }
        val notNamed = hours.filterNot { h -> named.any { HoursChecklist.sameName(it, h) } }
        val noHours = named.filterNot { n -> hours.any { HoursChecklist.sameName(it, n) } }
        return Mismatch(notNamed, noHours)
    }

    /** Engineers drawn from the hours: the lead (first named engineer, else [me]) first. */
    fun fromHours(v: Visit, me: String = ""): List<String> {
        val hours = worked(v)
        // With no hours logged, the typed engineers are kept unchanged.
        if (hours.isEmpty()) return v.engineers
        // The first named engineer is tried first, then me, and whichever matches someone who
        // logged hours becomes the lead, spelled as in the hours.
        val lead = listOfNotNull(v.engineers.firstOrNull { it.isNotBlank() }, me.takeIf { it.isNotBlank() })
            .firstNotNullOfOrNull { l -> hours.firstOrNull { HoursChecklist.sameName(it, l) } }
        // Whoever matches the lead is dropped from the rest, so the lead is listed once; with no
        // lead the hours order stands as it is.
        return listOfNotNull(lead) + hours.filterNot { lead != null && HoursChecklist.sameName(it, lead) }
    }
}
