/*
 * Checks when AI-polished service notes are taken or set aside, using a fake OpenRouter client
 * whose transport records each request body and answers one chat-completion choice holding the
 * given text, paired with any HTTP code. The reply helper gives back all eight sections of a
 * draft, so each case names only the sections the model rewords. The cases cover a direct polish
 * of a PM visit, the notes job path (job, then delivered, then apply) with a technician edit made
 * while the job ran, and a repair visit whose typed sections are tidied or kept. Rejections are
 * checked by their exact reason text.
 */
package com.rentania.upspm.core.ai

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesAi
import com.rentania.upspm.core.visit.NotesDrafts
import com.rentania.upspm.core.visit.NotesOwner
import com.rentania.upspm.core.visit.RepairPart
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NotesPolisherTest {

    /**
     * One string with a 4.0 mOhm reference and jars at 4.0 and 7.0 mOhm, so the figures the notes
     * may quote include 4, 7, their average 5.5 and jar 2's 1.75 times its reference.
     */
    private val pm = Visit(
        id = "v1", unitId = "u-1", startedAt = "2026-03-10T09:00",
        unit = UpsUnit("u-1", make = "Eaton", model = "9355", kva = 30.0),
        parameters = mapOf("out_vll_a" to "480", "load_pct_a" to "35"),
        checklist = listOf(ChecklistEntry("fans", "Fan 2 noisy")),
        stringTests = listOf(StringTest("1", 1, referenceImpedanceMilliOhm = 4.0,
            jars = listOf(JarResult(1, 4.0, 13.5), JarResult(2, 7.0, 13.4)))),
    )

    /** A client whose model answers [content] (an HTTP [code] other than 200 is a failure). */
    private fun model(content: String, code: Int = 200, seen: MutableList<String> = mutableListOf()) =
        OpenRouter("k", transport = { body ->
            seen += body
            code to buildJsonObject {
                // The body is built the same way whatever the code, so a 503 case differs from a
                // good one only in the status paired with it.
                put("choices", buildJsonArray { add(buildJsonObject {
                    put("finish_reason", "stop")
                    put("message", buildJsonObject { put("content", content) })
                }) })
            }.toString()
        })

    /** A reply giving back [d]'s sections, with [changes] worded anew. */
    private fun reply(d: Narrative.Draft, vararg changes: Pair<String, String>): String {
        // Keys are the JSON section names the replies use, each holding the draft's own text.
        val given = mapOf("inspection" to d.inspection, "measurements" to d.measurements, "batteries" to d.batteries,
            "checklist" to d.checklist, "outlook" to d.outlook, "events" to d.events,
            "recommendations" to d.recommendations, "actionRequired" to d.actionRequired)
        // In a map plus pairs, a later pair replaces the value under the same key, so each change
        // rewords one section, and a key the draft lacks (such as instructionsApplied) is added to
        // the reply.
        return buildJsonObject { (given + changes).forEach { (k, v) -> put(k, v) } }.toString()
    }

    @Test
    fun `a clean polish is taken, one that adds a figure or is no JSON is set aside`() {
        // The draft is both what the model is shown and what a rejected reply falls back to.
        val d = Narrative.draft(pm, null)
        // Every figure in the reworded batteries text (4, 7.0, 5.5, 150) follows from the visit's
        // readings, so this reply is expected to pass.
        val clean = NotesPolisher.polish(model(reply(d,
            "inspection" to "The UPS and the area around it were inspected.",
            // 5.5 is the average the facts hold; 7.0 is the draft's 7.
            "batteries" to "String 1 read from 4 to 7.0 mOhm, an average of 5.5 mOhm, against a reference of 4 mOhm. " +
                "String 1 battery 2 is above the replacement level (150% of reference).",
        )), pm, d, null)
        assertTrue(clean.usedModel)
        assertEquals("The UPS and the area around it were inspected.", clean.notes.inspection)
        // The reply left actionRequired as drafted, so the result keeps the draft's value.
        assertEquals(d.actionRequired, clean.actionRequired)

        // 9.9 appears nowhere in the visit, so the whole reply is refused and the reason names the
        // figure with its section label.
        val added = NotesPolisher.polish(model(reply(d, "batteries" to "String 1 battery 2 read 9.9 mOhm.")), pm, d, null)
        assertFalse(added.usedModel)
        assertEquals("figures the visit data does not hold: 9.9 (Batteries)", added.rejectedReason)
        // A refused reply gives back the fallback built from the draft, not a mix of drafted and
        // model sections.
        assertEquals(NotesPolisher.fallback(d), added.notes)

        // A reply that is prose rather than a JSON object is refused before any section is read.
        assertEquals("the reply was not JSON", NotesPolisher.polish(model("Here are your notes."), pm, d, null).rejectedReason)
        // A non-200 status is reported as unreachable; the reason is matched by substring because
        // it may carry more detail.
        assertContains(NotesPolisher.polish(model("", code = 503), pm, d, null).rejectedReason!!, "the AI could not be reached")
    }

    @Test
    fun `a notes job's suggestion applies over the drafted fields and spares the edited ones`() {
        // The instructions ride on the visit; writeDrafted returns a pair, and only its visit half
        // is used here.
        val asked = NotesDrafts.writeDrafted(pm.copy(aiInstructions = "Mention the noisy fan."), emptySet(),
            NotesDrafts.Inputs(null, null, listOf(pm))).first
        val d = NotesAi.draft(asked, null, listOf(asked), AssessmentProfile.DEFAULT)
        val seen = mutableListOf<String>()
        // The extra instructionsApplied key is the model's answer about the instructions, and it
        // ends up as the visit's aiInstructionsResult.
        val content = reply(d, "inspection" to "The UPS and the area around it were inspected.",
            "checklist" to "Fan 2 was noisy.", "instructionsApplied" to "The noisy fan is named in the checklist.")
        val s = NotesAi.job(model(content, seen = seen), asked, null, listOf(asked), AssessmentProfile.DEFAULT,
            NotesPolisher.MODEL, "Example Power Co", "s1", "2026-03-10T12:00")
        // single() also proves the job made exactly one request, and that request carried the
        // technician's instructions.
        assertContains(seen.single(), "Mention the noisy fan.")
        assertEquals("ai", s.source)

        // The technician retyped the checklist while the job ran.
        val now = NotesAi.delivered(asked, s).let { NotesOwner.edited(it, NotesOwner.with(it, "checklist", "Fans checked.")) }
        // All fields are offered, but the checklist was edited after delivery, so apply must take
        // the model's inspection and keep the typed checklist.
        val a = NotesAi.apply(now, listOf(s), NotesOwner.FIELDS.toSet(), NotesDrafts.fields(asked, d, null), d, asked, null,
            NotesAi.chart(asked, null)) { "2026-03-10T12:05" }
        assertTrue(a.applied)
        assertEquals("The UPS and the area around it were inspected.", a.visit.serviceNotes.inspection)
        // notesWritten records the text the AI put in each section it filled.
        assertEquals("The UPS and the area around it were inspected.", a.visit.notesWritten["inspection"])
        assertEquals("Fans checked.", a.visit.serviceNotes.checklist)
        // Applying the suggestion consumes it, so none stays pending on the visit.
        assertTrue(a.visit.suggestions.isEmpty())
        assertEquals("The noisy fan is named in the checklist.", a.visit.aiInstructionsResult)
        // The summary lines report the AI write and echo the model's note on the instructions.
        assertEquals(listOf("Service notes written by AI from this visit's data.",
            "Your notes for the AI were sent with the request. AI: The noisy fan is named in the checklist."), a.lines)
    }

    @Test
    fun `a repair's typed sections are tidied, a section gaining a code is kept as typed`() {
        // Typed repair sections with misspellings and a stock departure sentence; parts carry
        // through untouched.
        val repair = pm.copy(jobSummary = "Equipment Repair", serviceNotes = ServiceNotes(
            problem = "ups on bypas, fan alarm", work = "replcd fan 2, alarm clrd",
            departure = "The UPS was left online in normal operation.", parts = listOf(RepairPart("Fan", 1, "F-123"))))
        // Problem is a pure tidy-up, but work adds fan 3, so the figure 3 is new and that section
        // is kept as typed.
        val content = """{"problem": "The UPS was on bypass with a fan alarm.",
            "work": "Replaced fan 2 and fan 3. The alarm was cleared."}"""
        val seen = mutableListOf<String>()
        val d = Narrative.draft(repair, null)
        val r = RepairPolisher.polish(model(content, seen = seen), repair, d)
        assertFalse(seen.single().contains("left online"))  // a stock departure answer is not sent
        assertTrue(r.usedModel)
        // usedModel stays true because one section was taken; the reason lists only the section
        // that was refused and the figure it gained.
        assertEquals("Work performed: added 3", r.rejectedReason)
        assertEquals(ServiceNotes(problem = "The UPS was on bypass with a fan alarm.", work = "replcd fan 2, alarm clrd",
            departure = "The UPS was left online in normal operation.", parts = repair.serviceNotes.parts), r.notes)
        // A failed request leaves the typed notes, with the reason, as for a PM.
        val failed = NotesPolisher.polish(model("", code = 503), repair, d, null)
        assertFalse(failed.usedModel)
        assertContains(failed.rejectedReason!!, "the AI could not be reached")
        // On a failed request a repair keeps its typed sections unchanged.
        assertEquals(repair.serviceNotes, failed.notes)

        // Through the notes job, as the app sends a repair.
        val s = NotesAi.job(model(content), repair, null, listOf(repair), AssessmentProfile.DEFAULT,
            NotesPolisher.MODEL, "Example Power Co", "s1", "2026-03-10T12:00")
        // With no drafted fields offered, apply still takes the repair tidy-up, and tidyBefore
        // keeps each replaced section's earlier text.
        val a = NotesAi.apply(NotesAi.delivered(repair, s), listOf(s), emptySet(), emptyMap(), d, repair, null,
            NotesAi.chart(repair, null)) { "" }
        assertEquals("The UPS was on bypass with a fan alarm.", a.visit.serviceNotes.problem)
        assertEquals("replcd fan 2, alarm clrd", a.visit.serviceNotes.work)
        assertEquals(mapOf("problem" to "ups on bypas, fan alarm"), a.tidyBefore)
        // A single line reports both the tidied section and the one kept as typed.
        assertEquals(listOf("Spelling and grammar tidied in Problem reported. Kept as typed: Work performed: added 3."), a.lines)
    }
}
