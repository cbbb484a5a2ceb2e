package com.rentania.upspm.core.visit

import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.collections.emptyList

object JobTypeEdit {

    fun set(v: Visit, t: JobType, previous: Visit?, before: UpsUnit?, carriedFrom: Visit?,
            today: LocalDate = LocalDate.now()): Visit {
        // An unparseable or missing start time falls back to today, so unit changes still get a
        // dated day.
        val day = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrElse { today }
        // Captured before the summary changes, since JobType.of reads the visit and restoreUnit
        // needs the old type.
        val was = JobType.of(v)
        var out = v.copy(jobSummary = t.summary)
        // Old string tests are dropped only when new batteries are fitted and the strings are
        // still the carried-over ones.
        if (t.newBatteries && VisitFactory.stillCarriedOver(out, previous).strings) {
            out = out.copy(stringTests = emptyList())
        }
        if (before != null) out = out.copy(unit = JobType.restoreUnit(out.unit, before, day, was, t))
        // Switching into a type that manages its own notes hands the notes over to NotesOwner,
        // with the carried-from and previous visits as the sources to clear.
        if (typed(v, t) && !typed(v, was)) out = NotesOwner.typedOnly(out, listOfNotNull(carriedFrom, previous))
        // Runs last so the target type's unit preparation applies to the restored unit.
        return out.copy(unit = JobType.prepareUnit(out.unit, t, day))
    }

    /** Record replacing jar [jar] in [label]'s string. Unless [keepReading], also zero that jar's readings
     *  WITHOUT touching the visit's aggregate readings. */
    fun replaceJar(v: Visit, label: String, jar: Int, model: String, reason: String,
                   keepReading: Boolean, by: String, at: String): Visit {
        val rep = JarReplacement(jar, at, model.trim(), reason.trim(), by, v.id)
        // Only the string whose label matches gets the replacement; a label with no match leaves
        // every string unchanged.
        val tests = v.stringTests.map { t ->
            if (t.label != label) t else t.copy(
                replacements = t.replacements + rep,
                jars = if (keepReading) t.jars
                       else t.jars.map { j -> if (j.jar == jar) j.copy(impedanceMilliOhm = 0.0, voltage = 0.0) else j },
            )
        }
        return v.copy(stringTests = tests)
    }

    /** True for types whose notes are managed by NotesOwner: typed-notes-only, repair, and non-PDU emergency. */
    private fun typed(v: Visit, j: JobType) = j.typedNotesOnly || j.repair || (j == JobType.EMERGENCY && !v.isPdu)
}
