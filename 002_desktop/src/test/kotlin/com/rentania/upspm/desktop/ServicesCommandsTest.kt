/*
 * Runs the commands that call outside services (OpenRouter photo reading, Dropbox and Microsoft
 * sign-in, self-update) against local Python stub servers. `stub` starts a server on a free port
 * and waits for its first output line. `pmtool` starts the tool as a child JVM, since the service
 * URLs come from environment variables. `finish` sends stdin, reads all output and waits for the
 * process to exit. Every stub is kept in `stubs` and destroyed after each test. python3 must be on
 * the PATH, and the stubs folder must sit one level above the working directory.
 */
package com.rentania.upspm.desktop

import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * read-photo, dropbox-link, ms-link and update through their stand-ins (stubs/). pmtool runs as a
 * child JVM, since each service's address comes from an environment variable.
 */
class ServicesCommandsTest {

    /**
     * Every child pmtool run uses tmp/data as its data folder, the same folder the tests open with
     * FileStore.
     */
    @TempDir lateinit var tmp: Path
    /**
     * Holds each stub started in the current test, so stop can end them all even when an assertion
     * fails partway.
     */
    private val stubs = mutableListOf<Process>()

    @AfterEach
    fun stop() = stubs.forEach { it.destroy() }

    /** Starts a stand-in on a free port; returns its base address once it listens. */
    private fun stub(script: String, vararg args: String): String {
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the stub
        // can bind that number.
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder(listOf("python3", "../stubs/$script", "--port", "$port") + args)
            .redirectErrorStream(true).start()
        stubs += p
        // Each stand-in prints its address once it listens.
        assertContains(p.inputStream.bufferedReader().readLine().orEmpty(), "127.0.0.1:$port")
        return "http://127.0.0.1:$port"
    }

    /** pmtool in a child JVM with [env]; [args] after the java command. */
    private fun pmtool(env: Map<String, String>, vararg args: String, jvm: List<String> = emptyList()): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // JVM options in [jvm] go before -cp, so they reach the JVM and not pmtool's own
        // arguments.
        val pb = ProcessBuilder(listOf(java) + jvm + listOf("-cp", System.getProperty("java.class.path"),
            "com.rentania.upspm.desktop.MainKt", "--data", tmp.resolve("data").toString()) + args)
            .redirectErrorStream(true)
        // The given variables are added to the inherited environment, replacing any of the same
        // name.
        pb.environment() += env
        return pb.start()
    }

    private fun Process.finish(input: String = ""): String {
        // Closing stdin after the input gives the child end of file, so a prompt that reads again
        // does not wait forever.
        outputStream.bufferedWriter().use { it.write(input) }
        // All output is read before waitFor, and the wait is capped at 60 seconds.
        val out = inputStream.bufferedReader().readText()
        assertTrue(waitFor(60, TimeUnit.SECONDS))
        return out
    }

    @Test
    fun `read-photo gives a set line that set accepts`() {
        val store = FileStore(tmp.resolve("data").toFile())
        // The visit uses the toshiba-g9000 layout, which decides which readings read-photo asks
        // for.
        store.saveVisit(Visit(id = "v-1", unitId = "u-1", unit = UpsUnit(id = "u-1", parameterLayout = "toshiba-g9000")))
        val photo = tmp.resolve("display.png").toString()
        // A helper script draws a display image showing three readings; exit code 0 is required
        // before the test goes on.
        assertEquals(0, ProcessBuilder("python3", "../stubs/openrouter/make_photo.py", photo,
            "input_volts=486V", "output_volts=480 V", "out_hz=60.0Hz").start().waitFor())
        // The model call goes to the OpenRouter stub at PMTOOL_OPENROUTER_URL; the key only needs
        // to be present.
        val env = mapOf("OPENROUTER_API_KEY" to "k",
            "PMTOOL_OPENROUTER_URL" to stub("openrouter/openrouter_stub.py") + "/api/v1/chat/completions")

        val out = pmtool(env, "read-photo", "v-1", photo).finish()
        // out_hz is not on the G9000 layout: named in the notes, not in the set line.
        assertContains(out, "Model note: not asked for on this layout: out_hz")
        val line = out.lines().single { it.startsWith("Apply with: ") }
        // "480 V" is quoted because it holds a space, so a shell keeps it as one argument.
        assertEquals("Apply with: pmtool set <visitId> p.input_volts=486V p.output_volts=\"480 V\"", line)

        // The line's arguments, as a shell splits them, are ones set takes.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // sh runs "exec "$@"" followed by the apply line's arguments. "sh" fills $0, and the java
        // command with set v-1 fills $@, so the shell splits the pasted pairs just as a user's
        // shell would. exec then replaces sh with java.
        val set = ProcessBuilder("sh", "-c", "exec \"$@\" " + line.substringAfter("<visitId> "), "sh", java,
            "-cp", System.getProperty("java.class.path"), "com.rentania.upspm.desktop.MainKt",
            "--data", tmp.resolve("data").toString(), "set", "v-1").redirectErrorStream(true).start()
        assertEquals("Set 2 value(s) on v-1", set.finish().trim())
        val params = store.loadVisit("v-1").parameters
        assertEquals("486V", params["input_volts"])
        assertEquals("480 V", params["output_volts"])
    }

    @Test
    fun `dropbox-link takes the code from the sign-in page and prints the server lines`() {
        val base = stub("dropbox/dropbox_stub.py", "--root", tmp.resolve("dropbox").toString(),
            "--app-secret", "sec", "--name", "Service Desk", "--email", "desk@example.com")
        // The stub serves the API, content and auth endpoints from the same base address.
        val env = listOf("API", "CONTENT", "AUTH").associate { "PMTOOL_DROPBOX_${it}_URL" to base }
        val p = pmtool(env, "dropbox-link", "app-key", "--secret", "sec")
        val reader = p.inputStream.bufferedReader()
        // The sequence reads lines only until the first one starting with http, leaving the rest
        // of the output for readText below.
        val url = generateSequence { reader.readLine() }.map { it.trim() }.first { it.startsWith("http") }
        // The sign-in page from the stub shows the code inside <pre id=code>; !! fails if the page
        // has none.
        val code = Regex("<pre id=code>(.*?)</pre>").find(URL(url).readText())!!.groupValues[1]
        // Closing stdin after the code tells the command no more input follows.
        p.outputStream.bufferedWriter().use { it.write(code + "\n") }
        val out = reader.readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, p.exitValue(), out)
        assertContains(out, "Linked to: Service Desk, desk@example.com")
        // The command prints ready-to-paste lines for the server settings, with the refresh token
        // the stub issued.
        assertContains(out, "DROPBOX_APP_KEY=app-key\nDROPBOX_APP_SECRET=sec\nDROPBOX_REFRESH_TOKEN=r.")

        // A code the service does not know ends with its answer.
        val bad = pmtool(env, "dropbox-link", "app-key").finish("not-a-code\n")
        assertContains(bad, "Error: Dropbox token call failed (400)")
    }

    @Test
    fun `ms-link --env replaces the MS_ lines and keeps the rest`() {
        // The stub approves the sign-in after half a second and asks for polling every second, so
        // the command waits through at least one pending answer.
        val base = stub("microsoft/microsoft_stub.py", "--interval", "1", "--approve-after", "0.5",
            "--name", "Service Desk", "--email", "desk@example.com", "--state", tmp.resolve("ms.json").toString())
        val envFile = tmp.resolve("server.env").toFile()
        // The MS_ lines sit between two other lines, to show their position is not kept.
        envFile.writeText("DROPBOX_APP_KEY=k\nMS_CLIENT_ID=old\nMS_TENANT=old\nMS_REFRESH_TOKEN=old\nDROPBOX_IMPORT=1\n")
        val out = pmtool(mapOf("PMTOOL_MS_LOGIN_URL" to base, "PMTOOL_MS_GRAPH_URL" to base),
            "ms-link", "client-1", "--tenant", "contoso", "--env", envFile.path).finish()
        assertContains(out, "Linked to: Service Desk, desk@example.com")
        val lines = envFile.readLines()
        // Lines without the MS_ prefix stay in order at the top. The new MS_ lines follow, and the
        // old values are gone.
        assertEquals(listOf("DROPBOX_APP_KEY=k", "DROPBOX_IMPORT=1", "MS_CLIENT_ID=client-1", "MS_TENANT=contoso"),
            lines.take(4))
        // Only the refresh token's presence and a plausible length are checked; its value comes
        // from the stub.
        assertTrue(lines[4].startsWith("MS_REFRESH_TOKEN=") && lines[4].length > 30, lines[4])
        // Exactly five lines, so no old MS_ line survives beside its replacement.
        assertEquals(5, lines.size)
    }

    @Test
    fun `update offers a newer build, declined then downloaded, and says when this one is the newest`() {
        val own = SelfUpdate.own.version
        // A build zip here holds only pmtool/pmtool-build.properties with a version, which is what
        // the update check reads.
        fun build(dir: String, version: String): File {
            val zip = tmp.resolve("$dir/pmtool-$version.zip").toFile().apply { parentFile.mkdirs() }
            ZipOutputStream(zip.outputStream()).use {
                it.putNextEntry(ZipEntry("pmtool/pmtool-build.properties"))
                it.write("version=$version\nhash=0000000\n".toByteArray())
            }
            return zip
        }
        val newer = build("builds", "99.0")
        val env = mapOf("PMTOOL_UPDATE_URL" to stub("update-server/update_stub.py", "--root", newer.parent) + "/app/")
        // user.home points at tmp/home, so the download lands in a Downloads folder inside the
        // test directory.
        val home = tmp.resolve("home").toFile().apply { File(this, "Downloads").mkdirs() }
        val jvm = listOf("-Duser.home=$home")

        // Answering n declines, and the next check confirms nothing was saved.
        assertContains(pmtool(env, "update", jvm = jvm).finish("n\n"),
            "Version 99.0 is ready. Install now? (y/n) Not installed.")
        assertEquals(listOf<String>(), File(home, "Downloads").list()!!.toList())
        assertContains(pmtool(env, "update", jvm = jvm).finish("y\n"), "Saved ${File(home, "Downloads/pmtool-99.0.zip")}")
        // The saved zip must match the served file byte for byte.
        assertTrue(newer.readBytes().contentEquals(File(home, "Downloads/pmtool-99.0.zip").readBytes()))
        // The notice in the box at the interactive start.
        assertContains(pmtool(env, jvm = jvm).finish("quit\n"),
            "A newer UPS PM Tool (Version 99.0) is ready. Type update to install it.")

        // A build with this tool's own version is reported as the newest, not offered.
        val same = build("same", own)
        val sameEnv = mapOf("PMTOOL_UPDATE_URL" to stub("update-server/update_stub.py", "--root", same.parent) + "/app/")
        assertContains(pmtool(sameEnv, "update").finish(), "You have the newest version (Version $own).")
    }
}
