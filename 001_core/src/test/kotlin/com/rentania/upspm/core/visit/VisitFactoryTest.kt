/*
 * Checks how a new visit is seeded from a unit's history. startFor picks the previous visit, a
 * newer work order as header and the history newest first; newVisit copies what carries and clears
 * what belongs to a single visit. Further checks tell carried content from the new visit's own
 * work and choose a string's reference impedance. All visits share one unit and site and start at
 * 09:00 on their day.
 */
package com.rentania.upspm.core.visit

import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class VisitFactoryTest {

    private val unit = UpsUnit("u-1", nickname = "UPS-1", serialNumber = "EA12345")
    private val site = Site(customerName = "Acme")
    private val now = LocalDateTime.parse("2025-08-01T10:00:00")

    private fun visit(id: String, day: String, job: String = "", vararg params: Pair<String, String>) =
        Visit(id = id, unitId = unit.id, unit = unit, site = site, startedAt = day + "T09:00:00",
            jobNumber = job, parameters = mapOf(*params))

    @Test
    fun `a new visit carries readings, comments, strings and open findings from the last one`() {
        val string = StringTest("A", 1, referenceImpedanceMilliOhm = 3.0, jars = listOf(JarResult(1, 3.2, 13.5)))
        // Previous visit with a blank parameter, a flagged checklist entry, one string, one open
        // finding and one resolved.
        val prev = visit("v-prev", "2025-07-15", "24077", "input_volts" to "486V", "blank" to "").copy(
            manager = "Dana", engineers = listOf("Ann"), headerFlags = mapOf("one_line" to "Y"),
            actionRequired = "Swap fan",
            checklist = listOf(ChecklistEntry("fans", "Replaced", flagged = true)),
            stringTests = listOf(string),
            findings = listOf(Finding("Fan noisy", id = "f1"), Finding("Old", id = "f2", status = "resolved")),
        )
        val v = VisitFactory.newVisit(unit, site, prev, header = null, now = now)

        // The blank parameter is dropped and the kept one is marked carried.
        assertEquals(mapOf("input_volts" to "486V"), v.parameters)
        assertEquals(mapOf("input_volts" to VisitFactory.CARRIED), v.parameterSources)
        assertEquals("Dana", v.manager)
        // Engineers and job number start empty, while manager and header flags carry.
        assertEquals(emptyList(), v.engineers)
        assertEquals("", v.jobNumber)
        assertEquals(mapOf("one_line" to "Y"), v.headerFlags)
        assertEquals("Swap fan", v.previousActionRequired)
        val fans = v.checklist.single { it.itemId == "fans" }
        // The flagged entry keeps its answer and also offers it as the carried comment.
        assertEquals(ChecklistEntry("fans", "Replaced", flagged = true, carriedComment = "Replaced"), fans)
        // The checklist holds every item, not only the carried one.
        assertEquals(Checklist.items.size, v.checklist.size)
        assertTrue(v.stringTests.single().carriedUnchanged)
        assertEquals("v-prev", v.stringTests.single().carriedFromVisitId)
        // Resolved findings stay behind; open ones remember the visit they came from.
        assertEquals(listOf("f1"), v.findings.map { it.id })
        assertEquals("v-prev", v.findings.single().originVisitId)
        assertEquals("v-prev" to "2025-07-15T09:00:00", v.carriedOverFromVisitId to v.carriedOverFromDate)
        assertEquals("2025-08-01T10:00", v.startedAt.take(16))
        // The id is v-, the clock as yyyyMMdd-HHmmss, then a suffix.
        assertTrue(v.id.startsWith("v-20250801-100000-"))

        // Only carried values: nothing done on it yet; one typed value makes it the visit's own work.
        assertFalse(VisitFactory.hasOwnWork(v))
        val carried = VisitFactory.stillCarriedOver(v, prev)
        // One carried parameter, one carried checklist comment and the carried string still count
        // as carried over.
        assertEquals(1 to 1, carried.parameters to carried.checklistComments)
        assertTrue(carried.strings)
        assertTrue(VisitFactory.hasOwnWork(v.copy(parameterSources = mapOf("input_volts" to "typed"))))
    }

    @Test
    fun `the start skips work orders and today's unfinished visit, and files under the newer work order`() {
        val old = visit("v-old", "2025-01-15", "24001", "input_volts" to "480V").copy(
            stringTests = listOf(StringTest("A", 1, referenceImpedanceMilliOhm = 3.0, jars = listOf(JarResult(1, 3.0, 13.5)))))
        val last = visit("v-last", "2025-07-15", "24077", "input_volts" to "486V")
        val today = visit("v-today", "2025-08-01", "", "input_volts" to "490V")
        val order = visit("wo-1", "2025-07-20", "26100").copy(contractNumber = "K-9", manager = "Wendy",
            dropboxSourcePath = "/Customers/Work Orders/Office - 26100-K9.docx")
        val staleOrder = order.copy(id = "wo-0", startedAt = "2025-07-01T09:00:00", jobNumber = "25000")
        val all = listOf(old, last, today, order, staleOrder)

        // Today's unfinished visit and work orders are skipped for previous; the order newer than
        // it becomes the header; history runs newest first, today included, orders left out.
        val start = VisitFactory.startFor(unit.id, all, now = now)
        assertSame(last, start.previous)
        assertSame(order, start.header)
        assertEquals(listOf("v-today", "v-last", "v-old"), start.history.map { it.id })
        assertTrue(VisitFactory.isWorkOrder(order))
        // A work order older than the previous visit is no header.
        assertNull(VisitFactory.startFor(unit.id, listOf(old, last, staleOrder), now = now).header)

        val v = VisitFactory.newVisit(unit, site, start.previous, start.header, now, carriedHistory = start.history)
        // Job number, contract and manager come from the work-order header.
        assertEquals(listOf("26100", "K-9", "Wendy"), listOf(v.jobNumber, v.contractNumber, v.manager))
        assertEquals(order.dropboxSourcePath to order.startedAt, v.workOrderPath to v.workOrderAt)
        // The last visit read no strings: the newest visit that did lends them, marked as carried from it.
        assertEquals("v-old", v.stringTests.single().carriedFromVisitId)

        // A finished visit today counts; a unit with no visits starts blank.
        assertEquals("v-today", VisitFactory.startFor(unit.id, listOf(last, today.copy(completed = true)), now = now).previous?.id)
        assertNull(VisitFactory.startFor("u-none", all, now = now).previous)
    }

    @Test
    fun `the reference comes from the previous visit's string, else the unit's position, else its first`() {
        val u = unit.copy(battery = BatterySystem(referenceImpedanceMilliOhm = listOf(2.5, 0.0)))
        val prev = visit("v-p", "2025-07-15").copy(stringTests = listOf(
            StringTest("A", 1, referenceImpedanceMilliOhm = 3.1, jars = emptyList()),
            StringTest("B", 2, referenceImpedanceMilliOhm = 0.0, jars = emptyList())))
        // A's own 3.1 wins; B's is 0.0, as is the unit's position 1, so the first, 2.5, is used;
        // with nothing set the result is 0.0.
        assertEquals(3.1, VisitFactory.referenceFor(u, prev, "A", 0))
        assertEquals(2.5, VisitFactory.referenceFor(u, prev, "B", 1))
        assertEquals(0.0, VisitFactory.referenceFor(unit, null, "A", 0))
    }
}
