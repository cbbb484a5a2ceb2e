/*
 * Runs FileStore against a fresh temporary folder. Units come from the saved visits, the previous
 * visit and a new visit are worked out from the unit's history, duplicates are spotted and stray
 * units are merged. The visit helper saves each visit as it builds it, so the store's folder is
 * the only state the tests read back. cleanUp deletes that folder after each test.
 */
package com.rentania.upspm.core.visit

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FileStoreTest {

    /**
     * A new temporary folder for each test instance, removed by cleanUp afterwards.
     */
    private val dir: File = Files.createTempDirectory("filestore").toFile()
    private val store = FileStore(dir)

    @AfterTest
    fun cleanUp() { dir.deleteRecursively() }

    /**
     * Units are looked up by id, nickname or serial, so each one has a serial.
     */
    private val acme = UpsUnit("u-acme", nickname = "UPS-1", make = "Eaton", serialNumber = "EA12345")
    private val beta = UpsUnit("u-beta", nickname = "DC-UPS", serialNumber = "AS99887")

    /**
     * Each visit starts at nine on the given day, and the visit returned has already been saved.
     */
    private fun visit(id: String, unit: UpsUnit, customer: String, day: String, vararg params: Pair<String, String>) =
        Visit(id = id, unitId = unit.id, unit = unit, site = Site(customerName = customer),
            startedAt = day + "T09:00:00", parameters = mapOf(*params)).also(store::saveVisit)

    @Test
    fun `units come from the visits and are found by id, nickname or serial`() {
        visit("v-a1", acme, "Acme", "2025-01-15", "input_volts" to "480V")
        visit("v-a2", acme.copy(model = "93PM-100"), "Acme", "2025-07-15", "input_volts" to "486V")
        visit("v-b1", beta, "Beta", "2025-03-01")
        // A folder with unreadable visit.json must not break listing: two units and three visits
        // still come back.
        File(store.visitsDir, "broken").mkdirs()
        File(store.visitsDir, "broken/visit.json").writeText("{not json")

        assertEquals(listOf("u-acme", "u-beta"), store.listUnits().map { it.unit.id })
        // The unit record comes from the newest visit, so the later model wins.
        assertEquals("93PM-100", store.findUnit("u-acme")?.unit?.model)   // the newest visit's record
        // Lookup trims the query and ignores case for both nicknames and serials.
        assertEquals("u-acme", store.findUnit(" ups-1 ")?.unit?.id)
        assertEquals("u-beta", store.findUnit("as99887")?.unit?.id)
        assertNull(store.findUnit("nobody"))
        // Visits are listed newest first.
        assertEquals(listOf("v-a2", "v-a1"), store.visitsFor("u-acme").map { it.id })
        assertEquals(3, store.listVisits().size)

        // A save replaces the record whole.
        store.saveVisit(store.loadVisit("v-b1").copy(jobNumber = "24030"))
        assertEquals("24030", store.loadVisit("v-b1").jobNumber)
        // After the save, the visit's folder holds only visit.json.
        assertEquals(listOf("visit.json"), File(store.visitsDir, "v-b1").list()!!.toList())

        assertEquals("Visit 'v-none' not found (use 'pmtool visits <unit>')",
            assertFailsWith<NoSuchElementException> { store.loadVisit("v-none") }.message)
        // Ids that climb out of the visits folder are refused.
        assertFailsWith<IllegalArgumentException> { store.loadVisit("../v-a1") }
        assertFailsWith<IllegalArgumentException> { store.visitDir("a/../../x") }
    }

    @Test
    fun `the previous visit is the last earlier one with work, never a work order`() {
        val a1 = visit("v-a1", acme, "Acme", "2025-01-15", "input_volts" to "480V")
        visit("v-a2", acme, "Acme", "2025-07-15", "input_volts" to "486V")
        // A visit whose source path lies under the work orders folder counts as a work order; this
        // one carries job 26100.
        visit("wo-a", acme, "Acme", "2025-07-20").copy(
            dropboxSourcePath = "/Customers/Work Orders/Office - 26100-K9.docx", jobNumber = "26100").also(store::saveVisit)

        // The work order is newer but is skipped. Passing a visit id looks only before that visit,
        // and the oldest visit has nothing before it.
        assertEquals("v-a2", store.previousVisit("u-acme", null)?.id)
        assertEquals("v-a1", store.previousVisit("u-acme", "v-a2")?.id)
        assertNull(store.previousVisit("u-acme", "v-a1"))

        val fresh = store.newVisit(acme, Site(customerName = "Acme"))
        // A new visit carries over from the last visit with work and takes its job number from the
        // work order.
        assertEquals("v-a2" to "26100", fresh.carriedOverFromVisitId to fresh.jobNumber)

        // The same unit, day and readings under another id is a duplicate; other readings are not.
        assertEquals("v-a1", store.duplicateOf(a1.copy(id = "imp-x"))?.id)
        // Changing one reading makes the copy distinct.
        assertNull(store.duplicateOf(a1.copy(id = "imp-x", parameters = mapOf("input_volts" to "481V"))))
    }

    @Test
    fun `merging moves every visit onto the target unit under its name`() {
        visit("v-a1", acme, "Acme", "2025-01-15")
        // The stray unit carries the target's serial in one visit. In both visits its nickname
        // differs from the target's by a space instead of a dash.
        visit("v-s1", UpsUnit("u-stray", nickname = "UPS 1", serialNumber = "EA12345"), "Acme", "2024-06-01")
        visit("v-s2", UpsUnit("u-stray", nickname = "UPS 1"), "Acme", "2024-09-01")

        // The target is named by its nickname, and the count is the two visits moved.
        assertEquals(2, store.mergeUnits("u-stray", "UPS-1"))
        // Moved visits keep their days, so the list stays newest first across both units.
        assertEquals(listOf("v-a1", "v-s2", "v-s1"), store.visitsFor("u-acme").map { it.id })
        assertTrue(store.visitsFor("u-acme").all { it.unit.id == "u-acme" && it.unit.nickname == "UPS-1" })
        assertEquals(listOf("u-acme"), store.listUnits().map { it.unit.id })

        assertEquals("Unit 'u-stray' not found (use 'pmtool units')",
            assertFailsWith<NoSuchElementException> { store.mergeUnits("u-stray", "u-acme") }.message)
        // After the merge the stray id no longer exists. Naming the same unit as both source and
        // target is refused.
        assertFailsWith<IllegalArgumentException> { store.mergeUnits("UPS-1", "u-acme") }
    }
}
