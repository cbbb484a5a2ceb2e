package com.rentania.upspm.core.ms

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.jvm.Synchronized
import kotlin.jvm.Volatile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Minimal Microsoft identity platform and Graph client over plain HttpURLConnection. Auth is a
 * refresh token for one account, bound to an app (client) id and a tenant, obtained once with
 * the OAuth2 device-code flow in the companion (`pmtool ms-link`). One instance shares a single
 * access token across threads.
 *
 * The sign-in and Graph addresses are the real ones unless PMTOOL_MS_LOGIN_URL or
 * PMTOOL_MS_GRAPH_URL name another base (a stand-in such as http://127.0.0.1:8703).
 */
class MicrosoftGraph(
    private val clientId: String,
    private val tenant: String,
    private val refreshToken: String,
) {
    /** What the device-code request hands back: the code to type and where to type it. */
    data class DeviceCode(
        val userCode: String,
        val verificationUri: String,
        val expiresInSeconds: Int,
        /** The code the token endpoint is polled with; never shown to the user. */
        val deviceCode: String,
        /** Seconds to wait between polls. */
        val interval: Int = 5,
        /** The sign-in text the service suggests showing, if any. */
        val message: String = "",
    )

    class GraphException(message: String) : Exception(message)

    // --- auth ---

    @Volatile private var accessToken = ""
    @Volatile private var accessExpiresAt = 0L

    /**
     * Synchronized so concurrent callers with an expired token trigger one refresh, not one each.
     * The service may rotate the refresh token; the one this instance was built with stays valid
     * for its lifetime, so the new one is not kept.
     */
    @Synchronized
    private fun token(): String {
        // The cached token is reused only while more than 60 seconds remain before expiry.
        if (accessToken.isNotBlank() && System.currentTimeMillis() < accessExpiresAt - 60_000) {
            return accessToken
        }
        val reply = parse(postForm(tokenUrl(tenant), mapOf(
            "grant_type" to "refresh_token",
            "client_id" to clientId,
            "refresh_token" to refreshToken,
            "scope" to SCOPES,
        )))
        reply.error()?.let { throw GraphException("Microsoft token refresh failed: $it") }
        accessToken = reply.str("access_token")
            ?: throw GraphException("no access token in refresh reply")
        // With no usable expires_in the token is assumed to last an hour.
        accessExpiresAt = System.currentTimeMillis() +
            (reply.str("expires_in")?.toLongOrNull() ?: 3600) * 1000
        return accessToken
    }

    /** GET a Graph path (under /v1.0/) and return the JSON reply; throws with Graph's message. */
    private fun get(path: String): JsonObject {
        val conn = URL("${GRAPH_BASE}/v1.0/$path").openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Authorization", "Bearer ${token()}")
        conn.setRequestProperty("Accept", "application/json")
        val code = conn.responseCode
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        val text = stream?.readBytes()?.let { String(it, Charsets.UTF_8) }.orEmpty()
        if (code >= 400) {
            // Graph nests its message under error.message; a body without it is quoted raw.
            val msg = runCatching {
                json.parseToJsonElement(text).jsonObject["error"]?.jsonObject?.str("message")
            }.getOrNull() ?: text.take(300)
            throw GraphException("Graph $path failed ($code): $msg")
        }
        return json.parseToJsonElement(text).jsonObject
    }

    /** Name and e-mail of the linked account, comma-joined (GET /me). */
    fun accountName(): String {
        val me = get("me")
        val name = me.str("displayName").orEmpty()
        // Work accounts may have no mail; the sign-in name is an address too.
        val email = me.str("mail")?.takeIf { it.isNotBlank() } ?: me.str("userPrincipalName").orEmpty()
        return listOf(name, email).filter { it.isNotBlank() }.joinToString(", ")
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Offline access gives the refresh token; the rest is what the office server uses. */
        const val SCOPES = "offline_access User.Read Files.ReadWrite"

        private val LOGIN_BASE = env("PMTOOL_MS_LOGIN_URL", "https://login.microsoftonline.com")
        private val GRAPH_BASE = env("PMTOOL_MS_GRAPH_URL", "https://graph.microsoft.com")

        private const val DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"

        private fun env(name: String, default: String): String =
            System.getenv(name)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: default

        private fun tokenUrl(tenant: String) = "$LOGIN_BASE/${tenant.enc()}/oauth2/v2.0/token"

        /** Asks for a device code: the user then signs in on any device with [DeviceCode.userCode]. */
        fun startDeviceCode(clientId: String, tenant: String): DeviceCode {
            val reply = parse(postForm("$LOGIN_BASE/${tenant.enc()}/oauth2/v2.0/devicecode",
                mapOf("client_id" to clientId, "scope" to SCOPES)))
            reply.error()?.let { throw GraphException("Microsoft sign-in refused the device code request: $it") }
            return DeviceCode(
                userCode = reply.str("user_code") ?: throw GraphException("no user code in reply"),
                // Older endpoints name it verification_url.
                verificationUri = reply.str("verification_uri") ?: reply.str("verification_url")
                    ?: "https://microsoft.com/devicelogin",
                expiresInSeconds = reply.str("expires_in")?.toIntOrNull() ?: 900,
                deviceCode = reply.str("device_code") ?: throw GraphException("no device code in reply"),
                interval = reply.str("interval")?.toIntOrNull()?.coerceAtLeast(1) ?: 5,
                message = reply.str("message").orEmpty(),
            )
        }

        /**
         * Polls the token endpoint until the user has signed in and approved, and returns the
         * refresh token. Pending polls wait the interval (longer after slow_down); a declined or
         * expired code, or the code's lifetime running out, throws.
         */
        fun waitForSignIn(clientId: String, tenant: String, code: DeviceCode): String {
            val deadline = System.currentTimeMillis() + code.expiresInSeconds * 1000L
            var interval = code.interval
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(interval * 1000L)
                val reply = parse(postForm(tokenUrl(tenant), mapOf(
                    "grant_type" to DEVICE_GRANT,
                    "client_id" to clientId,
                    "device_code" to code.deviceCode,
                )))
                when (reply.str("error")) {
                    null -> return reply.str("refresh_token")
                        ?: throw GraphException("signed in, but no refresh token came back (is offline_access allowed?)")
                    "authorization_pending" -> continue
                    // The service asks for a longer pause; RFC 8628 adds five seconds.
                    "slow_down" -> interval += 5
                    "authorization_declined" -> throw GraphException("the sign-in was declined")
                    "expired_token" -> throw GraphException("the code expired before sign-in; run ms-link again")
                    else -> throw GraphException("Microsoft sign-in failed: ${reply.error()}")
                }
            }
            throw GraphException("the code expired before sign-in; run ms-link again")
        }

        private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")

        private fun JsonObject.str(k: String): String? = this[k]?.jsonPrimitive?.content

        /** "error: description" when the reply is an OAuth error, else null. */
        private fun JsonObject.error(): String? = str("error")?.let { e ->
            listOfNotNull(e, str("error_description")?.lineSequence()?.firstOrNull()).joinToString(": ")
        }

        private fun parse(text: String): JsonObject = runCatching { json.parseToJsonElement(text).jsonObject }
            .getOrElse { throw GraphException("not a JSON reply: ${text.take(200)}") }

        /**
         * Posts a form and returns the body. OAuth errors come back as 400 with a JSON body,
         * which is returned for the caller to read; other failures throw.
         */
        private fun postForm(url: String, form: Map<String, String>): String {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 20_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { os ->
                os.write(form.entries.joinToString("&") { (k, v) -> k.enc() + "=" + v.enc() }
                    .toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.readBytes()?.let { String(it, Charsets.UTF_8) }.orEmpty()
            if (code >= 400 && !text.trimStart().startsWith("{"))
                throw GraphException("Microsoft sign-in call failed ($code): ${text.take(300)}")
            return text
        }
    }
}
