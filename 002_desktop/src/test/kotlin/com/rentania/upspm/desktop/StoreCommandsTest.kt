/*
 * Runs the data-folder commands through `main` in the same JVM against a sample store. JUnit makes
 * a new instance for each test method, so every test starts from its own temp folder filled by
 * `sampleStore` and deleted afterwards. `pmtool` returns the non-blank lines printed. Tests
 * compare these lines, and also reload visits from the same FileStore to check what a command
 * wrote. Expected texts follow from the sample data: two units, with u-acme's visits in January
 * and July 2025 and u-beta's one in March 2025.
 */
package com.rentania.upspm.desktop

import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The data-folder commands, run through main as pmtool runs them, on two units and three visits. */
class StoreCommandsTest {

    /**
     * Properties initialize in order, so the folder exists before sampleStore fills it below.
     */
    private val dir: File = Files.createTempDirectory("pmtool-store").toFile()
    private val store = sampleStore(dir)

    @AfterTest
    fun cleanUp() { dir.deleteRecursively() }

    /** Runs pmtool on the folder and returns what it printed. */
    private fun pmtool(vararg args: String): List<String> {
        val buf = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(buf, true, "UTF-8"))
        try { main(arrayOf("--data", dir.path, *args)) } finally { System.setOut(out) }
        // Blank lines are dropped, so indexes such as out[0] and the expected lists cover only
        // lines with text.
        return buf.toString("UTF-8").lines().filter { it.isNotBlank() }
    }

    @Test
    fun `help prints the usage with the set keys, and ports lists without failing`() {
        val help = pmtool("help").joinToString("\n")
        assertTrue("pmtool set <visitId> key=value ..." in help)
        assertTrue("flag.one_line=Y, ck.<itemId>=comment, ref.A=2.8" in help)
        // ports depends on the machine, so only that it runs without throwing is checked.
        pmtool("ports")
    }

    @Test
    fun `units lists each unit with its visit count and visits lists newest first`() {
        // Each unit line shows its visit count and the start of its newest visit, e.g. u-acme's
        // July visit.
        assertEquals(listOf(
            "u-acme  Acme Hospital / UPS-1  Eaton 93PM  visits 2  last 07/15/25 9:00 AM",
            "u-beta  Beta Bank / DC-UPS  APC Symmetra  visits 1  last 03/01/25 10:00 AM",
        ), pmtool("units"))
        // The lowercase search "bank" matches only u-beta's entry.
        assertEquals(listOf("u-beta"), pmtool("units", "bank").map { it.substringBefore(' ') })
        // The lowercase serial ea12345 finds u-acme, whose visits list newest first.
        assertEquals(listOf("v-a2", "v-a1"), pmtool("visits", "ea12345").map { it.substringBefore(' ') })
    }

    @Test
    fun `show prints the visit, a string without batteries included`() {
        // Adds a second string with no jars, to check that show prints an empty string without
        // failing.
        store.saveVisit(store.loadVisit("v-a2").let {
            it.copy(stringTests = it.stringTests + StringTest("B", 2, referenceImpedanceMilliOhm = 3.0, jars = emptyList()))
        })
        val out = pmtool("show", "v-a2")
        assertEquals("Acme Hospital / UPS-1  Eaton 93PM 93PM-100  S/N EA12345", out[0])
        assertEquals("Visit v-a2  07/15/25 9:00 AM  job 24077  contract   engineers [Ann, Bob]", out[1])
        // v-a2 has one reading (input_volts), one checklist comment out of 39 items, the added
        // string and no photos.
        assertEquals("Layout generic; 1 readings; 1/39 checklist comments; 2 strings; 0 photos", out[2])
        // The impedance range is min..max of the jars 3.0, 3.6, 4.1 and 3.0, giving 3.000..4.100.
        assertEquals("  String A: 4 batteries, ref 3.0 mOhm, imp 3.000..4.100", out[3])
        assertEquals("  String B: 0 batteries, ref 3.0 mOhm, imp 0.000..0.000", out[4])
    }

    @Test
    fun `new starts a visit pre-filled from the unit's last one`() {
        val out = pmtool("new", "UPS-1")
        // The new visit's id is read from the first line; !! fails if the line does not match.
        val id = Regex("New visit (\\S+) for Acme Hospital / UPS-1, pre-filled from 07/15/25 9:00 AM").find(out[0])!!.groupValues[1]
        val v = store.loadVisit(id)
        // The source is v-a2, the unit's latest visit. Its reading and string carry over, and its
        // comment becomes carriedComment.
        assertEquals("v-a2", v.carriedOverFromVisitId)
        assertEquals(mapOf("input_volts" to "486V"), v.parameters)
        assertEquals("None reported", v.checklist.single { it.itemId == "concerns" }.carriedComment)
        assertEquals("v-a2", v.stringTests.single().carriedFromVisitId)
        // The new visit has the latest start, so it lists first.
        assertEquals(id, pmtool("visits", "u-acme").first().substringBefore(' '))
    }

    @Test
    fun `set fills every key family on the visit`() {
        // Each of the 18 key=value arguments counts as one value set.
        val out = pmtool("set", "v-b1", "p.input_volts=231V", "p.m101=209.0v", "job=25001", "contract=C-77",
            "engineers=Ann, Bob,,Cy", "manager=Dana", "decibel=55", "runtime=12 min", "memo=hello",
            "notes.inspection=Clean", "notes.measurements=Normal", "notes.batteries=Good", "notes.checklist=Done",
            "recommendations=Replace fans", "action=Fan swap", "flag.one_line=Y", "ck.fans=Replaced", "ref.A=2.8")
        assertEquals(listOf("Set 18 value(s) on v-b1"), out)
        val v = store.loadVisit("v-b1")
        assertEquals(mapOf("input_volts" to "231V", "m101" to "209.0v"), v.parameters)
        // A value typed through set is marked with a source starting "typed@".
        assertTrue(v.parameterSources.getValue("m101").startsWith("typed@"))
        assertEquals(listOf("25001", "C-77", "Dana", "55", "12 min", "hello"),
            listOf(v.jobNumber, v.contractNumber, v.manager, v.decibelLevel, v.estimatedRuntime, v.memo))
        // "Ann, Bob,,Cy" is split on commas and trimmed, and the empty piece is dropped.
        assertEquals(listOf("Ann", "Bob", "Cy"), v.engineers)
        assertEquals(listOf("Clean", "Normal", "Good", "Done"),
            v.serviceNotes.let { listOf(it.inspection, it.measurements, it.batteries, it.checklist) })
        assertEquals("Replace fans" to "Fan swap", v.customerRecommendations to v.actionRequired)
        assertEquals(mapOf("one_line" to "Y"), v.headerFlags)
        assertEquals("Replaced", v.checklist.single { it.itemId == "fans" }.comment)
        // ref.A sets the reference impedance of string A, the visit's only string.
        assertEquals(2.8, v.stringTests.single().referenceImpedanceMilliOhm)
    }

    @Test
    fun `checklist fills only the blank comments with the first quick pick`() {
        // --defaults leaves all 39 checklist items with a comment.
        assertEquals(listOf("Checklist: 39/39 comments set"), pmtool("checklist", "v-a1", "--defaults"))
        val c = store.loadVisit("v-a1").checklist.associate { it.itemId to it.comment }
        // The existing comments on concerns and fans stay; the blank items get their first quick
        // pick, e.g. Yes or Good.
        assertEquals(listOf("None reported", "Yes", "Good", "Replaced one fan"),
            listOf(c["concerns"], c["breakers_labeled"], c["static_switch"], c["fans"]))
    }

    @Test
    fun `compare lists the changes since the previous visit`() {
        // Jar 3 rose from 3.2 to 4.1 mOhm: 0.9 / 3.2 = 28%. Jar 2's rise from 3.1 to 3.6 (16%) is
        // not listed.
        assertEquals(listOf(
            "Compared with 01/15/25 9:00 AM (job 24001):",
            "  - String A battery 3 impedance rose 28% (3.200 to 4.100 mOhm)",
        ), pmtool("compare", "v-a2"))
        assertEquals(listOf("No previous visit for this unit"), pmtool("compare", "v-a1"))
    }

    @Test
    fun `merge moves one unit's visits onto another`() {
        // The source unit is named by nickname and the target by id.
        assertEquals(listOf("Moved 1 visit(s) from DC-UPS to u-acme"), pmtool("merge", "DC-UPS", "u-acme"))
        // After the merge, u-acme holds all three visits newest first: July, March, January.
        assertEquals(listOf("v-a2", "v-b1", "v-a1"), store.visitsFor("u-acme").map { it.id })
        // The emptied unit no longer appears in the unit list.
        assertEquals(listOf("u-acme"), store.listUnits().map { it.unit.id })
    }

    @Test
    fun `repair-units plans a split, applies it with a journal and undoes it`() {
        val g = UpsUnit("u-gamma", nickname = "Main UPS", serialNumber = "GL1111")
        // Saves a visit under unit id u-gamma with a given unit record, job number and optional
        // Dropbox source path.
        fun gamma(id: String, day: String, unit: UpsUnit, job: String, path: String = "") = store.saveVisit(
            Visit(id = id, unitId = "u-gamma", unit = unit, site = Site("Gamma Labs"), startedAt = "${day}T08:00:00",
                jobNumber = job, dropboxSourcePath = path))
        gamma("v-g1", "2024-01-01", g, "23001")
        gamma("v-g2", "2024-06-01", g, "23050")
        // The third visit has a different serial number, no job number, and a source file name
        // that contains 25607.
        gamma("v-g3", "2024-09-01", g.copy(serialNumber = "GL2222"), "", "/Customers/Gamma Office - 25607-ABC123.docx")

        // Without --apply the command only prints its plan, and the check below confirms the visit
        // has not moved.
        val dry = pmtool("repair-units")
        assertEquals("SPLIT u-gamma into 2:", dry[0])
        assertTrue(dry.any { it.startsWith("Units split: 1; new units: 1; visits moved: 1") })
        assertEquals("Dry run: nothing changed. Add --apply to carry it out.", dry.last())
        assertEquals("u-gamma", store.loadVisit("v-g3").unitId)

        val applied = pmtool("repair-units", "--apply").last()
        // The journal path is taken from the last printed line; the undo step below needs it.
        val journal = Regex("Undo journal: (.+) \\(pmtool").find(applied)!!.groupValues[1]
        val moved = store.loadVisit("v-g3")
        assertTrue(moved.unitId.startsWith("u-") && moved.unitId != "u-gamma")
        // The empty job number was filled with 25607, taken from the visit's source file name.
        assertEquals("25607", moved.jobNumber)
        // A second dry run finds nothing left to split.
        assertEquals("Nothing to do.", pmtool("repair-units").last())

        assertEquals(listOf("Undone: 1 visit(s) put back, unit files restored"), pmtool("repair-units", "--undo", journal))
        // Undo restores both the unit id and the empty job number.
        assertEquals("u-gamma" to "", store.loadVisit("v-g3").let { it.unitId to it.jobNumber })
    }

    @Test
    fun `qr and qr-sheet write labels that qr-check decodes back to the unit`() {
        val label = File(dir, "label.png").path
        val sheet = File(dir, "sheet.png").path
        assertEquals(listOf("QR label for Acme Hospital / UPS-1: upspm://unit/u-acme -> $label"), pmtool("qr", "UPS-1", label))
        // An empty filter puts both units on the sheet.
        assertEquals("Sheet with 2 labels: $sheet", pmtool("qr-sheet", "", sheet).last())
        // qr-check reports each image's size and the first code it decodes, which for the sheet is
        // u-acme's label.
        assertEquals(listOf("label.png (520x620) -> upspm://unit/u-acme", "sheet.png (1160x700) -> upspm://unit/u-acme"),
            pmtool("qr-check", label, sheet))
    }

    companion object {
        /** Two units: UPS-1 at Acme with two visits, DC-UPS at Beta Bank with one. */
        fun sampleStore(dir: File): FileStore {
            val store = FileStore(dir)
            val acme = UpsUnit("u-acme", nickname = "UPS-1", make = "Eaton", series = "93PM", model = "93PM-100", serialNumber = "EA12345")
            val beta = UpsUnit("u-beta", nickname = "DC-UPS", make = "APC", series = "Symmetra", serialNumber = "AS99887")
            // Jars are numbered from 1 in the order given, each at 13.5 V.
            fun string(vararg z: Double) = listOf(StringTest("A", 1, referenceImpedanceMilliOhm = 3.0,
                jars = z.mapIndexed { i, v -> JarResult(i + 1, v, 13.5) }))
            // Every sample visit is saved as completed, with one input_volts reading and checklist
            // comments keyed by item id.
            fun visit(id: String, unit: UpsUnit, customer: String, at: String, job: String, volts: String, strings: List<StringTest>,
                      checklist: Map<String, String>, engineers: List<String> = emptyList()) =
                store.saveVisit(Visit(id = id, unitId = unit.id, unit = unit, site = Site(customer), startedAt = at,
                    jobNumber = job, parameters = mapOf("input_volts" to volts), stringTests = strings, completed = true,
                    engineers = engineers, checklist = checklist.map { (k, c) -> ChecklistEntry(k, c) }))
            // v-a1's jars (3.0, 3.1, 3.2, 3.0) are the baseline that compare measures v-a2
            // against.
            visit("v-a1", acme, "Acme Hospital", "2025-01-15T09:00:00", "24001", "480V", string(3.0, 3.1, 3.2, 3.0),
                mapOf("concerns" to "None reported", "fans" to "Replaced one fan"))
            // v-a2 is the unit's latest visit: the source for new, and the visit compare checks.
            visit("v-a2", acme, "Acme Hospital", "2025-07-15T09:00:00", "24077", "486V", string(3.0, 3.6, 4.1, 3.0),
                mapOf("concerns" to "None reported"), listOf("Ann", "Bob"))
            // u-beta's single visit has two jars and no checklist comments.
            visit("v-b1", beta, "Beta Bank", "2025-03-01T10:00:00", "24030", "230V", string(5.0, 5.1), emptyMap())
            return store
        }
    }
}
