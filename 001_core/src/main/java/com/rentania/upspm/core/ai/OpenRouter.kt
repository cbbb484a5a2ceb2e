package com.rentania.upspm.core.ai

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Minimal OpenRouter client (OpenAI-compatible chat completions).
 *
 * Vision is one user message carrying a text part plus an image_url data
 * URI part.
 */
class OpenRouter(
    private val apiKey: String,
    private val endpoint: String = "https://openrouter.ai/api/v1/chat/completions",
    private val timeoutMs: Int = 180_000,
    // DI seam: replaces the live HTTP hop. It returns (httpCode, body) for POST{body}.
    private val transport: ((String) -> Pair<Int, String>)? = null,
) {
    class Message(
        val role: String,
        val text: String,
        val imageJpeg: ByteArray? = null,
        val imageMime: String = "image/jpeg",
    )

    data class Usage(val promptTokens: Int, val completionTokens: Int, val costUsd: Double?)

    /**
     * Per-thread so concurrent callers sharing one client each read their own last usage and
     * model.
     */
    private val last = ThreadLocal<Usage?>()
    private val lastModelUsed = ThreadLocal<String?>()

    /** Usage of the most recent chat() call on this thread. */
    val lastUsage: Usage? get() = last.get()

    /** The model that actually answered the most recent chat() call on this
     *  thread — differs from the request when the fallback ladder was used.
     *  Null before any call. */
    val lastModel: String? get() = lastModelUsed.get()

    /**
     * Returns the assistant message content (markdown allowed).
     *
     * @param reasoning when false, a model that otherwise reasons by default
     * is sent `enabled:false` to skip that latency. A reasoning model that
     * rejects the flag (HTTP 400) is retried once with reasoning left enabled.
     */
fun chat(
        model: String,
        messages: List<Message>,
        maxTokens: Int = 2000,
        temperature: Double = 0.1,
        reasoning: Boolean = false,
        /**
         * OpenRouter `reasoning.effort`. When set, the reasoning budget is
         * bounded instead of the model burning its whole token budget thinking
         * — which otherwise comes back with finish_reason "length" and no
         * visible text. Null leaves the effort unset.
         */
        effort: String? = null,
        /**
         * Call this exact [model] once — bypass the same-model and
         * fallback-model reliability ladders and just let errors throw.
         */
        once: Boolean = false,

        /**
         * Whether a socket timeout may fall back to the sibling model.
         * When false, a timeout throws instead of switching models; other
         * fallback-worthy errors still switch.
         */
        timeoutFallback: Boolean = true,
    ): String {
        /**
         * once skips both ladders: no budget expansion, no reasoning retry, no sibling model.
         */
        if (once) return chatOnce(model, messages, maxTokens, temperature, reasoning, effort)

        // Drift ladder: when the requested model has a known sibling,
        // fallback-worthy failures re-try against it. No mapping ⇒ one
        // request, error propagates.
        val fallback = fallbackFor(model)
            ?: return chatOn(model, messages, maxTokens, temperature, reasoning, effort)
        return try {
            chatOn(model, messages, maxTokens, temperature, reasoning, effort)
        } catch (e: java.io.IOException) {
            // Only IOException triggers the sibling hop; NoTextException is one, so a refusal or a
            // repeated truncation can also fall back when its message matches shouldFallBack.
            if (shouldFallBack(e, timeoutFallback)) chatOn(fallback, messages, maxTokens, temperature, reasoning, effort) else throw e
        }
    }

    /** One model, with the same-model reliability ladder: a "length" ghost
     *  expands the budget ×3 and an unsupported-reasoning 400 re-arms
     *  reasoning at ×2 — on the same model, before any fallback-model hop. */
    private fun chatOn(
        model: String,
        messages: List<Message>,
        maxTokens: Int,
        temperature: Double,
        reasoning: Boolean,
        effort: String?,
    ): String = try {
        chatOnce(model, messages, maxTokens, temperature, reasoning, effort)
    } catch (e: NoTextException) {
        // Only a budget truncation is retried; a refusal or other stop propagates.
        if (!e.hitLength) throw e
        // A "length" truncation retries once at three times the budget, capped at 32000, e.g. 2000
        // becomes 6000 and 15000 becomes 32000. A second truncation propagates as NoTextException.
        chatOnce(model, messages, (maxTokens * 3).coerceAtMost(32_000), temperature, reasoning, effort)
    } catch (e: java.io.IOException) {
        // Only a 400 mentioning "reasoning" on a call sent with reasoning off is retried; effort
        // is dropped so the retry sends no reasoning object at all, leaving the model's default
        // thinking on.
        if (reasoning || e.message?.contains("reasoning", true) != true ||
            e.message?.contains("400") != true
        ) throw e
        // Retry with reasoning enabled at twice the budget (capped).
        chatOnce(model, messages, (maxTokens * 2).coerceAtMost(32_000), temperature, true, null)
    }

    private fun chatOnce(
        model: String,
        messages: List<Message>,
        maxTokens: Int,
        temperature: Double,
        reasoning: Boolean,
        effort: String?,
    ): String {
        val body = buildJsonObject {
            put("model", model)
            put("max_tokens", maxTokens)
            put("temperature", temperature)
            // OpenRouter: ask for the real per-call USD cost in `usage`.
            put("usage", buildJsonObject { put("include", true) })
            // Reasoning control. `effort` (when set) bounds the thinking budget
            // so the model can't spend every token on reasoning and return no
            // answer (finish_reason=length). Otherwise, unless reasoning is
            // wanted, disable it for all but Google and Claude Opus slugs.
            when {
                // An explicit effort wins over the reasoning flag; both are never sent together.
                effort != null ->
                    put("reasoning", buildJsonObject { put("effort", effort) })
                // Google and Claude Opus slugs never get enabled:false; with reasoning=true no
                // reasoning object is sent, so the model's default applies.
                !reasoning && !(model.startsWith("google/") ||
                    model.startsWith("anthropic/claude-opus-5")) ->
                        put("reasoning", buildJsonObject { put("enabled", false) })
            }
            put("messages", buildJsonArray {
                messages.forEach { m ->
                    add(buildJsonObject {
                        put("role", m.role)
                        if (m.imageJpeg == null) {
                            put("content", m.text)
                        } else {
                            // Multimodal: text part + base64 image part.
                            put("content", buildJsonArray {
                                add(buildJsonObject {
                                    put("type", "text"); put("text", m.text)
                                })
                                add(buildJsonObject {
                                    put("type", "image_url")
                                    put("image_url", buildJsonObject {
                                        put("url", "data:${m.imageMime};base64," +
                                            java.util.Base64.getEncoder().encodeToString(m.imageJpeg))
                                    })
                                })
                            })
                        }
                    })
                }
            })
        }.toString()

        val response = post(body)
        // Set only after post succeeds, so a call that throws leaves the previous thread's model
        // and usage in place.
        lastModelUsed.set(model)   // the endpoint that ACTUALLY answered
        // A missing or unparseable usage block stores null rather than failing the call; absent
        // token counts read as 0 and an absent cost stays null.
        last.set(runCatching {
            json.parseToJsonElement(response).jsonObject["usage"]?.jsonObject?.let {
                Usage(
                    it["prompt_tokens"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                    it["completion_tokens"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                    it["cost"]?.jsonPrimitive?.content?.toDoubleOrNull(),
                )
            }
        }.getOrNull())
        return extractContent(response)
    }

    /** A call that generated tokens but surfaced no content. Tagged with why the
     *  model stopped so the reliability ladder can tell a reasoning-budget
     *  truncation from a refusal. */
    class NoTextException(val finishReason: String, val refusal: String?) : java.io.IOException(
        refusal?.let { "OpenRouter: the model refused ($it)." }
            ?: "OpenRouter returned no answer text (finish_reason=$finishReason): " +
            "the model spent its token budget on reasoning."
    ) {
        val hitLength: Boolean get() = finishReason == "length"
    }

    companion object {
        /** Default text model. */
        const val TEXT_MODEL = "anthropic/claude-opus-5.5"
        /** Legacy text model slug. */
        const val OLD_TEXT_MODEL = "deepseek/deepseek-v4-flash"
        /** Legacy text model slugs. */
        val OLD_TEXT_MODELS = setOf("deepseek/deepseek-v4-flash", "anthropic/claude-sonnet-5")

        /** Default vision model (image input, via OpenRouter). */
        const val VISION_MODEL = "google/gemini-4-argon"
        /** Drift-ladder rung for vision: the sibling a failing primary
         *  re-tries on. */
        const val FALLBACK_VISION_MODEL = "google/gemini-3.8-flash"

        /** Legacy vision model slugs. */
        val OLD_VISION_MODELS = setOf("deepseek/deepseek-v4-flash-vision-exp", "google/gemini-3.8-flash")

        /** The drift-ladder mapping — the known sibling for a primary slug, or
         *  null (no substitute ⇒ no retry). */
        fun fallbackFor(model: String): String? = when (model) {
            VISION_MODEL -> FALLBACK_VISION_MODEL
            else -> null
        }

        /** Failures worth a fallback — timeout (when allowed), 404 / 408 / 429 /
         *  5xx, "No endpoints", an API error body or a provider-side 400.
         *  A demo-limit error is never retried on another model. */
        fun shouldFallBack(e: Throwable, timeouts: Boolean = true): Boolean {
            // Checked before the message, since a timeout's text carries no status code; the flag
            // alone decides it.
            if (e is java.net.SocketTimeoutException) return timeouts
            val m = e.message ?: return false
            return when {
                // Tested first so a demo-limit message never falls back, even when it also carries
                // a 429 or 5xx code.
                m.contains("demo AI limit", ignoreCase = true) -> false
                m.contains("No endpoints", ignoreCase = true) -> true
                m.startsWith("OpenRouter error:") -> true
                providerRefused(e) -> true
                else -> httpCode.find(m)?.groupValues?.get(1)?.toIntOrNull()
                    ?.let { it == 404 || it == 408 || it == 429 || it in 500..599 } == true
            }
        }

        /** Extracts the answer from a chat-completions response body.
         *  `message.content` is normally a string but may be a content-part
         *  array ([{type:"text",text:"…"}]); both shapes are handled. Throws
         *  on an error body, a missing answer or an empty one. */
        fun extractContent(body: String): String {
            val root = json.parseToJsonElement(body).jsonObject
            // An error object in a 200 body is raised with the "OpenRouter error:" prefix, which
            // shouldFallBack treats as fallback-worthy.
            root["error"]?.let { err ->
                val msg = (err as? JsonObject)?.get("message")?.jsonPrimitive?.content ?: err.toString()
                throw java.io.IOException("OpenRouter error: $msg")
            }
            val choice = root["choices"]?.jsonArray?.firstOrNull()?.jsonObject
                ?: throw java.io.IOException("OpenRouter: no choices in response")
            val message = choice["message"]?.jsonObject
                ?: throw java.io.IOException("OpenRouter: no message")
            val text = when (val c = message["content"]) {
                is kotlinx.serialization.json.JsonPrimitive -> if (c is kotlinx.serialization.json.JsonNull) "" else c.content
                is kotlinx.serialization.json.JsonArray -> c.mapNotNull {
                    (it as? JsonObject)?.get("text")?.jsonPrimitive?.content
                }.joinToString("")
                else -> ""
            }
            if (text.isNotBlank()) return text
            // No answer text: a reasoning model can spend its whole max_tokens
            // budget thinking and return no content with finish_reason=length.
            // Carry the finish reason + refusal field out so chat()'s
            // reliability ladder can escalate the budget or give up.
            val finish = choice["finish_reason"]?.jsonPrimitive
                ?.content ?: "?"
            val refusal = message["refusal"]?.jsonPrimitive
                ?.content?.takeIf { it.isNotBlank() && it != "null" }
            throw NoTextException(finish, refusal)
        }

        /** A 400 that is provider-side trouble ("Provider returned error"),
         *  not malformed input — worth a fallback. */
        fun providerRefused(e: Throwable): Boolean {
            val m = e.message ?: return false
            return m.contains("HTTP 400") && (m.contains("Provider returned error", ignoreCase = true))
        }

        /** Human reason from an OpenRouter error envelope: error.message plus
         *  the upstream provider's name and own words (`metadata.raw`,
         *  sometimes itself a JSON error envelope). */
        fun errorReason(body: String): String? = runCatching {
            val root = json.parseToJsonElement(body).jsonObject
            val err = root["error"] as? JsonObject
            val top = (err?.get("message") as? kotlinx.serialization.json.JsonPrimitive)?.content
                ?: (root["message"] as? kotlinx.serialization.json.JsonPrimitive)?.content
                ?: return@runCatching null
            val meta = err?.get("metadata") as? JsonObject
            val provider = (meta?.get("provider_name") as? kotlinx.serialization.json.JsonPrimitive)?.content ?: ""
            val raw = (meta?.get("raw") as? kotlinx.serialization.json.JsonPrimitive)?.content ?: ""
            // metadata.raw may itself be a JSON error envelope; when it is not parseable or lacks
            // error.message, the raw text is used as is.
            val inner = runCatching {
                val rawRoot = json.parseToJsonElement(raw).jsonObject
                (rawRoot["error"] as? JsonObject)?.get("message")
                    ?.let { it as? kotlinx.serialization.json.JsonPrimitive }?.content
            }.getOrNull() ?: raw
            // Whitespace is collapsed and the reason cut to 200 characters so one provider blob
            // cannot flood the exception message.
            val cleanInner = inner.replace(Regex("\\s+"), " ").trim().trimEnd('.').take(200)
            val parts = listOf(provider, cleanInner).filter { it.isNotBlank() }
            // With no provider or raw detail this returns error.message alone, e.g. "Bad request
            // (SomeProvider: invalid image)" otherwise.
            if (parts.isEmpty()) top else "$top (${parts.joinToString(": ")})"
        }.getOrNull()

        /** Strips a markdown code fence (optionally ```json) the model may wrap
         *  a reply in, including a truncated fence with no closing ```. */
        fun unfence(s: String): String {
            val t = s.trim()
            // The closing fence is optional so a reply truncated mid-block still loses its opening
            // fence; text with no opening fence is returned trimmed.
            val fenced = Regex("^```(?:json)?\\s*(.*?)\\s*(?:```\\s*)?$", RegexOption.DOT_MATCHES_ALL)
            return fenced.find(t)?.groupValues?.get(1) ?: t
        }

        private val httpCode = Regex("^OpenRouter HTTP (\\d{3})")
        private val json = Json { ignoreUnknownKeys = true }
    }

    private fun post(body: String): String {
        // A non-null transport replaces the HTTP call entirely; any status outside 2xx becomes an
        // IOException whose message starts "OpenRouter HTTP <code>:", which is the exact prefix
        // the httpCode regex and providerRefused read.
        val (code, text) = transport?.invoke(body) ?: http(body)
        if (code !in 200..299) {
            // Prefer the API's own error reason; otherwise the first bytes of the body.
            val reason = errorReason(text) ?: text.take(200)
            throw java.io.IOException("OpenRouter HTTP $code: $reason")
        }
        return text
    }

    /** One POST → (status, body). */
    private fun http(body: String): Pair<Int, String> {
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connecting is capped at 15 seconds regardless of timeoutMs, which bounds only the
            // wait for the reply.
            connectTimeout = 15_000
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("HTTP-Referer", "https://ups-maintenance.example")
            setRequestProperty("X-Title", "Ohmee UPS PM")
        }
                // Written with the platform default charset, while the response is decoded as
                // UTF-8.
                conn.outputStream.use { it.write(body.toByteArray()) }
        val code = conn.responseCode
        val text = BufferedReader(
            InputStreamReader(if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream), Charsets.UTF_8),
        ).use { it.readText() }
        return code to text
    }

}
