/*
 * Drives the report commands end to end and checks both what they print and the files they write.
 * The `visit` and `store` helpers build separate FileStore folders under the JUnit temp directory.
 * `pmtool` calls `main` in the same JVM and captures what it prints. `reportOf` pulls the written
 * report's path from the "Report: " line, so one command's output can be fed to import, dump or
 * the chart checks. Generated .docx files are read back with OpcPackage or DocxText. The audit
 * test starts a child JVM instead, because it checks the exit code.
 */
package com.rentania.upspm.desktop

import com.rentania.upspm.core.legacy.DocxText
import com.rentania.upspm.core.report.OpcPackage
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The report commands as a user runs them: report, import, template-check, audit-reports, dump, trend-samples. */
class ReportCommandsTest {

    /**
     * JUnit gives each test a fresh temp directory, so stores, copied reports and output files
     * never carry over between tests.
     */
    @TempDir
    lateinit var tmp: File

    /**
     * Every visit built here uses unit id u-acme and the same site, so visits from two stores
     * import as one unit. Jar n's impedance is imp + n/100, so imp 3.4 gives 3.41, 3.42, 3.43 and
     * 3.44 mOhm, the list the import test expects back.
     */
    private fun visit(id: String, day: String, job: String, imp: Double, outlook: Boolean = false, contract: String = "PM77") = Visit(
        id = id, unitId = "u-acme", jobNumber = job, contractNumber = contract, startedAt = "${day}T09:00",
        engineers = listOf("Bob Smith"), manager = "Mr Manager",
        site = Site(customerName = "Acme Corp", address = "1 Main St", city = "Springfield", state = "IL", zip = "62701"),
        unit = UpsUnit("u-acme", nickname = "UPS1", make = "Eaton", series = "9395", model = "9395-550",
            serialNumber = "SN12345", battery = BatterySystem(model = "HRL12500", totalQuantity = 4)),
        serviceNotes = ServiceNotes(inspection = "Unit clean, no alarms present.", batteries = "Batteries in good order."),
        parameters = mapOf("in_vll_a" to "480V", "in_hz" to "60.0Hz", "load_pct_a" to "35%"),
        stringTests = listOf(StringTest("A", 1, referenceImpedanceMilliOhm = 3.0,
            jars = (1..4).map { JarResult(it, imp + it / 100.0, 13.5) })),
        outlookInReport = outlook,
    )

    /**
     * Each store gets its own subfolder of tmp, so a test can hold a source store and an import
     * target side by side.
     */
    private fun store(name: String, vararg visits: Visit) =
        FileStore(File(tmp, name)).also { s -> visits.forEach(s::saveVisit) }

    /** Runs pmtool in-process and returns what it printed. */
    private fun pmtool(store: FileStore, vararg args: String): String {
        // System.out is global to the JVM, so the stream is swapped only for the call and restored
        // in finally, even when main throws.
        val buf = ByteArrayOutputStream()
        val old = System.out
        // The stream is written as UTF-8 and decoded as UTF-8 below, so non-ASCII output survives
        // the round trip.
        System.setOut(PrintStream(buf, true, "UTF-8"))
        try { main(arrayOf("--data", store.root.path, *args)) } finally { System.setOut(old) }
        return buf.toString("UTF-8")
    }

    /**
     * first throws if no output line starts with "Report: ", so a report command that writes
     * nothing fails the test here.
     */
    private fun reportOf(out: String) = File(out.lines().first { it.startsWith("Report: ") }.removePrefix("Report: "))

    @Test
    fun `reports made by report import back as one unit with two visits and their readings`() {
        // v-1 has no contract, so its report is named "Acme Corp-UPS1 - 10234-.docx".
        val a = store("a", visit("v-1", "2024-03-10", "10234", 3.1, contract = ""), visit("v-2", "2025-03-12", "11876", 3.4))
        // Copying keeps each report's generated name, so the folder looks like a set of old
        // reports a user would import.
        val folder = File(tmp, "old").apply { mkdirs() }
        for (id in listOf("v-1", "v-2")) reportOf(pmtool(a, "report", id)).let { it.copyTo(File(folder, it.name)) }
        // With an empty contract the file name ends in "10234-", which this check pins down.
        assertTrue(File(folder, "Acme Corp-UPS1 - 10234-.docx").isFile)
        // A .docx that is not a zip must be reported and counted as failed without stopping the
        // other two imports.
        File(folder, "notes.docx").writeText("not a report")

        val b = FileStore(File(tmp, "b"))
        val out = pmtool(b, "import", folder.path)
        assertTrue("FAIL notes.docx: Not an Office document (not a zip file)" in out, out)
        assertTrue("Imported 2, failed 1" in out, out)
        // single() also checks that both reports were grouped under one unit, not two.
        val unit = b.listUnits().single()
        assertEquals("Acme Corp" to "UPS1", unit.site.customerName to unit.unit.nickname)
        val visits = b.visitsFor(unit.unit.id)
        // Visits come back newest first: job 11876 (2025) before job 10234 (2024).
        assertEquals(listOf("11876", "10234"), visits.map { it.jobNumber })
        val v = visits.first()
        // Import gives readings back with a space between number and unit ("480V" becomes "480 V",
        // "60.0Hz" becomes "60.0 Hz"), while "35%" is unchanged.
        assertEquals(mapOf("in_vll_a" to "480 V", "in_hz" to "60.0 Hz", "load_pct_a" to "35%"), v.parameters)
        // The first visit is v-2, built with imp 3.4, so its jars read 3.41 to 3.44.
        assertEquals((1..4).map { 3.4 + it / 100.0 }, v.stringTests.single().jars.map { it.impedanceMilliOhm })
        assertEquals("Unit clean, no alarms present." to "Batteries in good order.", v.serviceNotes.let { it.inspection to it.batteries })
        assertEquals("Springfield", v.site.city)

        // Importing the stored copies again keeps each visit and its source.docx.
        assertTrue("Imported 2, failed 0" in pmtool(b, "import", b.visitsDir.path))
        assertTrue(visits.all { File(b.visitDir(it.id), "source.docx").isFile })
    }

    @Test
    fun `report --trend adds the history chart only with the outlook in the report`() {
        // Only v-2 has the outlook in its report. v-1 supplies the second test on the same
        // batteries, so the chart counts 2 tests.
        val s = store("s", visit("v-1", "2024-03-10", "10234", 3.1), visit("v-2", "2025-03-12", "11876", 3.4, outlook = true))
        val on = pmtool(s, "report", "v-2", "--trend")
        assertTrue("Trend chart (lines): 2 tests on the current batteries" in on, on)
        assertTrue(OpcPackage.read(reportOf(on).readBytes()).has("word/charts/chartTrend1.xml"))

        // Only the outlook flag changes on the same visit, so it alone explains why the chart is
        // skipped.
        s.saveVisit(s.loadVisit("v-2").copy(outlookInReport = false))
        val off = pmtool(s, "report", "v-2", "--trend")
        assertTrue("Trend chart skipped: the visit does not have the outlook in its report" in off, off)
        assertTrue(!OpcPackage.read(reportOf(off).readBytes()).has("word/charts/chartTrend1.xml"))
    }

    @Test
    fun `template-check lists unknown and split tokens and writes a sample`() {
        val s = store("s", visit("v-1", "2024-03-10", "10234", 3.1))
        // The bundled template is read from the classpath; !! fails at once if the resource is
        // absent.
        val pkg = OpcPackage.read(ReportGenerator::class.java.getResourceAsStream("/templates/service-report.docx")!!.readBytes())
        // Two faults are planted: a misspelled token, and a token cut into two Word runs by
        // closing and reopening w:t and w:r in the XML.
        pkg.put("word/document.xml", pkg.text("word/document.xml")
            .replaceFirst("{{unit.make}}", "{{unit.maek}}")
            .replaceFirst("{{unit.series}}", "{{unit.ser</w:t></w:r><w:r><w:t>ies}}"))
        val t = File(tmp, "t.docx").apply { writeBytes(pkg.toBytes()) }
        val sample = File(tmp, "sample.docx")

        val out = pmtool(s, "template-check", t.path, "--visit", "v-1", "--out", sample.path)
        assertTrue("UNKNOWN, the app has no value for these (typo, or a field that does not exist):\n  {{unit.maek}}" in out, out)
        assertTrue("SPLIT across Word runs, would print as text; retype each as one piece in Word:\n  {{unit.series}}" in out, out)
        assertTrue("Fix the items above before the first report." in out, out)
        val header = DocxText.read(sample.readBytes()).tables.first()
        // In the sample the unknown token prints empty, the split token prints as literal text,
        // and a valid token such as the model is filled in.
        assertEquals(listOf("Make", "", "Series", "{{unit.series}}", "Model", "9395-550"), header.first { it[0] == "Make" })
    }

    @Test
    fun `audit-reports --strict fails on a red finding`() {
        // Adding the pair replaces the existing load_pct_a value, so the load reads "35A", a
        // current rather than a percent.
        val s = store("s", visit("v-1", "2024-03-10", "10234", 3.1).let {
            it.copy(parameters = it.parameters + ("load_pct_a" to "35A"))
        })
        val java = File(System.getProperty("java.home"), "bin/java").path
        // This runs in a child JVM on the same classpath, so the test can read an exit code and
        // the error stream apart from stdout.
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.rentania.upspm.desktop.MainKt",
            "--data", s.root.path, "audit-reports", "--strict").start()
        val out = p.inputStream.bufferedReader().readText()
        val err = p.errorStream.bufferedReader().readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        // --strict turns a red finding into exit code 1, with the count printed on stderr.
        assertEquals(1, p.exitValue())
        assertTrue("v-1  RED    table: Load % A shows 35A, not a load percent" in out, out)
        assertTrue("Checked 1 tablet visits: 0 passed, 1 with red" in out, out)
        assertEquals("Error: 1 visit(s) with red findings", err.trim())
    }

    @Test
    fun `dump prints the tables of a report`() {
        val s = store("s", visit("v-1", "2024-03-10", "10234", 3.1))
        val out = pmtool(s, "dump", reportOf(pmtool(s, "report", "v-1")).path)
        assertTrue(out.startsWith("=== table 1: "), out)
        // The date cell shows "2024-03-10T09:00" as 03/10/24 9:00 AM.
        assertTrue("  r1: Customer | Acme Corp (UPS1) | Date | 03/10/24 9:00 AM" in out, out)
        assertTrue("=== chart captions: [String A] ; workbooks: 1" in out, out)
    }

    @Test
    fun `trend-samples draws every style`() {
        val s = store("s", visit("v-1", "2024-03-10", "10234", 3.1), visit("v-2", "2025-03-12", "11876", 3.4))
        val f = File(tmp, "styles.docx")
        val out = pmtool(s, "trend-samples", "v-2", f.path)
        // Both visits share the batteries, so every style draws 2 tests.
        assertTrue("5 styles, 2 tests on the current batteries" in out, out)
        val pkg = OpcPackage.read(f.readBytes())
        // Each style gets its own chart part, numbered 1 to 5.
        assertTrue((1..5).all { pkg.has("word/charts/chartTrend$it.xml") })
    }
}
