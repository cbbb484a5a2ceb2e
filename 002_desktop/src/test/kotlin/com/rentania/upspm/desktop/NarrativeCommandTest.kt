/*
 * Tests pmtool's narrative command, which drafts service-note text from a visit's figures and with
 * --apply saves it on the visit. pm() builds one PM visit whose readings drive each expected
 * sentence. pmtool calls main in-process for plain drafts, and pmtoolAt starts a child JVM pointed
 * at a chat endpoint for --ai. The AI test first uses the Python stub. It then uses a JDK
 * HttpServer whose reply adds a figure the visit lacks, and checks that the reply is rejected and
 * the drafted text kept. Another check shows NotesDrafts.drafted rewriting applied text once new
 * readings arrive.
 */
package com.rentania.upspm.desktop

import com.rentania.upspm.core.visit.BatteryTestRecord
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.NotesDrafts
import com.rentania.upspm.core.visit.RepairPart
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NarrativeCommandTest {

    @TempDir
    lateinit var dir: File

    private val store by lazy { FileStore(dir) }

    /**
     * Jars are numbered from 1. A reading of 0 gets voltage 0.0 and shows up as a battery that
     * gave no reading.
     */
    private fun jars(vararg mOhm: Double) = mOhm.mapIndexed { i, m -> JarResult(i + 1, m, if (m > 0) 13.5 else 0.0) }

    /** A PM visit: readings, one string (jar 3 at warning, 4 at replacement, 5 unread), a load test, a checklist note. */
    private fun pm(vararg mOhm: Double = doubleArrayOf(4.1, 4.3, 5.2, 7.5, 0.0)) = Visit(
        id = "v1", unitId = "u-1", startedAt = "2026-03-10T09:00",
        unit = UpsUnit("u-1", make = "Eaton", model = "9355", kva = 30.0),
        parameters = mapOf("in_vll_a" to "480", "out_vll_a" to "480", "load_pct_a" to "35", "batt_volts" to "545"),
        batteryTest = BatteryTestRecord(method = "load", durationMinutes = 5.0, startVolts = 545.0, endVolts = 520.0, result = "Pass"),
        checklist = listOf(ChecklistEntry("fans", "Fan 2 noisy")),
        stringTests = listOf(StringTest("1", 1, referenceImpedanceMilliOhm = 4.0, jars = jars(*mOhm))),
    )

    /**
     * Only stdout is captured, and it is restored in finally even if main throws.
     */
    private fun pmtool(vararg args: String): String {
        val buf = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(buf, true))
        try { main(arrayOf("--data", dir.path, *args)) } finally { System.setOut(old) }
        return buf.toString()
    }

    /** pmtool in its own JVM, pointed at the chat endpoint on [port]. */
    private fun pmtoolAt(port: Int, vararg args: String): String {
        // A separate JVM is used because the endpoint and key are given through environment
        // variables.
        val pb = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "com.rentania.upspm.desktop.MainKt", "--data", dir.path, *args,
        ).redirectErrorStream(true)
        pb.environment()["OPENROUTER_API_KEY"] = "test-key"
        pb.environment()["PMTOOL_OPENROUTER_URL"] = "http://127.0.0.1:$port/api/v1/chat/completions"
        val p = pb.start()
        // Output is read to the end before waiting, so a full pipe cannot stall the child.
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        return out
    }

    @Test
    fun `draft states the figures and apply stores them as the app's own`() {
        store.saveVisit(pm())
        val out = pmtool("narrative", "v1")
        // The 0.0 reading is left out of the range, which runs 4.1 to 7.5 against the reference of
        // 4.0.
        assertContains(out, "reading 4.1 to 7.5 mOhm against a reference of 4 mOhm")
        // 7.5 / 4.0 = 1.875, above the 150% replacement level.
        assertContains(out, "String 1 battery 4 is above the replacement level (150% of reference), reading 7.5 mOhm.")
        assertContains(out, "String 1 battery 5 gave no reading.")
        assertContains(out, "ran for 5 min with the battery voltage going from 545 to 520 V; result: Pass.")
        assertContains(out, "Checklist: Fans: fan 2 noisy.")
        // Battery 3 reads 5.2 / 4.0 = 130%, below replacement yet flagged for a retest.
        assertContains(out, "Customer recommendations: Retest String 1 battery 3")
        assertContains(out, "Action required: Replace String 1 battery 4, which reads above the replacement level.")

        assertContains(pmtool("narrative", "v1", "--apply"), "Applied to v1")
        val saved = store.loadVisit("v1")
        assertContains(saved.serviceNotes.batteries, "reading 4.1 to 7.5 mOhm")
        // actionRequired is also recorded in notesWritten under the key "actionRequired".
        assertEquals(saved.actionRequired, saved.notesWritten["actionRequired"])
        // Battery 5 is read later: sync's drafting replaces the applied text instead of keeping it as typed.
        val later = saved.copy(stringTests = pm(4.1, 4.3, 5.2, 7.5, 4.2).stringTests)
        val r = NotesDrafts.drafted(later, emptySet(), NotesDrafts.Inputs(null, null, listOf(later)))
        // "batteries" in written means the field was drafted again, even though it was applied
        // earlier.
        assertTrue("batteries" in r.written)
        assertFalse(r.visit.serviceNotes.batteries.contains("gave no reading"))
    }

    @Test
    fun `apply on a repair visit keeps the typed repair notes and parts`() {
        val typed = ServiceNotes(problem = "On bypass, fan alarm", diagnosis = "Fan 2 seized", work = "Replaced fan 2",
            departure = "The UPS was left online in normal operation.", parts = listOf(RepairPart("Fan", 1, "F-123")))
        // With this job summary and typed notes, --apply must leave serviceNotes, parts included,
        // exactly as typed.
        store.saveVisit(pm().copy(jobSummary = "Equipment Repair", serviceNotes = typed))
        pmtool("narrative", "v1", "--apply")
        assertEquals(typed, store.loadVisit("v1").serviceNotes)
    }

    @Test
    fun `ai polish through the stand-in is taken and a reply adding a figure is rejected`() {
        store.saveVisit(pm())
        // Binding port 0 and closing it finds a free port for the stub.
        val port = ServerSocket(0).use { it.localPort }
        val stub = ProcessBuilder("python3", "../stubs/openrouter/openrouter_stub.py", "--port", "$port")
            .redirectErrorStream(true).redirectOutput(File(dir, "stub.log")).start()
        try {
            val t0 = System.currentTimeMillis()
            // Tries to connect every 50 ms for up to 10 seconds until the stub accepts
            // connections.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() - t0 < 10_000) { "stand-in did not start" }
                Thread.sleep(50)
            }
            val out = pmtoolAt(port, "narrative", "v1", "--ai", "--apply")
            assertContains(out, "=== AI-polished")
            assertContains(out, "String 1 battery 4 is above the replacement level")
        } finally {
            stub.destroy()
        }

        // A model that brings in a reading of its own.
        val reply = """{"choices":[{"finish_reason":"stop","message":{"content":""" +
            "\"{\\\"batteries\\\": \\\"String 1 battery 4 read 9.9 mOhm.\\\"}\"}}]}"
        // Port 0 lets the system choose a free port, which the child reads back from fake.address.
        val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fake.createContext("/") { ex ->
            ex.requestBody.readBytes()
            val b = reply.toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        fake.start()
        try {
            val out = pmtoolAt(fake.address.port, "narrative", "v1", "--ai", "--apply")
            assertContains(out, "AI reply rejected (figures the visit data does not hold: 9.9 (Batteries))")
            // After the rejection, the saved battery notes are still the drafted text, without the
            // model's figure.
            val saved = store.loadVisit("v1").serviceNotes.batteries
            assertContains(saved, "reading 4.1 to 7.5 mOhm")
            assertFalse(saved.contains("9.9"))
        } finally {
            fake.stop(0)
        }
    }
}
