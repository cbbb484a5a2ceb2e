/*
 * Runs the core's Dropbox client against a local Python stub server that serves a temporary folder
 * tree, checking every answer the client gets back. The test seeds the tree, starts the stub on a
 * free port, waits for its first output line, then starts DropboxCalls in a child JVM with the
 * API, content and auth URL variables all pointing at the stub. DropboxCalls signs in by the PKCE
 * code flow, then lists in pages, downloads, uploads, moves, deletes and reads the change feed,
 * printing one line per call. The parent compares those lines in order and then checks what is
 * left on disk.
 */
package com.rentania.upspm.core.dropbox

import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The core's Dropbox file calls against the Dropbox stand-in (stubs/dropbox), as the office
 * server makes them. The addresses come from the environment when the class loads, so the calls
 * run in a child JVM ([DropboxCalls]) started with PMTOOL_DROPBOX_* pointing at the stand-in.
 */
class DropboxTest {

    @Test
    fun `link, list, download, upload, move and delete through the stand-in`(@TempDir tmp: Path) {
        val files = tmp.resolve("files").toFile()
        File(files, "Incoming from app").mkdirs()
        File(files, "Incoming from app/Job 1.docx").writeText("report one")
        File(files, "Incoming from app/Job 2.docx").writeText("report two")
        File(files, "Customers/Acme").mkdirs()
        File(files, "Customers/Acme/Report.docx").writeText("old")

        // Port 0 makes the OS choose a free port; the socket is closed so the stub can bind it.
        val port = ServerSocket(0).use { it.localPort }
        // Page size 2 forces the listing to span two pages, so the continue call is exercised.
        val stub = ProcessBuilder("python3", "../stubs/dropbox/dropbox_stub.py", "--root", files.path,
            "--port", "$port", "--page", "2", "--name", "Service Desk", "--email", "desk@example.com")
            .redirectErrorStream(true).start()
        try {
            // The stand-in prints its address once it listens.
            assertTrue(stub.inputStream.bufferedReader().readLine().orEmpty().contains("stand-in on"))
            val base = "http://127.0.0.1:$port"
            // The same Java binary and classpath let the child load the test classes.
            val child = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "-cp", System.getProperty("java.class.path"), DropboxCalls::class.java.name)
                .redirectErrorStream(true)
            child.environment() += listOf("API", "CONTENT", "AUTH").associate { "PMTOOL_DROPBOX_${it}_URL" to base }
            val run = child.start()
            // The output is read to the end before waiting, so the child never stalls on a full
            // pipe.
            val out = run.inputStream.bufferedReader().readText()
            assertTrue(run.waitFor(60, TimeUnit.SECONDS))
            // The child's full output is the failure message, so a crash shows its stack trace.
            assertEquals(0, run.exitValue(), out)
            assertEquals(
                listOf(
                    "account: Service Desk, desk@example.com",
                    // two to a page: the folder itself (recursive), then its two files
                    "list: /Incoming from app, /Incoming from app/Job 1.docx | more",
                    "list: /Incoming from app/Job 2.docx",
                    "hash matches: true",
                    "download: report one",
                    "upload add: /Customers/Acme/Report (1).docx",
                    "upload overwrite: /Customers/Acme/Report.docx",
                    "move: /Customers/Acme/Job 1.docx",
                    "delete: /Incoming from app/Job 2.docx",
                    "gone: true",
                    "changes: deleted /incoming from app/job 1.docx, deleted /incoming from app/job 2.docx",
                    "missing: Dropbox download failed (409): path/not_found/..",
                ),
                out.trim().lines(), out,
            )
            // The overwrite upload replaced the old report; the earlier non-overwrite upload went
            // to a renamed copy.
            assertEquals("new", File(files, "Customers/Acme/Report.docx").readText())
            assertEquals("report one", File(files, "Customers/Acme/Job 1.docx").readText())
            // After the move and the delete the incoming folder is empty.
            assertEquals(listOf<String>(), File(files, "Incoming from app").list()!!.toList())
        } finally {
            // The stub is stopped even when an assertion fails.
            stub.destroy()
        }
    }
}

/** The office server's calls, in the child JVM; prints what each gives back. */
object DropboxCalls {
    /**
     * JvmStatic gives the object a static main, so it can be started as a class name.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        // The same verifier goes to the authorize URL and to the code exchange, as PKCE requires.
        val verifier = Dropbox.pkceVerifier()
        val page = URL(Dropbox.authorizeUrl("app-key", verifier)).readText()
        // The auth code is scraped from the stub's page; the !! fails the run if the page lacks
        // it.
        val code = Regex("<pre id=code>(.*?)</pre>").find(page)!!.groupValues[1]
        val dbx = Dropbox("app-key", Dropbox.exchangeCode("app-key", code, verifier))
        println("account: ${dbx.accountName()}")

        var p = dbx.listFolder("/Incoming from app", recursive = true)
        println("list: ${p.entries.joinToString { it.pathDisplay }}${if (p.hasMore) " | more" else ""}")
        p = dbx.listFolderContinue(p.cursor)
        println("list: ${p.entries.joinToString { it.pathDisplay }}${if (p.hasMore) " | more" else ""}")
        // This cursor marks the end of the listing, so the later continue call reports only the
        // changes made after it.
        val cursor = p.cursor

        // The path is in lower case while the files are mixed case, so the download relies on
        // case-insensitive lookup.
        val bytes = dbx.download("/incoming from app/job 1.docx")
        println("hash matches: ${dbx.metadata("/Incoming from app/Job 1.docx")!!.contentHash == dbx.contentHash(bytes)}")
        println("download: ${String(bytes)}")
        println("upload add: ${dbx.upload("/Customers/Acme/Report.docx", "new".toByteArray()).pathDisplay}")
        println("upload overwrite: ${dbx.upload("/Customers/Acme/Report.docx", "new".toByteArray(), overwrite = true).pathDisplay}")
        println("move: ${dbx.move("/Incoming from app/Job 1.docx", "/Customers/Acme/Job 1.docx").pathDisplay}")
        println("delete: ${dbx.delete("/Incoming from app/Job 2.docx").pathDisplay}")
        println("gone: ${dbx.metadata("/Incoming from app/Job 2.docx") == null}")
        // The deletions reported include the moved file, listed under its old lower-case path.
        println("changes: ${dbx.listFolderContinue(cursor).entries.filter { it.isDeleted }.joinToString { "deleted ${it.pathLower}" }}")
        // A failed download surfaces as an exception whose message carries the status and error
        // path.
        println("missing: ${runCatching { dbx.download("/nothing.docx") }.exceptionOrNull()?.message}")
    }
}
