/*
 * Runs pmtool as a separate JVM against a temporary data folder filled by
 * StoreCommandsTest.sampleStore. Exit code, stdout and stderr are captured through files. One test
 * feeds bad command lines and expects exit 1 with "Error: " and the message on stderr, and nothing
 * on stdout. The other test pipes several commands to the interactive prompt. The update URL
 * points at a port nothing listens on.
 */
package com.rentania.upspm.desktop

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** pmtool as its own process: the error exits and the interactive prompt. */
class CommandErrorsTest {

    /**
     * Each test instance gets its own folder; store reads the same folder afterwards to see what
     * the child process saved.
     */
    private val dir: File = Files.createTempDirectory("pmtool-errors").toFile()
    private val store = StoreCommandsTest.sampleStore(dir)

    @AfterTest
    fun cleanUp() { dir.deleteRecursively() }

    private class Run(val code: Int, val out: String, val err: String)

    /** Runs pmtool in a new JVM with [input] on stdin; the update server is a closed local port. */
    private fun pmtool(vararg args: String, input: String = ""): Run {
        /**
         * Binding port 0 and closing it at once yields a port with no listener, so any update
         * request is refused.
         */
        val closedPort = ServerSocket(0).use { it.localPort }
        val out = File(dir, "out.txt")
        val err = File(dir, "err.txt")
        /**
         * The child JVM uses this test's classpath and runs headless; --data goes before the
         * command arguments.
         */
        val pb = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), "com.rentania.upspm.desktop.MainKt", "--data", dir.path, *args)
            .redirectOutput(out).redirectError(err)
        pb.environment()["PMTOOL_UPDATE_URL"] = "http://127.0.0.1:$closedPort/app/"
        val p = pb.start()
        /**
         * Closing stdin after writing the input gives the child an end of input, so the prompt
         * cannot wait forever.
         */
        p.outputStream.use { it.write(input.toByteArray()) }
        /**
         * exitValue is only read after the process has finished within the 60 seconds.
         */
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "pmtool did not finish")
        return Run(p.exitValue(), out.readText(), err.readText())
    }

    @Test
    fun `a missing argument, an unknown unit, visit, key or command exits 1 with the code's message`() {
        for ((args, message) in listOf(
            listOf("show") to "List is empty.",
            listOf("new", "nobody") to "Unit 'nobody' not found",
            listOf("show", "v-none") to "Visit 'v-none' not found (use 'pmtool visits <unit>')",
            listOf("frobnicate") to "Unknown command 'frobnicate'. Type help for the list.",
            listOf("set", "v-a1", "job=1", "colour=red") to "Unknown key 'colour' (see the set keys in pmtool help)",
        )) {
            val r = pmtool(*args.toTypedArray())
            // The argument list is the assertion message, so a failure names the case that broke.
            assertEquals(1 to "Error: $message", r.code to r.err.trim(), args.toString())
            assertEquals("", r.out)
        }
        // A pair that is not understood saves none of the others.
        assertEquals("24001", store.loadVisit("v-a1").jobNumber)
    }

    @Test
    fun `the prompt shows the counts, answers each command, survives errors and stops at quit`() {
        // The input mixes an upper-case command, a quoted argument, an error and quit, then a
        // command that must never run.
        val r = pmtool(input = "UNITS\nvisits \"DC-UPS\"\nshow v-none\nquit\nnew UPS-1\n")
        assertEquals(0, r.code)
        val out = r.out.lines()
        // The banner ends with the data folder and the counts from the sample store.
        assertTrue(out.any { it.endsWith("data folder: ${dir.path}  |  2 units, 3 visits") }, r.out)
        assertTrue("pmtool> u-acme  Acme Hospital / UPS-1  Eaton 93PM  visits 2  last 07/15/25 9:00 AM" in out)
        assertTrue(out.any { it.startsWith("pmtool> v-b1  03/01/25 10:00 AM  job 24030") })
        assertTrue("pmtool> Error: Visit 'v-none' not found (use 'pmtool visits <unit>')" in out)
        assertEquals(3, store.listVisits().size)   // nothing after quit ran
    }
}
