/*
 * Wraps Dropbox HTTP API v2 calls for listing, searching, moving, deleting, downloading and
 * uploading files, and turns the JSON replies into Entry and Page values. Every request first gets
 * a bearer token from token(), which renews it through postForm when the cached one is near
 * expiry. Calls that use the path root run ensureRoot before building the request, so the
 * namespace header is known before it is set. RPC calls go through rpcRaw and file content through
 * download and upload; all three pass HTTP 429 replies to pausing, which sleeps and re-enters the
 * same method. The companion builds the PKCE authorization URL and trades the returned code for
 * the refresh token that an instance is created with.
 */
package com.rentania.upspm.core.dropbox

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.jvm.Synchronized
import kotlin.jvm.Volatile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Minimal Dropbox API v2 client over plain HttpURLConnection. Auth is a refresh token
 * bound to an app key, obtained via the PKCE helpers in the companion. One instance
 * shares a single access token across threads.
 *
 * Calls that need it send a Dropbox-API-Path-Root header for the account's root
 * namespace, so team accounts resolve paths against the team root.
 */
class Dropbox(
    private val appKey: String,
    private val refreshToken: String,
    /** Optional client secret; blank = public client. */
    private val appSecret: String = "",
) {
    /**
     * String fields are empty and size is 0 when the reply lacks the key, so blank values mean
     * missing, not a real empty name or hash.
     */
    data class Entry(
        val isFolder: Boolean,
        val name: String,
        val pathLower: String,
        val pathDisplay: String,
        val contentHash: String = "",
        val size: Long = 0,
        val serverModified: String = "",
        val isDeleted: Boolean = false,
    )

    /**
     * Pass cursor to listFolderContinue while hasMore is true to get the rest of a listing.
     */
    data class Page(
        val entries: List<Entry>,
        val cursor: String,
        val hasMore: Boolean,
    )

    class DropboxException(message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true }

    // --- auth ---

    @Volatile private var accessToken = ""
    /**
     * Epoch milliseconds; the initial 0 together with the blank token forces a refresh on the
     * first call.
     */
    @Volatile private var accessExpiresAt = 0L

    /**
     * Synchronized so only one thread refreshes at a time; a thread that waited then sees the
     * fresh token in the check below and returns it without a second request.
     */
    @Synchronized
    private fun token(): String {
        // A token is reused until 60 seconds before it expires, for example with expires_in 14400
        // a refresh happens after 14340 seconds.
        if (accessToken.isNotBlank() && System.currentTimeMillis() < accessExpiresAt - 60_000) {
            return accessToken
        }
        // client_secret is added to the form only when one was given.
        val form = mapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to appKey,
        ) + (if (appSecret.isNotBlank()) mapOf("client_secret" to appSecret) else emptyMap())
        val reply = json.parseToJsonElement(postForm(TOKEN_URL, form)).jsonObject
        accessToken = reply["access_token"]?.jsonPrimitive?.content
            ?: throw DropboxException("no access token in refresh reply")
        // A missing or non-numeric expires_in falls back to 14400 seconds.
        accessExpiresAt = System.currentTimeMillis() +
            (reply["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 14_400) * 1000
        return accessToken
    }

    // --- namespace root ---

    @Volatile private var pathRootHeader: String? = null
    /**
     * Set only after pathRootHeader is written, so a thread that reads true also sees the header.
     * Without a lock, concurrent first calls may each fetch the account, and the later write wins.
     */
    @Volatile private var rootResolved = false

    private fun ensureRoot() {
        if (rootResolved) return
        // withRoot = false keeps this call from re-entering ensureRoot. If it throws, rootResolved
        // stays false and the next call tries again.
        val acct = rpcRaw("users/get_current_account", "null", withRoot = false)
        val rootInfo = acct["root_info"]?.jsonObject
        val tag = rootInfo?.get(".tag")?.jsonPrimitive?.content
        val rootNs = rootInfo?.get("root_namespace_id")?.jsonPrimitive?.content
        val homeNs = rootInfo?.get("home_namespace_id")?.jsonPrimitive?.content
        // The header is sent only when a root namespace id exists and the account is tagged team
        // or its root differs from its home namespace; otherwise null means no header is added.
        pathRootHeader = if (rootNs != null && (tag == "team" || rootNs != homeNs)) {
            """{".tag": "root", "root": "$rootNs"}"""
        } else null
        rootResolved = true
    }

    /** Name, e-mail and team of the linked account, comma-joined. */
    fun accountName(): String {
        // Fetched fresh on every call, not cached. Blank parts are dropped, so an account without
        // a team yields "name, email".
        val acct = rpcRaw("users/get_current_account", "null", withRoot = false)
        val name = acct["name"]?.jsonObject?.get("display_name")?.jsonPrimitive?.content.orEmpty()
        val email = acct["email"]?.jsonPrimitive?.content.orEmpty()
        val team = acct["team"]?.jsonObject?.get("name")?.jsonPrimitive?.content
        return listOfNotNull(name.takeIf { it.isNotBlank() }, email.takeIf { it.isNotBlank() },
            team?.let { "team $it" }).joinToString(", ")
    }

    // --- rate-limit retry helper ---

    private fun <T> pausing(conn: HttpURLConnection, attempt: Int, retry: () -> T): T? {
        // Only 429 is retried, and only while attempt is 0 to 2, so at most four requests in all.
        // After that it returns null and the caller handles the 429 as an error. Retry-After
        // seconds are clamped to 1..120 and default to 10, and the sleep blocks the calling
        // thread.
        if (conn.responseCode == 429 && attempt < 3) {
            val wait = (conn.getHeaderField("Retry-After")?.toLongOrNull() ?: 10).coerceIn(1, 120)
            Thread.sleep(wait * 1000)
            return retry()
        }
        return null
    }

    // --- api ---

    /** RPC call with string args; throws DropboxException with the API error summary. */
    private fun rpcRaw(
        endpoint: String,
        body: String,
        withRoot: Boolean = true,
        attempt: Int = 0,
    ): JsonObject {
        // Runs before the header is read below, so the first call already carries the resolved
        // root.
        if (withRoot) ensureRoot()
        val conn = URL("$API_BASE$endpoint").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 20_000
        conn.readTimeout = 120_000
        conn.setRequestProperty("Authorization", "Bearer ${token()}")
        conn.setRequestProperty("Content-Type", "application/json")
        if (withRoot) pathRootHeader?.let { conn.setRequestProperty("Dropbox-API-Path-Root", it) }
        // The body must be written before responseCode is read, because reading it sends the
        // request.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // A non-null result comes from a retried call and is returned as is; null means no retry,
        // so the first reply is processed.
        pausing(conn, attempt) { rpcRaw(endpoint, body, withRoot, attempt + 1) }?.let { return it }
        val code = conn.responseCode
        // errorStream may be null, which leaves text empty.
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        val text = stream?.readBytes()?.let { String(it, Charsets.UTF_8) }.orEmpty()
        // The message uses the API's error_summary when the body parses, or else the first 300
        // characters of the raw reply.
        if (code >= 400) {
            val summary = runCatching {
                json.parseToJsonElement(text).jsonObject["error_summary"]?.jsonPrimitive?.content
            }.getOrNull() ?: text.take(300)
            throw DropboxException("Dropbox $endpoint failed (${code}): $summary")
        }
        return json.parseToJsonElement(text).jsonObject
    }

    /**
     * .tag decides the kind: "folder" sets isFolder, "deleted" sets isDeleted, and any other tag
     * leaves both false. A size that does not parse becomes 0.
     */
    private fun entry(o: JsonObject): Entry {
        fun s(k: String) = o[k]?.jsonPrimitive?.content.orEmpty()
        return Entry(
            isFolder = s(".tag") == "folder",
            name = s("name"),
            pathLower = s("path_lower"),
            pathDisplay = s("path_display"),
            contentHash = s("content_hash"),
            size = s("size").toLongOrNull() ?: 0,
            serverModified = s("server_modified"),
            isDeleted = s(".tag") == "deleted",
        )
    }

    /**
     * A missing entries array gives an empty list, and a missing has_more gives false, so paging
     * stops.
     */
    private fun page(o: JsonObject): Page = Page(
        entries = (o["entries"] as? JsonArray)
            ?.map { entry(it.jsonObject) } ?: emptyList(),
        cursor = o["cursor"]?.jsonPrimitive?.content.orEmpty(),
        hasMore = o["has_more"]?.jsonPrimitive?.boolean ?: false,
    )

    /** List a folder; a path of "/" is sent as "" (the root). */
    fun listFolder(path: String, recursive: Boolean): Page {
        val body = buildJsonObject {
            // Other paths are sent unchanged.
            put("path", if (path == "/") "" else path)
            put("recursive", recursive)
            put("include_deleted", false)
            // At most 2000 entries per page; larger folders need listFolderContinue.
            put("limit", 2000)
        }.toString()
        return page(rpcRaw("files/list_folder", body))
    }

    fun listFolderContinue(cursor: String): Page {
        val body = buildJsonObject { put("cursor", cursor) }.toString()
        return page(rpcRaw("files/list_folder/continue", body))
    }

    fun delete(path: String): Entry {
        val body = buildJsonObject { put("path", path) }.toString()
        // Throws if the reply has no metadata object.
        return entry(rpcRaw("files/delete_v2", body)["metadata"]!!.jsonObject)
    }

    fun move(from: String, to: String, autorename: Boolean = true): Entry {
        val body = buildJsonObject {
            put("from_path", from)
            put("to_path", to)
            put("autorename", autorename)
            put("allow_ownership_transfer", false)
        }.toString()
        return entry(rpcRaw("files/move_v2", body)["metadata"]!!.jsonObject)
    }

    /**
     * Every failure, including not found, auth and network errors, becomes null, so callers cannot
     * tell them apart.
     */
    fun metadata(path: String): Entry? = runCatching {
        val body = buildJsonObject { put("path", path) }.toString()
        entry(rpcRaw("files/get_metadata", body))
    }.getOrNull()

    /** Find folders whose name matches the query, searching under root. */
    fun searchFolders(query: String, root: String): List<Entry> {
        val body = buildJsonObject {
            put("query", query)
            put("options", buildJsonObject {
                put("path", root)
                // At most 50 matches are requested; filtering to folders afterwards can leave
                // fewer.
                put("max_results", 50)
                put("file_status", "active")
                put("filename_only", true)
            })
        }.toString()
        val res = rpcRaw("files/search_v2", body)
        val matches = res["matches"] as? JsonArray ?: return emptyList()
        return matches.mapNotNull { m ->
            val md = m.jsonObject["metadata"]?.jsonObject?.get("metadata")?.jsonObject
                ?: return@mapNotNull null
            entry(md)
        }.filter { it.isFolder }
    }

    fun download(path: String, attempt: Int = 0): ByteArray {
        // No request body is written here; the path goes in the Dropbox-API-Arg header.
        ensureRoot()
        val conn = URL("${CONTENT_BASE}files/download").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 20_000
        conn.readTimeout = 300_000
        conn.setRequestProperty("Authorization", "Bearer ${token()}")
        conn.setRequestProperty("Dropbox-API-Arg", buildJsonObject { put("path", path) }.toString())
        pathRootHeader?.let { conn.setRequestProperty("Dropbox-API-Path-Root", it) }
        pausing(conn, attempt) { download(path, attempt + 1) }?.let { return it }
        val code = conn.responseCode
        if (code >= 400) {
            val text = conn.errorStream?.readBytes()?.let { String(it, Charsets.UTF_8) }.orEmpty()
            val summary = runCatching {
                json.parseToJsonElement(text).jsonObject["error_summary"]?.jsonPrimitive?.content
            }.getOrNull() ?: text.take(300)
            throw DropboxException("Dropbox download failed (${code}): $summary")
        }
        // The whole file is read into memory.
        return conn.inputStream.use { it.readBytes() }
    }

    fun upload(path: String, bytes: ByteArray, overwrite: Boolean = false, attempt: Int = 0): Entry {
        ensureRoot()
        val conn = URL("${CONTENT_BASE}files/upload").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 20_000
        conn.readTimeout = 300_000
        conn.setRequestProperty("Authorization", "Bearer ${token()}")
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        conn.setRequestProperty("Dropbox-API-Arg", buildJsonObject {
            put("path", path)
            // Without overwrite, mode add with autorename stores a name clash as a renamed copy;
            // with overwrite, the file at path is replaced and no rename happens.
            put("mode", if (overwrite) "overwrite" else "add")
            put("autorename", !overwrite)
            put("mute", false)
        }.toString())
        pathRootHeader?.let { conn.setRequestProperty("Dropbox-API-Path-Root", it) }
        // A 429 retry writes the whole array again on a new connection.
        conn.outputStream.use { it.write(bytes) }
        pausing(conn, attempt) { upload(path, bytes, overwrite, attempt + 1) }?.let { return it }
        val code = conn.responseCode
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        val text = stream?.readBytes()?.let { String(it, Charsets.UTF_8) }.orEmpty()
        if (code >= 400) {
            val summary = runCatching {
                json.parseToJsonElement(text).jsonObject["error_summary"]?.jsonPrimitive?.content
            }.getOrNull() ?: text.take(300)
            throw DropboxException("Dropbox upload failed (${code}): $summary")
        }
        return entry(json.parseToJsonElement(text).jsonObject)
    }

    /**
     * Dropbox content hash: SHA-256 of each 4 MiB block, concatenated,
     * SHA-256 of the concatenation, hex.
     */
    fun contentHash(bytes: ByteArray): String {
        // A 10 MiB input gives blocks of 4, 4 and 2 MiB, so the outer digest covers three 32-byte
        // inner hashes, or 96 bytes.
        val block = 4 * 1024 * 1024
        val outer = MessageDigest.getInstance("SHA-256")
        var offset = 0
        while (offset < bytes.size) {
            val len = minOf(block, bytes.size - offset)
            val h = MessageDigest.getInstance("SHA-256").digest(
                bytes.copyOfRange(offset, offset + len),
            )
            outer.update(h)
            offset += len
        }
        // For empty input the loop never runs, so the outer digest is taken over the SHA-256 of
        // zero bytes.
        if (bytes.isEmpty()) {
            outer.update(MessageDigest.getInstance("SHA-256").digest(ByteArray(0)))
        }
        // Lowercase hex, always 64 characters.
        return outer.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        // The real addresses unless PMTOOL_DROPBOX_API_URL, PMTOOL_DROPBOX_CONTENT_URL or
        // PMTOOL_DROPBOX_AUTH_URL name another base (a stand-in such as http://127.0.0.1:8702).
        private val API_HOST = env("PMTOOL_DROPBOX_API_URL", "https://api.dropboxapi.com")
        /**
         * Bases end in "/2/" so endpoint names are appended directly.
         */
        private val API_BASE = "$API_HOST/2/"
        private val CONTENT_BASE = env("PMTOOL_DROPBOX_CONTENT_URL", "https://content.dropboxapi.com") + "/2/"
        val AUTH_URL = env("PMTOOL_DROPBOX_AUTH_URL", "https://www.dropbox.com") + "/oauth2/authorize"
        val TOKEN_URL = "$API_HOST/oauth2/token"

        private fun env(name: String, default: String): String =
            System.getenv(name)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: default

        // --- OAuth PKCE helpers ---

        /** A random PKCE code verifier (URL-safe, high-entropy). */
        fun pkceVerifier(): String {
            // 48 random bytes encode to exactly 64 URL-safe Base64 characters without padding.
            val bytes = ByteArray(48)
            SecureRandom().nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        /**
         * S256 challenge: URL-safe Base64 without padding of the SHA-256 of the ASCII verifier. It
         * must be built from the same verifier later passed to exchangeCode.
         */
        fun pkceChallenge(verifier: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII))
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        }

        /** Authorization URL; offline access -> a refresh token. */
        fun authorizeUrl(appKey: String, verifier: String): String =
            "$AUTH_URL?client_id=${appKey.enc()}&response_type=code" +
                "&token_access_type=offline&code_challenge=${pkceChallenge(verifier).enc()}" +
                "&code_challenge_method=S256"

        /** Exchange the one-time code for a long-lived refresh token. */
        fun exchangeCode(appKey: String, code: String, verifier: String, appSecret: String = ""): String {
            // The code is trimmed so whitespace pasted with it is not sent.
            val form = mapOf(
                "code" to code.trim(),
                "grant_type" to "authorization_code",
                "client_id" to appKey,
                "code_verifier" to verifier,
            ) + (if (appSecret.isNotBlank()) mapOf("client_secret" to appSecret) else emptyMap())
            val reply = postForm(TOKEN_URL, form)
            // A local parser is used because the companion has no access to the instance's json
            // field.
            val obj = Json { ignoreUnknownKeys = true }.parseToJsonElement(reply).jsonObject
            return obj["refresh_token"]?.jsonPrimitive?.content
                ?: throw DropboxException("no refresh token in reply: ${reply.take(200)}")
        }

        /**
         * Form encoding in UTF-8, so a space becomes "+".
         */
        private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")

        private fun postForm(url: String, form: Map<String, String>): String {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 20_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { os ->
                os.write(
                    form.entries.joinToString("&") { (k, v) -> k.enc() + "=" + v.enc() }
                        .toByteArray(Charsets.UTF_8),
                )
            }
            // Reading the code sends the request. Unlike the instance calls, a 429 here is not
            // retried and fails like any other error.
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.readBytes()?.let { String(it, Charsets.UTF_8) }.orEmpty()
            if (code >= 400) throw DropboxException("Dropbox token call failed ($code): ${text.take(300)}")
            return text
        }
    }
}
