/*
 * Exercises pmtool's ibex-file and ibex commands against a visit v-1 that is saved fresh before
 * each test. ibex-file runs in-process with System.out captured. It is fed a hand-written
 * tab-separated export and a binary dump written by the Python tester script. The test reads the
 * stored string tests back and checks the attached files. The serial test starts the tester script
 * on a linked pair of paths under the temp folder and runs ibex in a child JVM on pmtool's end.
 * Writing a newline to the tester's stdin then starts the push.
 */
package com.rentania.upspm.desktop

import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** ibex-file on a text export and a binary dump; ibex on the tester stand-in's socat pty. */
class IbexCommandsTest {

    @TempDir lateinit var tmp: Path
    private lateinit var store: FileStore

    @BeforeEach
    fun visit() {
        // @TempDir gives a new folder per test, so each test starts from a store holding only v-1.
        store = FileStore(tmp.resolve("data").toFile())
        store.saveVisit(Visit(id = "v-1", unitId = "u-1", startedAt = "2026-12-12T09:00:00", unit = UpsUnit(id = "u-1")))
    }

    /**
     * Only stdout is captured, and it is restored in finally even if main throws.
     */
    private fun pmtool(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val was = System.out
        System.setOut(PrintStream(out, true))
        try { main(arrayOf("--data", store.root.path) + args) } finally { System.setOut(was) }
        return out.toString()
    }

    /** The stand-in tester on the pair [pc] (pmtool's end); returns once the pair is ready. */
    private fun tester(pc: String, vararg args: String): Process {
        // -u makes the script's output unbuffered, so the ready line arrives at once. --link is
        // pmtool's end and --tester-link the other end.
        val p = ProcessBuilder(listOf("python3", "-u", "../stubs/ibex/ibex_tester.py", "--enter",
            "--link", "$tmp/$pc", "--tester-link", "$tmp/$pc-tester") + args).redirectErrorStream(true).start()
        val lines = p.inputStream.bufferedReader()
        // Reads lines until one starts with the ready text; if the output ends first, any returns
        // false and the assertion fails.
        assertTrue(generateSequence { lines.readLine() }.any { it.startsWith("Serial pair ready") })
        return p
    }

    @Test
    fun `ibex-file attaches a text export and a binary dump`() {
        val export = tmp.resolve("IBEX.txt").toFile()
        // Lines end in CRLF and "-----" marks empty cells; bank B has values only for cell 1.
        export.writeText(listOf("IBEX Impedance Data", "Time 2026/12/12 08:30:00",
            "NAME\tUPS1-A\t\t\tUPS1-B\t\t",
            "Cell\tImpedance\tVoltage\tTemp\tImpedance\tVoltage\tTemp",
            "Cell 1\t3.119\t13.512\t-----\t4.2\t13.4\t-----",
            "Cell 2\t3.201\t13.498\t-----\t-----\t-----\t-----").joinToString("\r\n"))
        val text = pmtool("ibex-file", export.path, "v-1")
        // Without --ref the reference is 0.0, and the output suggests how to set it.
        assertContains(text, "String A: 2 batteries from tester bank 1, reference 0.0 mOhm  <- set with --ref or 'set v-1 ref.A=2.8'")
        assertContains(text, "String B: 1 batteries from tester bank 2")
        var v = store.loadVisit("v-1")
        // Impedance keeps three decimals, while voltage comes back at two: 13.512 gives 13.51 and
        // 13.498 gives 13.5.
        assertEquals(listOf(3.119 to 13.51, 3.201 to 13.5), v.stringTests[0].jars.map { it.impedanceMilliOhm to it.voltage })
        // The export is copied into the visit folder under ibex/.
        assertTrue(File(store.visitDir("v-1"), "ibex/IBEX.txt").isFile)

        val dump = tmp.resolve("IBEX.bin").toFile()
        // --no-serial makes the script write the dump file and exit, and exit code 0 is required.
        assertEquals(0, ProcessBuilder("python3", "../stubs/ibex/ibex_tester.py", "--no-serial", "--out", dump.path,
            "--bank", "A:3:3.1:13.55", "--bank", "B:5:25:12.8").start().waitFor())
        // A single --ref value is applied to both strings.
        val bin = pmtool("ibex-file", dump.path, "v-1", "--ref", "3.0")
        assertContains(bin, "String A: 3 batteries from tester bank 1, reference 3.0 mOhm\n")
        assertContains(bin, "String B: 5 batteries from tester bank 2, reference 3.0 mOhm\n")
        v = store.loadVisit("v-1")
        val bytes = dump.readBytes()
        // The first jar of bank 2: its 3-byte impedance in 0.1 micro-ohm, shown to 0.01 above 10 mOhm.
        val at = 0x464 + 48 * 6
        // The three bytes are joined little-endian, each masked with 0xFF so a negative signed
        // byte does not spread its sign bits.
        val raw = (bytes[at].toInt() and 0xFF) or ((bytes[at + 1].toInt() and 0xFF) shl 8) or ((bytes[at + 2].toInt() and 0xFF) shl 16)
        // Example: raw 123456 gives 1234.56, floored to 1234, then 12.34 mOhm; digits beyond 0.01
        // are dropped, not rounded.
        assertEquals(Math.floor(raw / 100.0) / 100, v.stringTests[1].jars[0].impedanceMilliOhm)
        // Both attachments are recorded in the order they were added.
        assertEquals(listOf("ibex/IBEX.txt", "ibex/IBEX.bin"), v.ibexImageFiles)
    }

    @Test
    fun `ibex receives the tester's push on the serial pair, and a push cut short ends with the code's message`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs ibex in its own JVM on the pair named pc and returns everything printed after the
        // listening line.
        fun ibex(pc: String, t: Process): String {
            val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.rentania.upspm.desktop.MainKt",
                "--data", store.root.path, "ibex", "$tmp/$pc", "v-1", "--ref", "3.0").redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader()
            val listening = out.readLine()
            assertContains(listening, "Listening on $tmp/$pc at 19200 8N1")
            // The port is open: "Data Transfer" on the tester.
            t.outputStream.write('\n'.code); t.outputStream.flush()
            // readText returns once pmtool closes its output, and the wait then confirms the
            // process has ended.
            val rest = out.readText()
            assertTrue(p.waitFor(30, TimeUnit.SECONDS))
            // The tester is stopped after each run, and each run uses its own pair name (pc1,
            // pc2).
            t.destroy(); t.waitFor()
            return rest
        }
        val dump = tmp.resolve("dump.bin").toFile()
        // --out saves the pushed bytes, which the short-push case reuses.
        val full = ibex("pc1", tester("pc1", "--bank", "A:8:3.1:13.55", "--noise", "30", "--out", dump.path))
        // A full push is 4100 bytes and yields the eight jars of bank A.
        assertContains(full, "4100 / 4100 bytes\nString A: 8 batteries from tester bank 1, reference 3.0 mOhm")
        assertEquals(8, store.loadVisit("v-1").stringTests.single().jars.size)

        // The first 2000 bytes of the full dump become a push that ends early.
        val half = tmp.resolve("half.bin").toFile().apply { writeBytes(dump.readBytes().copyOf(2000)) }
        assertContains(ibex("pc2", tester("pc2", "--dump", half.path)), "Error: Transfer stopped at 2000 bytes.")
    }
}
