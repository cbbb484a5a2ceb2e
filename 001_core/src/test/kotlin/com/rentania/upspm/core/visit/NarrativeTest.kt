/*
 * Checks the drafted report text. Narrative.draft turns a visit and its previous visit into prose
 * sections with action and recommendation lines. actionOmitted catches a missing replace action.
 * NotesDrafts and NotesOwner decide which note fields the app may overwrite. The pm helper builds
 * one PM visit with load readings, a runtime test and a checklist remark, plus a string whose jar
 * readings each test chooses.
 */
package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NarrativeTest {

    /**
     * A reading of 0 also gets 0 volts, and the drafts treat such a jar as having no reading.
     */
    private fun jars(vararg mOhm: Double) = mOhm.mapIndexed { i, m -> JarResult(i + 1, m, if (m > 0) 13.5 else 0.0) }

    /**
     * The reference is 4 mOhm, so with the default profile the warning level is 5 (125%) and the
     * replacement level is 6 (150%). The load phases read 35 and 41 percent.
     */
    private fun pm(id: String = "v2", started: String = "2026-03-10T09:00", vararg mOhm: Double) = Visit(
        id = id, unitId = "u-1", startedAt = started,
        unit = UpsUnit("u-1", make = "Eaton", model = "9355", kva = 30.0),
        parameters = mapOf("out_vll_a" to "480", "load_pct_a" to "35", "load_pct_b" to "41"),
        batteryTest = BatteryTestRecord(method = "runtime", durationMinutes = 12.0, result = "Pass"),
        checklist = listOf(ChecklistEntry("fans", "Fan 2 noisy")),
        stringTests = listOf(StringTest("1", 1, referenceImpedanceMilliOhm = 4.0, jars = jars(*mOhm))),
    )

    @Test
    fun `a PM draft states its figures and puts replace-level batteries in Action Required`() {
        // Worked case: 5.2 is over 5 but under 6, 6.5 and 7 are over 6, and 0 is no reading. The
        // range of 4 to 7 leaves out the 0.
        val d = Narrative.draft(pm(mOhm = doubleArrayOf(4.0, 5.2, 6.5, 7.0, 0.0)), null)
        // The load line uses the highest phase, 41.
        assertContains(d.measurements, "The load is about 41 percent of the unit's rating.")
        assertContains(d.batteries, "reading 4 to 7 mOhm against a reference of 4 mOhm")
        assertContains(d.batteries, "String 1 batteries 3 and 4 are above the replacement level (150% of reference), reading 6.5 and 7 mOhm.")
        assertContains(d.batteries, "A runtime test was performed and ran for 12 min; result: Pass.")
        assertContains(d.checklist, "Fans: fan 2 noisy.")
        assertContains(d.facts, "String 1 levels: warning 5 mOhm (125% of reference), replacement 6 mOhm (150% of reference)")
        // Replace-level jars go to Action Required, while the warning jar and the missing reading
        // go to Recommendations.
        assertEquals("Replace String 1 batteries 3 and 4, which read above the replacement level.", d.actionRequired)
        assertEquals(
            "Retest String 1 battery 2, which reads above the warning level, at the next visit. " +
                "Retest String 1 battery 5, which gave no reading.",
            d.recommendations,
        )
        // The visit with "No Action Required" typed over a replace-level battery is caught.
        assertContains(Narrative.actionOmitted(pm(mOhm = doubleArrayOf(4.0, 7.0)), null, null, AssessmentProfile.DEFAULT)!!, "Replace String 1 battery 2")
        // A typed action stands as typed.
        assertEquals("Quote sent.", Narrative.draft(pm(mOhm = doubleArrayOf(7.0)), null, typedAction = "Quote sent.").actionRequired)
    }

    @Test
    fun `the previous report's battery item is dropped once today's reading is normal, kept otherwise`() {
        val prev = pm("v1", "2025-09-10T09:00", 4.0, 7.0).copy(
            actionRequired = "Replace String 1 battery 2, which reads above the replacement level. Repair the door latch.",
        )
        // Today jar 2 reads 4.1, below 5. So the previous battery item is listed as resolved, and
        // only the door latch item stays.
        val fixed = Narrative.draft(pm(mOhm = doubleArrayOf(4.0, 4.1)), prev)
        assertEquals(listOf("Replace String 1 battery 2, which reads above the replacement level."), fixed.resolvedBatteryItems)
        assertEquals("Repair the door latch.", fixed.actionRequired)
        val still = Narrative.draft(pm(mOhm = doubleArrayOf(4.0, 7.2)), prev)
        // At 7.2 the item is still due, so it follows the carried line.
        assertEquals("Repair the door latch. Replace String 1 battery 2, which reads above the replacement level.", still.actionRequired)
        // A profile with a lower warning level keeps the item for a position it flags today.
        val strict = Narrative.draft(pm(mOhm = doubleArrayOf(4.0, 4.4)), prev, profile = AssessmentProfile(warningFactor = 1.05))
        assertEquals(emptyList(), strict.resolvedBatteryItems)
    }

    @Test
    fun `PDU and repair visits draft their own notes`() {
        // A PDU visit with three output currents, two load percentages and two findings, one of
        // them marked immediate.
        val pdu = Visit(
            id = "p1", unitId = "u-3", unit = UpsUnit("u-3", nickname = "PDU-1", kind = "pdu"),
            pdus = listOf(PduSection(id = "a", name = "PDU A", readings = mapOf(
                "out_i_a" to "10", "out_i_b" to "12", "out_i_c" to "16", "out_ipct_a" to "40", "out_ipct_c" to "55"))),
            findings = listOf(Finding("Replace the cracked panel cover", priority = Priority.IMMEDIATE), Finding("Label the breakers")),
        )
        val p = Narrative.draft(pdu, null)
        // The load is the highest percentage, 55. The uneven figure matches (16 − 10) divided by
        // the mean current of 12.67, about 47 percent.
        assertEquals(
            "The output, input and panel readings of the PDU were recorded. PDU A is loaded to about 55 percent. " +
                "The output phase currents on PDU A are uneven, up to about 47 percent apart; the panel loads can be rebalanced. " +
                "No adjustments were needed.",
            p.measurements,
        )
        assertEquals("", p.batteries)
        // The immediate finding goes to Action Required and the one with default priority to
        // Recommendations. A PDU gets no battery text.
        assertEquals("Replace the cracked panel cover.", p.actionRequired)
        assertEquals("Label the breakers.", p.recommendations)

        // A jobSummary of Equipment Repair makes this a repair visit, even with a replace-level
        // jar.
        val repair = pm(mOhm = doubleArrayOf(4.0, 7.0)).copy(
            jobSummary = "Equipment Repair",
            serviceNotes = ServiceNotes(problem = "Fan alarm", diagnosis = "Fan 2 seized", work = "Replaced fan 2"),
        )
        val r = Narrative.draft(repair, null)
        assertTrue(r.jobType.repair)
        // Repair drafts blank every PM section and take the diagnosis from the service notes.
        assertEquals(listOf("", "", "", "", "", ""), listOf(r.inspection, r.measurements, r.batteries, r.checklist, r.outlook, r.events))
        assertEquals("Fan 2 seized", r.diagnosis)
        // No action counts as omitted on a repair visit.
        assertNull(Narrative.actionOmitted(repair, null, null, AssessmentProfile.DEFAULT))
    }

    @Test
    fun `drafting fills the app's fields and leaves the typed ones`() {
        // Inspection is marked as typed, so drafting must leave it alone.
        val v = pm(mOhm = doubleArrayOf(4.0, 7.0)).copy(
            serviceNotes = ServiceNotes(inspection = "Door latch loose, customer informed."),
            notesTyped = setOf("inspection"),
        )
        val inputs = NotesDrafts.Inputs(null, null, listOf(v))
        // The empty set means no typed field is to be replaced.
        val r = NotesDrafts.drafted(v, emptySet(), inputs)
        assertFalse("inspection" in r.written)
        assertEquals("Door latch loose, customer informed.", r.visit.serviceNotes.inspection)
        assertEquals("Replace String 1 battery 2, which reads above the replacement level.", r.visit.actionRequired)
        // notesWritten keeps the text the app wrote for each field it drafted, here the battery
        // note.
        assertEquals(r.visit.serviceNotes.batteries, r.visit.notesWritten["batteries"])
        assertContains(r.lines, "Left as you wrote them: Inspection (tap \"Generate all\" on the Notes tab to replace them).")
        // Asked to replace it, the typed field is drafted too and becomes the app's.
        val all = NotesDrafts.drafted(v, setOf("inspection"), inputs).visit
        assertContains(all.serviceNotes.inspection, "A visual inspection of the UPS")
        assertFalse("inspection" in all.notesTyped)
        // An edit after drafting makes the field the technician's.
        val edited = NotesOwner.edited(r.visit, NotesOwner.with(r.visit, "batteries", "Checked by hand."))
        assertEquals(setOf("inspection", "batteries"), edited.notesTyped)
    }

    @Test
    fun `a dash-only answer is not listed, and "None found" is a clean thermal scan`() {
        // A dash alone counts as no answer, so the checklist section falls back to the
        // nothing-listed text.
        val dash = Narrative.draft(pm(mOhm = doubleArrayOf(4.0)).copy(checklist = listOf(ChecklistEntry("fans", "-"))), null)
        assertEquals(NarrativeChecks.NOTHING_LISTED, dash.checklist)
        val scan = pm(mOhm = doubleArrayOf(4.0)).copy(checklist = listOf(ChecklistEntry("thermal_scan", "None found")),
            photos = listOf(Photo("ir", PhotoKind.INFRARED, "photos/ir.jpg")))
        // None found, together with an infrared photo, reads as a clean scan.
        assertContains(Narrative.draft(scan, null).inspection, "A thermal scan found no hot spots.")
    }
}
