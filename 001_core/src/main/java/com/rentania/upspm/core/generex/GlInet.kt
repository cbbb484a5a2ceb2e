package com.rentania.upspm.core.generex

import java.io.IOException
import java.security.MessageDigest
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * The LAN change of the routers that run GL.iNet's own firmware. The interface is JSON-RPC
 * at /rpc, every call travels as {"method":"call","params":[sid,module,function,{data}]},
 * the session key comes out of challenge and login, and the login hash is computed with
 * MD5 or SHA256 depending on the hash-method that came back.
 *
 * The administrative call is `lan set_config`.
 */
class GlInet(private val http: CardHttp, val host: String, private val port: Int = 80) {

    data class Challenge(val alg: Int, val salt: String, val nonce: String, val hashMethod: String = "md5")

    data class Info(val model: String, val firmware: String, val vendor: String, val mac: String = "") {
        /** True when the firmware's major version is 4 or later. */
        val v4: Boolean get() = firmware.trim().substringBefore('.').toIntOrNull()?.let { it >= 4 } == true
    }

    /**
     * A lan reading. `raw` is the interface object that came out of the router; `changedTo`
     * overlays it with the typed fields of the new reading.
     */
    data class Lan(
        val ip: String,
        val netmask: String,
        val start: String,
        val end: String,
        val raw: JsonObject = JsonObject(emptyMap()),
    ) {
        val values: List<String> get() = listOf(ip, netmask, start, end)

        /**
         * Keys of raw not named here pass through unchanged; the four typed fields of the new
         * reading win over the same keys in raw, because the right side of the map plus replaces
         * duplicates.
         */
        fun changedTo(to: Lan): JsonObject =
            JsonObject(raw + mapOf(
                "ip" to JsonPrimitive(to.ip),
                "netmask" to JsonPrimitive(to.netmask),
                "start" to JsonPrimitive(to.start),
                "end" to JsonPrimitive(to.end),
            ))
    }

    data class SetResult(val answered: Boolean)

    class GlError(val code: Int, message: String) : java.io.IOException(message)

    /**
     * Port 80 is left out of the url so the default form stays plain; any other port is written
     * explicitly.
     */
    private val url = if (port == 80) "http://$host/rpc" else "http://$host:$port/rpc"
    private var id = 0

    /** One rpc envelope. Any transport or protocol error throws. */
    private fun rpc(method: String, params: JsonElement): JsonElement? {
        val body = buildJsonObject {
            put("jsonrpc", "2.0")
            // The id only increases within this instance and is not synchronized, so one instance
            // should not be shared across threads.
            put("id", ++id)
            put("method", method)
            put("params", params)
        }
        val r = http.postJson(url, body.toString())
        if (!r.ok) throw GlError(r.status, "the router answered http ${r.status}")
        // Any parse failure, or valid JSON that is not an object (an array, a bare string), ends
        // up here as the same "not json" error with code -1.
        val obj = runCatching { json.parseToJsonElement(r.body) as? JsonObject }.getOrNull()
            ?: throw GlError(-1, "the router's answer was not json")
        (obj["error"] as? JsonObject)?.let { e ->
            throw GlError((e["code"] as? JsonPrimitive)?.intOrNull ?: -1,
                (e["message"] as? JsonPrimitive)?.contentOrNull ?: "router error")
        }
        val res = obj["result"]
        // A result object can carry its own err_code even when the envelope has no error; only a
        // nonzero code counts as failure, and a code that is not an integer is read as -1 and also
        // fails.
        if (res is JsonObject) res["err_code"]?.let { ec ->
            val code = (ec as? JsonPrimitive)?.intOrNull ?: -1
            if (code != 0) throw GlError(code,
                (res["err_msg"] as? JsonPrimitive)?.contentOrNull ?: "router error $code")
        }
        return res
    }

    fun challenge(user: String = "root"): Challenge {
        val r = rpc("challenge", buildJsonObject { put("username", JsonPrimitive(user)) })
            as? JsonObject ?: throw GlError(-1, "no challenge")
        return Challenge(
            alg = r.str("alg")?.toIntOrNull() ?: 1,
            salt = r.str("salt") ?: throw GlError(-1, "no salt"),
            nonce = r.str("nonce") ?: throw GlError(-1, "no nonce"),
            hashMethod = r.str("hash-method") ?: "md5",
        )
    }

    /** login(hash) -> sid. The hash uses the algorithm that comes back in challenge.hashMethod. */
    fun login(password: String, user: String = "root"): String {
        val c = challenge(user)
        val key = UnixCrypt.crypt(password, c.alg, c.salt)
        val hash = loginHash(user, key, c.nonce, c.hashMethod)
        val r = rpc("login", buildJsonObject {
            put("username", JsonPrimitive(user))
            put("hash", JsonPrimitive(hash))
        }) as? JsonObject
        return (r?.get("sid") as? JsonPrimitive)?.contentOrNull
            ?: throw GlError(-1, "no sid")
    }

    /** call(sid, module, function, data) -> result. */
    fun call(sid: String, module: String, function: String, params: JsonObject? = null): JsonElement? {
        val p = buildJsonArray {
            add(JsonPrimitive(sid))
            add(JsonPrimitive(module))
            add(JsonPrimitive(function))
            if (params != null) add(params)
        }
        return rpc("call", p)
    }

    fun info(sid: String): Info {
        val r = call(sid, "system", "get_info") as? JsonObject ?: JsonObject(emptyMap())
        return Info(
            model = r.str("model") ?: "",
            firmware = r.str("firmware_version") ?: "",
            vendor = r.str("vendor") ?: "",
            mac = r.str("mac") ?: "",
        )
    }

    /** The lan interface from `lan get_config_list`: the one named "lan", else the first one. */
    fun lan(sid: String): Lan? {
        val r = call(sid, "lan", "get_config_list", JsonObject(emptyMap())) as? JsonObject ?: return null
        val ifaces = (r["interfaces"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        // An interface named "lan" is preferred; otherwise the first object in the list is taken,
        // and an empty list gives null.
        val lan = ifaces.firstOrNull { it.str("interface") == "lan" } ?: ifaces.firstOrNull()
            ?: return null
        return Lan(
            ip = lan.str("ip") ?: "",
            netmask = lan.str("netmask") ?: "",
            start = lan.str("start") ?: "",
            end = lan.str("end") ?: "",
            raw = lan,
        )
    }

    /**
     * Writes the lan config with `lan set_config`. An error the router reports goes up as a
     * GlError; any other IO failure gives an unanswered result.
     */
    fun setLan(sid: String, config: JsonObject): SetResult = try {
        call(sid, "lan", "set_config", config)
        SetResult(true)
    } catch (e: GlError) {
        // GlError extends IOException, so this clause must stay ahead of the IOException one;
        // without it a router refusal would be caught below and reported as an unanswered result.
        throw e // the router refused -- it goes up as a failure to the caller
    } catch (_: java.io.IOException) {
        SetResult(false) // no answer came back
    }

    /**
     * The ips the router reports in its arp list and its client list, without blanks or
     * repeats. A list that cannot be read counts as empty.
     */
    fun neighbors(sid: String): List<String> {
        // Each list is read on its own, so a failure in one, including a thrown GlError, still
        // leaves the other's ips in the result.
        val arp = runCatching {
            (call(sid, "network", "get_arp_list") as? JsonObject)
                ?.get("entries") as? JsonArray
        }.getOrNull().orEmpty()
        val clients = runCatching {
            (call(sid, "clients", "get_list", JsonObject(emptyMap())) as? JsonObject)
                ?.get("clients") as? JsonArray
        }.getOrNull().orEmpty()
        // Entries without a string ip, and blank ips, are dropped; distinct keeps the first
        // occurrence, so arp ips come before client ips.
        return (arp + clients).mapNotNull { (it as? JsonObject)?.str("ip") }
            .filter { it.isNotBlank() }.distinct()
    }

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

    companion object {
        // ignoreUnknownKeys has no effect on parseToJsonElement; isLenient lets it accept unquoted
        // strings and keys.
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * The login hash: lower hex of hash(user:cipher:nonce), SHA-256 when the method is
         * sha256 and MD5 otherwise.
         */
        fun loginHash(user: String, cipher: String, nonce: String, method: String = "md5"): String {
            // Any method other than sha256, in any letter case, falls back to MD5, including an
            // unknown or blank one.
            val alg = if (method.equals("sha256", true)) "SHA-256" else "MD5"
            val md = java.security.MessageDigest.getInstance(alg)
            // The digest input is the crypt output, not the plain password, joined as
            // user:cipher:nonce; the nonce from the challenge just fetched makes each hash usable
            // for one login only.
            val bytes = md.digest("$user:$cipher:$nonce".toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so MD5 gives 32 characters and SHA-256
            // gives 64.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /** A host that answers a challenge at /rpc is taken to be a GL.iNet router. */
        fun isGlInet(http: CardHttp, host: String, port: Int = 80): Boolean =
            runCatching { GlInet(http, host, port).challenge() }.isSuccess
    }
}
