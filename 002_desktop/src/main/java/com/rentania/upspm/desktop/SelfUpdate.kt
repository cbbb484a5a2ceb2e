package com.rentania.upspm.desktop

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import java.util.Properties
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * SelfUpdate: the running tool checks the published version.json so the technician can be told
 * when a newer build exists, and can install it on request.
 *
 * Two kinds of copy update differently.
 *  - Installed: the jpackage image knows its own exe (`jpackage.app-path`), so the installer is
 *    downloaded and run.
 *  - Running from a zip: the current build cannot replace itself while it is running, so the
 *    zip is downloaded and the technician is told the steps to finish.
 */
object SelfUpdate {

    /** Update registries, tried in order. PMTOOL_UPDATE_URL (one base or several, comma-separated,
     *  e.g. a stand-in at http://127.0.0.1:8704/app/) replaces them. */
    val HOSTS = System.getenv("PMTOOL_UPDATE_URL")
        ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        ?.map { if (it.endsWith("/")) it else "$it/" }?.takeIf { it.isNotEmpty() }
        ?: listOf(
        "https://updates-a.example/app/",
        "https://updates-b.example/app/",
    )

    /** The version and commit hash of this build, read from the embedded properties resource. */
    data class Build(val version: String, val hash: String)

    /**
     * exe and zip are paths joined onto base. A size of 0 means unknown and turns off the size
     * check in download.
     */
    data class Published(
        val base: String,
        val version: String,
        val hash: String,
        val exe: String,
        val exeSize: Long,
        val zip: String,
        val zipSize: Long,
    )

    /** Read once. A missing properties file reads as empty values rather than as an error. */
    val own: Build by lazy {
        val props = Properties()
        SelfUpdate::class.java.getResourceAsStream("/pmtool-build.properties")?.use { props.load(it) }
        Build(
            version = props.getProperty("version", "").trim(),
            hash = props.getProperty("hash", "").trim(),
        )
    }

    /**
     * Negative when a is older than b, zero when equal, positive when newer. Missing components
     * read as zero so 1.7 and 1.7.0 compare equal.
     */
    fun compareVersions(a: String, b: String): Int {
        val pa = versionParts(a)
        val pb = versionParts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // Numeric, not text, order: "1.10" vs "1.9" gives [1, 10] vs [1, 9], so 1.10 is newer.
            val diff = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    /**
     * A part that is not a plain number reads as 0, so "1.8-beta" gives [1, 0].
     */
    private fun versionParts(v: String): List<Int> =
        v.trim().split(".").map { it.toIntOrNull() ?: 0 }

    /** True when a published build is one the technician should be offered.
      It needs a version and something to download. A build with the same commit hash as this one
      is never offered; otherwise it is offered when this build has no version or the published
      version is higher. */
    fun offer(own: Build, pub: Published?): Boolean {
        if (pub == null || pub.version.isBlank()) return false
        if (pub.exe.isBlank() && pub.zip.isBlank()) return false
        // A blank own hash skips this check, so a build without a hash relies on the version
        // alone.
        if (own.hash.isNotBlank() && pub.hash == own.hash) return false
        return own.version.isBlank() || compareVersions(pub.version, own.version) > 0
    }

    /** The one line the startup banner uses, or null when there is nothing to say. */
    fun notice(own: Build, pub: Published?): String? = if (offer(own, pub))
        "A newer UPS PM Tool (Version ${pub!!.version}) is ready. Type update to install it."
    else null

    /** Parse version.json. Missing fields read as empty or zero; returns null when the text is
     *  not a JSON object, which the caller treats as "no update info". */
    fun parse(base: String, json: String): Published? = runCatching {
        // jsonObject throws on anything but an object. A field holding an object or array makes
        // jsonPrimitive throw too. Either way runCatching turns the whole file into null.
        val o = Json.parseToJsonElement(json).jsonObject
        Published(
            base = base,
            version = o.str("versionName"),
            hash = o.str("pmtoolHash"),
            exe = o.str("pmtoolExe"),
            exeSize = o.long("pmtoolExeSize"),
            zip = o.str("pmtool"),
            zipSize = o.long("pmtoolSize"),
        )
    }.getOrNull()

    /** Reads version.json from the first registry that answers with a parsable file. */
    fun fetch(hosts: List<String> = HOSTS, timeoutMs: Int = 3000): Published? {
        for (base in hosts) {
            val json = runCatching {
                val c = URI("${base}version.json").toURL().openConnection() as HttpURLConnection
                c.connectTimeout = timeoutMs
                c.readTimeout = timeoutMs
                c.setRequestProperty("Cache-Control", "no-cache")
                try {
                    // A non-200 answer or any exception yields null and the next registry is
                    // tried.
                    if (c.responseCode != 200) null else c.inputStream.use { it.readBytes().decodeToString() }
                } finally {
                    c.disconnect()
                }
            }.getOrNull() ?: continue
            // A reply that does not parse also falls through to the next registry.
            parse(base, json)?.let { return it }
        }
        return null
    }

    /**
      The startup check: start a daemon thread, join with a cap. Returns the notice if it
      finished in time, null otherwise.*/
    fun startupNotice(waitMs: Long = 3500): String? {
        var found: Published? = null
        // Fetch timeouts are under the 3500 ms join, so a slow registry is usually abandoned
        // before the wait ends. As a daemon, a hung check never keeps the JVM alive.
        val t = Thread { found = runCatching { fetch(timeoutMs = 2500) }.getOrNull() }
        t.isDaemon = true
        t.start()
        t.join(waitMs)
        // found is read only after the thread has ended; join then makes its write visible here.
        if (t.isAlive) return null // still checking: say nothing rather than hold the banner
        return notice(own, found)
    }

    // -- Install. --------------------------------------------------------------------------

    /** The exe this image was built to run as, or null when `jpackage.app-path` is not set,
     *  as when running from a zip or class files. */
    private fun installedExe(): String? =
        System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }

    /** The tool dir this copy runs from, when it runs from a zip. */
    private fun zipHome(): File? = runCatching {
        // Two levels up from the jar or class directory holding this class. Null on any failure,
        // and the steps then name no folder.
        File(SelfUpdate::class.java.protectionDomain.codeSource.location.toURI()).parentFile?.parentFile
    }.getOrNull()

    /** Downloads to a name that cannot be mistaken for a finished file, and only renames it in
     *  place once its size matches the expected one. */
    private fun download(url: String, out: File, expected: Long) {
        // Clears a partial file left when an earlier copy threw midway.
        val tmp = File(out.path + ".part").apply { delete() }
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 60000
        try {
            if (c.responseCode != 200) error("the server answered ${c.responseCode} for $url")
            c.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it, 65536) } }
        } finally {
            c.disconnect()
        }
        // With expected 0 any length is accepted.
        if (expected > 0 && tmp.length() != expected) {
            val got = tmp.length()
            tmp.delete()
            error("the download was cut short ($got of $expected bytes). Try update again.")
        }
        // renameTo does not replace an existing file on every platform, so the old one goes first.
        out.delete()
        if (!tmp.renameTo(out)) error("could not save $out")
    }

    /** "You have the newest version (Version 1.8)." Names the version only when it is known,
     *  so the line never reads "Version ." */
    fun newestLine(own: Build): String =
        "You have the newest version" +
            (if (own.version.isNotBlank()) " (Version ${own.version})" else "") + "."

    /**
     * Null, as at end of input, counts as no.
     */
    fun isYes(answer: String?): Boolean =
        when (answer?.trim()?.lowercase(Locale.ROOT)) { "y", "yes" -> true; else -> false }

    /**
     * Runs the update on request. `ask` reads the technician's answer. Returns true only when
     * the installer has been started, false when the tool should keep running on the old build.
     */
    fun run(force: Boolean = false, ask: () -> String? = ::readlnOrNull): Boolean {
        println("Checking for updates...")
        // Longer timeout than at startup, since the technician asked and is waiting.
        val pub = fetch(timeoutMs = 8000)
        if (pub == null) {
            println("Could not reach the update server. Check the internet connection and try again.")
            return false
        }
        // Unless forced, only a build that offer() accepts is installed.
        if (!force && !offer(own, pub)) {
            println(newestLine(own))
            return false
        }
        print("Version ${pub.version} is ready. Install now? (y/n) ")
        // print leaves no newline, so flush before ask blocks or the question may not show.
        System.out.flush()
        val yes = isYes(ask())
        if (!yes) {
            println("Not installed. Type u any time to install it.")
            return false
        }

        println("Installing...")
        val downloads = File(System.getProperty("java.io.tmpdir"))

        val installed = installedExe()
        // An installed copy with no published exe falls through to the zip path.
        if (installed != null && pub.exe.isNotBlank()) {
            val installer = File(downloads, "UPS-PM-Tool-${pub.version}.exe")
            // Whole MiB, truncated: 52428800 bytes shows 50, and under 1 MiB shows 0.
            println("Downloading Version ${pub.version} (${pub.exeSize / 1048576} MB)...")
            download(pub.base + pub.exe, installer, pub.exeSize)
            println("The installer is starting. This window closes now so it can replace the tool.")
            println("When it finishes, open UPS PM Tool from the Start menu again. Your data is not touched.")
            // Output is discarded so the installer never blocks on a full pipe after this process
            // exits.
            ProcessBuilder(installer.path)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Returning true tells the caller the installer has been started.
            return true
        }

        if (pub.zip.isBlank()) {
            println("Version ${pub.version} is only published as an installer. Get it from https://downloads.example")
            return false
        }
        // Falls back to the temp dir when there is no Downloads folder.
        val downloadDir = File(System.getProperty("user.home"), "Downloads").takeIf { it.isDirectory } ?: downloads
        val zipFile = File(downloadDir, "pmtool-${pub.version}.zip")
        println("Downloading Version ${pub.version} (${pub.zipSize / 1048576} MB)...")
        download(pub.base + pub.zip, zipFile, pub.zipSize)

        // This copy is running, so it cannot replace its own jar. Hand over the exact steps
        // instead of leaving a zip sitting in Downloads.
        val home = zipHome()
        println("Saved $zipFile")
        println("This copy runs from a zip, so it cannot replace itself while open. To finish:")
        println("  1. Close this window.")
        if (home != null) {
            // The target is the parent of home, not home itself.
            println("  2. Unzip $zipFile into ${home.parentFile} and choose Replace when Windows asks.")
        } else {
            println("  2. Unzip it over the folder this tool runs from and choose Replace when Windows asks.")
        }
        println("  3. Double-click UPS PM Tool.cmd again. Your data in Documents\\UPS-PM-Data is not touched.")
        println("Easier from now on: install it with the Windows installer from https://downloads.example")
        return false
    }

    private fun JsonObject.str(k: String) =
        this[k]?.jsonPrimitive?.content?.trim().orEmpty()

    private fun JsonObject.long(k: String) =
        str(k).toLongOrNull() ?: 0L
}
