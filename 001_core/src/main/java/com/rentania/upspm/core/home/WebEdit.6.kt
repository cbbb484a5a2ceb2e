package com.rentania.upspm.core.home

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.RemovedString
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.Serializable
import java.time.LocalDate
import java.util.Locale

object WebEdit {

    @Serializable
    data class CheckItem(val id: String, val text: String, val column: Int, val quickPicks: List<String>)

    fun view(
        v: Visit, previous: Visit?, carriedFrom: Visit?, unitVisits: List<Visit>,
        profile: AssessmentProfile, today: LocalDate, canEdit: Boolean, readOnly: String,
    ): EditView = EditView(
        canEdit = canEdit,
        readOnly = readOnly,
        readings = readings(v, previous),
        checklist = checklist(v, earlier(v, carriedFrom, unitVisits)),
        strings = strings(v, previous),
        pdus = pdus(v),
        // The current visit replaces any stored copy of itself in the unit history.
        outlook = outlook(v, unitVisits.filter { it.id != v.id } + v, profile, today),
        overview = overview(v, previous, profile),
        notes = notes(v),
    )

    private fun removedLabel(s: RemovedString): CharSequence = s.test.label

    private fun removedLine(g: RemovedString): CharSequence =
        g.test.label + ": " + g.test.jars.size + " batteries" +
            (if (g.test.testerBank > 0) ", bank " + g.test.testerBank else "")

    // A cell only exists when the row defines an id for it.
    private fun pduCell(section: PduSection, id: String?, label: String, text: Boolean = false): PduCell? =
        id?.let {
            // A missing reading shows as blank text, and a cell counts as carried only when its
            // source is exactly "carried".
            PduCell(it, label, section.readings[it] ?: "", section.sources[it] == "carried", text)
        }

    private fun filledCount(rows: List<PduRow>): Int =
        rows.sumOf { r -> r.cells.count { it != null && it.value.isNotBlank() } }

    // Returns the reference value text and its unit/caption.
    private fun outlookLine(values: List<Double>): Pair<String, String> {
        // Zero, negative and repeated readings are dropped, so [0.0, 3.2, 2.1, 3.2] gives "2.10 to
        // 3.20" with caption "mΩ, by string". Locale.US always keeps a dot as the decimal mark.
        val d = values.filter { it > 0.0 }.distinct().sorted()
        return when {
            d.isEmpty() -> "None" to "no reference on file"
            d.size == 1 -> String.format(Locale.US, "%.2f m\u03a9", d[0]) to ""
            else -> String.format(Locale.US, "%.2f to %.2f", d.first(), d.last()) to "m\u03a9, by string"
        }
    }
}
