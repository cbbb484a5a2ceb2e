/*
 * Exercises the pure editing functions behind the visit screens: each takes a Visit and returns a
 * changed copy or throws IllegalArgumentException, so every case starts from the fixture visit
 * below and asserts on the returned value. Ops run in list order against one shared context
 * holding the previous completed visit, the history, a fixed clock and the technician name, which
 * edits stamp into sources and replacements. Other cases cover opening or seeding a visit, merging
 * photo-read suggestions into parameters or PDU blocks, job type and jar replacement, install-date
 * and engineer checks, the mark-all card, the unit register and parameter re-import.
 */
package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.legacy.ParamsReimport
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** The tablet's visit editing calls, on visits made here. */
class VisitEditingTest {
    /**
     * Fixed clock; typed parameter sources carry it to the minute.
     */
    private val now = LocalDateTime.of(2026, 10, 5, 9, 30)
    /**
     * One string of three jars with an install date; the install-date warning later quotes that
     * date as the last report's.
     */
    private val unit = UpsUnit(id = "u1", make = "Eaton", model = "9355", serialNumber = "SN1",
        battery = BatterySystem(installedOn = "2022-01-01", strings = 1, jarsPerString = 3))

    /**
     * Fixture: string A with three jars, three labor entries of which the last has 0 hours, one
     * display photo pa, and no parameters.
     */
    private fun visit(id: String = "v1", started: String = "2026-10-05T08:00:00") = Visit(id = id, unitId = "u1",
        startedAt = started, unit = unit,
        stringTests = listOf(StringTest("A", 1, started, 3.0,
            listOf(JarResult(1, 3.1, 13.5), JarResult(2, 3.2, 13.4), JarResult(3, 3.3, 13.6)))),
        laborHours = listOf(LaborHours("Bob Smith", 2.0), LaborHours("Al Jones", 1.5), LaborHours("Idle Guy", 0.0)),
        photos = listOf(Photo("pa", PhotoKind.DISPLAY, "photos/pa.jpg", takenAt = "2026-10-05T09:00:00")))

    /**
     * Previous visit, completed a year earlier, whose two line-to-line voltages act as last
     * visit's values in the readings cases.
     */
    private val prev = visit("v0", "2025-10-01T08:00:00").copy(completed = true,
        parameters = mapOf("in_vll_a" to "480", "in_vll_b" to "479"))
    /**
     * Context: previous visit, no work-order header, history, clock, and the technician that
     * replaceJar records as the replacer.
     */
    private val ctx = VisitEdits.Context(prev, null, listOf(prev), now = now, technician = "Bob Smith")
    /**
     * Every Op field not passed keeps a neutral default: empty strings, jar 0, index -1, on false.
     */
    private fun op(op: String, label: String = "", id: String = "", path: String = "", value: String = "",
                   jar: Int = 0, index: Int = -1, to: String = "", second: String = "", on: Boolean = false) =
        VisitEdits.Op(op, path = path, value = value, id = id, label = label, jar = jar, index = index, to = to,
            second = second, on = on)
    private fun edit(v: Visit, vararg ops: VisitEdits.Op) = VisitEdits.apply(v, ops.toList(), ctx)

    @Test
    fun `edit ops on fields, jars, strings, photos, notes and PDUs`() {
        val v = visit()
        // One batch, applied in order: a comma decimal, an engineer at position 1, a jar
        // overwrite, an added jar, a typed parameter, hours, a caption, a new finding then its
        // title, and completion.
        val a = edit(v, op("field", path = "unit.kva", value = "12,5"), op("field", path = "engineers.1", value = "Al"),
            VisitEdits.Op("jar", label = "A", jar = 2, impedance = 4.0, voltage = 12.9), op("addJar", "A"),
            op("param", id = "in_vll_a", value = "481"), op("hours", "Al Jones", value = "120"),
            op("photoCaption", id = "pa", value = "Front"), op("addFinding"),
            op("finding", index = 0, path = "title", value = "Fan noisy"), op("completed", on = true))
        assertEquals(12.5, a.unit.kva)
        // Setting position 1 of an empty list pads position 0 with a blank.
        assertEquals(listOf("", "Al"), a.engineers)
        // Jar 2 takes the new pair and addJar appends a jar with zero readings.
        assertEquals(listOf(3.1 to 13.5, 4.0 to 12.9, 3.3 to 13.6, 0.0 to 0.0),
            a.stringTests[0].jars.map { it.impedanceMilliOhm to it.voltage })
        assertEquals("typed@2026-10-05T09:30", a.parameterSources["in_vll_a"])
        // 120 hours is stored as 99.
        assertEquals(99.0, a.laborHours[1].hours)
        assertTrue(a.photos[0].caption == "Front" && a.photos[0].editedAt.isNotBlank())
        assertEquals("Fan noisy", a.findings.single().title)
        assertTrue(a.completed)

        // Strings: combine and split back, remove and restore, rename, reorder, replace a jar.
        val combined = edit(v, VisitEdits.Op("addString", label = "B", count = 2, reference = 2.5),
            op("combineStrings", "A", second = "B", to = "AB"))
        // Combining the 3 jars of A with the 2 of the new B gives one string of 5; both originals
        // go to removedStrings under one group.
        assertEquals(listOf("AB" to 5), combined.stringTests.map { it.label to it.jars.size })
        assertEquals(listOf("A" to 3, "B" to 2), edit(combined,
            VisitEdits.Op("splitBack", group = combined.removedStrings.first().group)).stringTests.map { it.label to it.jars.size })
        // A combine takes a group id the visit does not use yet.
        val t0 = System.currentTimeMillis()
        val used = (0L..5000L).map { RemovedString(StringTest("Z", 1, referenceImpedanceMilliOhm = 3.0, jars = emptyList()),
            group = "c" + (t0 + it).toString(36)) }
        val again = edit(v.copy(removedStrings = used), VisitEdits.Op("addString", label = "B", count = 2, reference = 2.5),
            op("combineStrings", "A", second = "B", to = "AB"))
        // The newest group must hold exactly the two strings just combined, both pointing at AB; a
        // clash would pull old entries into it.
        assertEquals(listOf("AB", "AB"), again.removedStrings.filter { it.group == again.removedStrings.last().group }.map { it.combinedInto })
        assertEquals(listOf("A"), edit(v, op("removeString", "A"), op("restoreString", index = 0)).stringTests.map { it.label })
        assertEquals(listOf("C"), edit(v, op("renameString", "A", to = "C")).stringTests.map { it.label })
        // The value lists old jar numbers in their new order: jar 3 first, then 1 and 2.
        assertEquals(listOf(3.3, 3.1, 3.2), edit(v, op("reorderJars", "A", value = "3,1,2")).stringTests[0].jars.map { it.impedanceMilliOhm })
        // Replacing jar 1 zeroes its readings and records the context's technician as who did it.
        val replaced = edit(v, op("replaceJar", "A", jar = 1, value = "HX500", to = "weak")).stringTests[0]
        assertEquals(0.0, replaced.jars[0].impedanceMilliOhm)
        assertEquals("Bob Smith", replaced.replacementOf(1)!!.by)

        // Notes, checklist and photos.
        val n = edit(v, op("note", path = "recommendations", value = "Replace fans"), op("note", path = "problem", value = "Alarm"),
            op("markAllNormal", on = true), op("removePhoto", id = "pa"))
        assertEquals("Replace fans", n.customerRecommendations)
        assertEquals("Alarm", n.serviceNotes.problem)
        assertTrue(n.checklistAllNormal && n.checklist.all { it.comment.isNotBlank() })
        assertEquals(listOf("pa"), n.deletedPhotoIds)

        // PDU: switch the kind, add a block, type into it and put the photo on it.
        val p = edit(v, op("unitKind", value = "pdu"), op("addPdu"))
        val id = p.pdus.last().id
        val pd = edit(p, op("pduReading", id = id, path = "out_kw", value = "12", on = true),
            op("pduAttention", id = id, on = true), op("photoPdu", id = "pa", value = id))
        // A bare 12 typed into out_kw is stored with its kW unit.
        assertEquals(mapOf("out_kw" to "12 kW"), pd.pdus.last().readings)
        // The attention flag is stored as Y.
        assertEquals("Y", pd.pdus.last().flags[Pdu.FLAG_ATTENTION])
        assertEquals(id, pd.photos.single().pduId)

        // Refusals.
        assertFailsWith<IllegalArgumentException> { edit(v, op("field", path = "nope")) }
        assertFailsWith<IllegalArgumentException> { edit(v, op("field", path = "unit.kva", value = "abc")) }
        assertFailsWith<IllegalArgumentException> { edit(v, op("batteryTest", path = "result", value = "meh")) }
        assertFailsWith<IllegalArgumentException> { edit(v, op("removeJar", "A", jar = 9)) }
        assertFailsWith<IllegalArgumentException> {
            edit(v.copy(suggestions = listOf(Suggestion("s1", kind = "notes"))), op("acceptSuggestion", id = "s1"))
        }
    }

    @Test
    fun `start opens the running visit or seeds a new one`() {
        val running = visit()
        // An unfinished visit for the same unit is reopened; the loader throws, so this path must
        // not call it.
        val again = VisitStart.start(unit, Site(), null, listOf(prev, running), { error("not loaded") }, now)
        assertTrue(again.existing)
        assertEquals("v1", again.visit.id)
        // The note shows the start as month/day/two-digit year and a 12-hour time.
        assertEquals("Opening the visit already under way for this unit (started 10/05/26 8:00 AM).", again.note)
        // With only a completed visit the loader is called and a new visit is seeded, starting at
        // the clock, with the given site.
        val fresh = VisitStart.start(unit, Site(customerName = "Acme"), null, listOf(prev), { listOf(prev) }, now)
        assertEquals(false, fresh.existing)
        assertEquals(listOf("u1", "2026-10-05T09:30", "Acme"), listOf(fresh.visit.unitId, fresh.visit.startedAt, fresh.visit.site.customerName))
        assertTrue(fresh.visit.id != prev.id)
    }

    @Test
    fun `photo readings fill, accept, generate and review`() {
        val s = Suggestion("s1", source = "pa", values = mapOf("in_vll_a" to "481", "in_vll_b" to "478", "in_vll_c" to "477"))
        // a: still last visit's value (refilled); b: typed today (kept); c: blank (filled).
        val v = visit().copy(parameters = mapOf("in_vll_a" to "480", "in_vll_b" to "470"), suggestions = listOf(s))
        // Only blank values and values equal to the previous visit's are overwritten, so n is 2
        // and the unused 478 stays on the suggestion.
        val (filled, n) = ReadingsApply.fill(v, prev, "T")
        assertEquals(2, n)
        assertEquals(mapOf("in_vll_a" to "481", "in_vll_b" to "470", "in_vll_c" to "477"), filled.parameters)
        assertEquals(mapOf("in_vll_b" to "478"), filled.suggestions.single().values)
        // Each filled value records photo:, the source photo id, @ and the stamp passed in.
        assertEquals("photo:pa@T", filled.parameterSources["in_vll_c"])

        // GenerateReads runs the same fill and reports 2 filled and 1 kept.
        val g = GenerateReads.apply(v, prev, { "T" })
        assertEquals(listOf(2, 1), listOf(g.filled, g.kept))
        assertEquals(filled.parameters, g.visit.parameters)

        // Accepting the suggestion outright overrides the typed 470 too and removes the
        // suggestion.
        val accepted = ReadingsApply.accept(v, "s1", AssessmentProfile.DEFAULT, prev, "T")
        assertEquals("478", accepted.parameters["in_vll_b"])
        assertTrue(accepted.suggestions.isEmpty())

        // b is marked carried, but 470 differs from last visit's 479, so it still reads as
        // CHANGED.
        val rows = ReadingReview.rows(filled.copy(parameterSources = filled.parameterSources + ("in_vll_b" to "carried")), prev)
            .associateBy { it.id }
        // a went from 480 to 481 and traces back to photo pa.
        assertEquals(ReadingReview.State.CHANGED, rows.getValue("in_vll_a").state)
        assertEquals(ReadingReview.Source.PHOTO, rows.getValue("in_vll_a").source)
        assertEquals("pa", rows.getValue("in_vll_a").photoId)
        assertEquals(ReadingReview.State.CHANGED, rows.getValue("in_vll_b").state)
        // c has no previous value, so its fill reads as DONE; in_vln_a, absent from the visit, is
        // still listed, as MISSING.
        assertEquals(ReadingReview.State.DONE, rows.getValue("in_vll_c").state)
        assertEquals(ReadingReview.State.MISSING, rows.getValue("in_vln_a").state)
        // A carried value equal to the previous visit's needs review.
        val same = ReadingReview.rows(prev.copy(id = "v2", parameterSources = mapOf("in_vll_a" to "carried")), prev)
        assertEquals(ReadingReview.State.NEEDS_REVIEW, same.first { it.id == "in_vll_a" }.state)
    }

    @Test
    fun `PDU photo readings go into the photo's block`() {
        // Switching to PDU sets the unit kind and seeds one block.
        val seeded = PduVisit.setKind(visit(), UnitKind.PDU)
        assertEquals(listOf("pdu", "1"), listOf(seeded.unit.kind, seeded.pdus.size.toString()))
        // weird is no known reading key; its label is what the notes use.
        val s = Suggestion("s2", source = "i1", values = mapOf("out_vll_a" to "208", "out_kw" to "10", "weird" to "5"),
            labels = mapOf("weird" to "Weird"))
        val two = seeded.copy(pdus = listOf(PduSection(id = "P1"), PduSection(id = "P2")), suggestions = listOf(s),
            photos = listOf(Photo("i1", PhotoKind.DISPLAY, "photos/i1.jpg", takenAt = "2026-10-05T09:00:00"),
                Photo("i2", PhotoKind.INFRARED, "photos/i2.jpg", takenAt = "2026-10-05T09:05:00")))
        // With two blocks and no tag the readings wait.
        assertSame(two, PduReads.applyPhoto(two, "i1"))
        assertNull(ReadingsApply.acceptPdu(two, "s2"))
        // Assigning the photo tags the infrared shot of the same batch too, and fills the block.
        val assigned = PduVisit.assign(two, "i1", "P2")
        assertEquals(listOf("P2", "P2"), assigned.photos.map { it.pduId })
        assertEquals(mapOf("out_vll_a" to "208", "out_kw" to "10"), assigned.pdus[1].readings)
        assertEquals("Display also showed: Weird 5.", assigned.pdus[1].notes)
        assertTrue(assigned.suggestions.isEmpty())
        // One block: applyAll fills it; a differing value is a conflict kept on the suggestion.
        val one = two.copy(pdus = listOf(PduSection(id = "P1", readings = mapOf("out_kw" to "9"))))
        val all = PduReads.applyAll(one)
        // applyAll keeps the typed 9 and stores the differing 10 as a conflict; acceptPdu then
        // forces the 10.
        assertEquals("9", all.pdus[0].readings["out_kw"])
        assertEquals(mapOf("out_kw" to "10"), all.suggestions.single().conflicts)
        assertEquals("10", ReadingsApply.acceptPdu(one, "s2")!!.pdus[0].readings["out_kw"])
        // Only out_vll_a is new to the block, so one value is filled.
        assertEquals(1, GenerateReads.apply(one, null, { "T" }).filled)
        // kW read on all three phases is not the total.
        assertNull(PduReads.map(mapOf("out_kw_a" to "3", "out_kw_b" to "4", "out_kw_c" to "5")).readings["out_kw"])
        // An unmonitored PDU gets the nameplate list.
        assertEquals(PduTable.INVENTORY, PduTable.of(PduSection(name = "Unmonitored PDU 2")))
    }

    @Test
    fun `job type, jar replacement, install date, engineers and mark-all card`() {
        val v = visit()
        // Changing the job to battery replacement sets the summary and leaves the visit's own
        // string readings.
        val bat = JobTypeEdit.set(v, JobType.BATTERY_REPLACEMENT, prev, v.unit, null, LocalDate.of(2026, 10, 5))
        assertEquals("Battery Replacement", bat.jobSummary)
        assertEquals(1, bat.stringTests.size) // today's own readings stay
        // Model and reason are trimmed; the replacement records jar 2, the time, who and the visit
        // id, and the jar's voltage is zeroed.
        val rep = JobTypeEdit.replaceJar(v, "A", 2, " HX ", " bad ", false, "Bob", "2026-10-05T10:00:00").stringTests[0]
        assertEquals(JarReplacement(2, "2026-10-05T10:00:00", "HX", "bad", "Bob", "v1"), rep.replacements.single())
        assertEquals(0.0, rep.jars[1].voltage)
        // With the flag set the jar keeps its impedance 3.2.
        assertEquals(3.2, JobTypeEdit.replaceJar(v, "A", 2, "", "", true, "", "t").stringTests[0].jars[1].impedanceMilliOhm)

        // Unconfirmed, the warning quotes the unit's install date as the last report's; confirming
        // clears it, a blank typed date gives the short warning, a typed date clears it.
        assertEquals("Battery installed date is not filled in. 2022-01-01 is the last report's; tap Confirm if it still holds, or type today's (Visit tab)",
            BatteryInstallDate.warning(v))
        assertNull(BatteryInstallDate.warning(BatteryInstallDate.confirm(v)))
        assertEquals("Battery installed date is not filled in. (Visit tab)", BatteryInstallDate.warning(BatteryInstallDate.typed(v, " ")))
        assertNull(BatteryInstallDate.warning(BatteryInstallDate.typed(v, "2026-10-05")))

        // Only workers with more than zero hours are listed; the name passed in leads.
        assertEquals(listOf("Al Jones", "Bob Smith"), Engineers.fromHours(v, "Al Jones"))
        // An engineer already named, matched ignoring case, keeps its place and takes the spelling
        // from the hours.
        assertEquals(listOf("Bob Smith", "Al Jones"), Engineers.fromHours(v.copy(engineers = listOf("bob smith"))))
        // Mismatch lists workers with hours but not named as engineers, then engineers named
        // without hours.
        assertEquals(Engineers.Mismatch(listOf("Al Jones"), listOf("Zed")), Engineers.mismatch(v.copy(engineers = listOf("Bob Smith", "Zed"))))

        val off = MarkAllCard.state(v, Checklist.Earlier())
        val items = Checklist.itemsFor(v.unit).size
        // Off: every checklist item for the unit is pending and none typed.
        assertEquals(listOf(false, items, 0), listOf(off.on, off.pending, off.typed))
        assertEquals("$items blank items get their normal answer: Good, Yes, No, None. Anything typed today or flagged stays.", off.words.note)
        val on = MarkAllCard.state(v.copy(checklist = Checklist.markAllNormal(emptyList(), v.unit, Checklist.Earlier()).entries,
            checklistAllNormal = true), Checklist.Earlier())
        // After markAllNormal with the flag on, nothing is pending.
        assertEquals(listOf(true, 0), listOf(on.on, on.pending))
    }

    @Test
    fun `unit register and parameter re-import`() {
        val v = visit()
        val snap = UnitSnapshot(v.unit, v.site, "2026-01-01T00:00:00")
        // With no snapshot yet the visit's unit and site become one, dated at the visit start.
        assertEquals(UnitSnapshot(v.unit, v.site, v.startedAt), UnitRecords.next(null, v) { false })
        assertEquals("N", UnitRecords.next(snap, v.copy(unit = v.unit.copy(nickname = "N"))) { false }!!.unit.nickname)
        // A snapshot dated after the visit is not replaced, so next gives null.
        assertNull(UnitRecords.next(snap.copy(asOf = "2027-01-01T00:00:00"), v) { false })
        // An older document only fills blanks.
        val old = UnitRecords.next(snap, v.copy(id = "imp-1", startedAt = "2025-01-01", unit = v.unit.copy(kva = 9.0, make = "Other"))) { false }!!
        assertEquals(listOf<Any?>(9.0, "Eaton", "2026-01-01T00:00:00"), listOf(old.unit.kva, old.unit.make, old.asOf))
        // A newer document owns the facts but keeps the tablet's battery make, unless tablet work exists for its job.
        val doc = v.copy(id = "imp-2", startedAt = "2026-05-01", jobNumber = "77",
            unit = v.unit.copy(make = "Liebert", battery = BatterySystem(make = "CSB")))
        // The lambda answers whether tablet work exists for the document's job; answered true, the
        // make stays.
        assertEquals("Liebert", UnitRecords.next(snap, doc) { false }!!.unit.make)
        assertEquals("Eaton", UnitRecords.next(snap, doc) { true }!!.unit.make)

        val before = v.copy(parameters = mapOf("A" to "480", "B" to "OK", "C" to "12 V", "D" to "Rectifier",
            "F" to "Unit was running on bypass during test"),
            parameterSources = mapOf("A" to "typed@x", "B" to "typed@y"))
        val fresh = v.copy(parameters = mapOf("A" to "480", "E" to "12 V"), jobNumber = "9",
            unit = v.unit.copy(parameterLayout = "x", serialNumber = "SN2"))
        // narrow takes the new document's parameters and layout and keeps sources only for keys it
        // still holds.
        val narrowed = ParamsReimport.narrow(before, fresh)
        assertEquals(fresh.parameters, narrowed.parameters)
        assertEquals(mapOf("A" to "typed@x"), narrowed.parameterSources)
        assertEquals("x", narrowed.unit.parameterLayout)
        // A is not lost since the same value remains; B is READING, C MOVED because 12 V reappears
        // under E, D HEADING and F TEXT.
        assertEquals(mapOf("B" to ("OK" to ParamsReimport.Lost.READING), "C" to ("12 V" to ParamsReimport.Lost.MOVED),
            "D" to ("Rectifier" to ParamsReimport.Lost.HEADING),
            "F" to ("Unit was running on bypass during test" to ParamsReimport.Lost.TEXT)), ParamsReimport.lost(before, fresh))
        assertEquals(listOf("unit", "serial", "job", "photos"), ParamsReimport.identityChanges(before, fresh))
    }
}
