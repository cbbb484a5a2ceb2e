package com.rentania.upspm.core.visit

import java.io.IOException
import java.util.Base64
import kotlin.math.abs
import kotlin.math.ln
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.add

/**
 * Генерация «чёткой версии» для фото ОБОРУДОВАНИЯ моделью
 * `google/gemini-3.1-flash-image`. Оригинал остаётся нетронутым —
 * копия пишется отдельным файлом рядом.
 *
 * Всё — пиксельно-точное реставрирование: модель чинит фокус/блики/цвет/шум
 * и НИЧЕГО не пишет поверх.
 *
 * Применяется к фото корпуса щита АКБ и самого ИБП.
 */
object AiPhotoEnhance {
    const val MODEL = "google/gemini-3.1-flash-image"

    /** Виды фото, для которых делается чёткая копия. */
    val KINDS = setOf(PhotoKind.BATTERY_CABINET, PhotoKind.UPS_UNIT)

    const val SEND_SIDE = 2048
    const val MAX_UPLOAD = 8_000_000 // ~8 МБ на файл

    /** Ближайшее к сторонам кадра соотношение из допустимых от 1:1 до 21:9;
     *  при неположительных размерах — 1:1. */
    fun aspect(w: Int, h: Int): String {
        // Zero or negative sizes would make the ratio infinite or NaN, so the square ratio is
        // returned before dividing.
        if (w <= 0 || h <= 0) return "1:1"
        val ar = w.toDouble() / h
        val allowed = listOf("1:1", "2:3", "3:2", "3:4", "4:3", "4:5", "5:4", "9:16", "16:9", "21:9")
        return allowed.minBy {
            // Each allowed ratio "a:b" is parsed as two doubles, so every entry must keep exactly
            // one colon and numeric parts.
            val (a, b) = it.split(':').map(String::toDouble)
            // The distance is taken on a log scale, so a frame twice too wide and one twice too
            // tall count the same. For example, 4000x3000 gives ar 1.333, and "4:3" scores 0.
            abs(ln(a / b / ar))
        }
    }

    val PROMPT = """
Restore this photograph taken by a field technician of a UPS (uninterruptible power supply) or its battery cabinet, for a service report. This is a photo restoration, not a new picture: the result must line up with this photo pixel for pixel.

Improve only the image quality: make it sharper and higher resolution, reduce glare, reflections and noise, and correct the exposure and white balance so it looks like a clear, evenly lit photo.

Do NOT add, remove, move, redraw or change any object, text, label, sticker, number, logo, screen, light, cable, wire, terminal, bolt, battery, door, vent or mesh. Do not change the colour of any part. Keep every sign of damage, corrosion, swelling, leaks, dirt and wear exactly as it is. Do not invent detail that cannot be seen: text too blurry to read stays unreadable, and a blurry mark never becomes letters, digits or a pattern. An area that is plain, blank or blown out to white in this photo, such as an overexposed label or sticker, a wall or a floor, stays plain: never write text, lines, tiles or a pattern into it. Keep the framing, crop, angle and perspective exactly the same. Return only the improved photo.
""".trim()

    private val json = Json { ignoreUnknownKeys = true }

    /** Путь копии: имя оригинала без расширения плюс `-ai.jpg`. */
    fun aiPath(p: Photo): String =
        "photos/" + p.file.removePrefix("photos/").substringBeforeLast('.') + "-ai.jpg"

    /**
     * The path must satisfy the same photos/ prefix and FileStore check as an original, and must
     * also end with -ai.jpg.
     */
    fun isAiPath(path: String?): Boolean =
        path != null && path.startsWith("photos/") && path.endsWith("-ai.jpg") &&
            FileStore.validPhotoFile(path)

    /** Берём только фото нужных видов, идущие в печать, ещё без готовой
     *  копии и с файлом оригинала в `photos/`. */
    fun wanted(p: Photo): Boolean =
        p.kind in KINDS && p.printed && p.aiFile == null &&
            p.file.startsWith("photos/") && FileStore.validPhotoFile(p.file)

    fun requestBody(jpeg: ByteArray, w: Int, h: Int, mime: String = "image/jpeg"): String =
        buildJsonObject {
            put("model", MODEL)
            putJsonArray("modalities") { add("image"); add("text") }
            // temperature 0: модель должна уточнить картинку, а не
            // перерисовать её
            put("max_tokens", 8000)
            // max_tokens and temperature are sent together with the two modalities. Text is
            // allowed alongside the image, but only the image is read back.
            put("temperature", 0.0)
            // просим вернуть цену в ответ (usage.cost)
            putJsonObject("usage") { put("include", true) }
            // aspect_ratio берётся из соотношения сторон исходного кадра
            putJsonObject("image_config") {
                put("image_size", "2K")
                put("aspect_ratio", aspect(w, h))
            }
            putJsonArray("messages") {
                add(buildJsonObject {
                    put("role", "user")
                    putJsonArray("content") {
                        add(buildJsonObject { put("type", "text"); put("text", PROMPT) })
                        add(buildJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") {
                                // The picture is sent inline as a data URL, so the request grows
                                // by about a third over the JPEG size.
                                put("url", "data:$mime;base64," + Base64.getEncoder().encodeToString(jpeg))
                            }
                        })
                    }
                })
            }
        }.toString()

    /** `message.images[0].image_url.url` из JSON-ответа в байты картинки.
     *  Ошибка модели, ответ без картинки или битый data-url —
     *  всё это [java.io.IOException]. */
    fun imageFrom(body: String): ByteArray {
        // Any parse failure, including a top-level value that is not an object, is turned into
        // IOException, so callers handle one exception type.
        val root = runCatching { json.parseToJsonElement(body).jsonObject }
            .getOrElse { throw IOException("AI photo: not JSON") }
        (root["error"] as? JsonObject)?.let {
            val msg = (it["message"] as? JsonPrimitive)?.content ?: "error"
            throw IOException("AI photo: $msg")
        }
        // Only the first choice and, below, the first image are read. Any further ones are
        // ignored.
        val message = (((root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject)
            ?.get("message") as? JsonObject) ?: throw IOException("AI photo: no answer")
        val img = (message["images"] as? JsonArray)?.firstOrNull() as? JsonObject
        val url = (((img?.get("image_url") as? JsonObject)?.get("url")) as? JsonPrimitive)?.content
            ?: throw IOException("AI photo: the model sent no picture")
        // Only a base64 data URL is accepted. A remote http link is rejected here and is never
        // fetched.
        if (!url.startsWith("data:image/") || "," !in url)
            throw IOException("AI photo: not an inline picture")
        // Everything after the first comma is decoded. The mime part is not checked beyond the
        // data:image/ prefix.
        val bytes = runCatching { Base64.getDecoder().decode(url.substringAfter(',')) }
            .getOrElse { throw IOException("AI photo: bad picture data") }
        // слишком короткие данные считаем пустой картинкой
        if (bytes.size < 100) throw IOException("AI photo: empty picture")
        return bytes
    }

    /** Цена запроса из `usage.cost` ответа или null. */
    fun costOf(body: String): Double? = runCatching {
        ((json.parseToJsonElement(body).jsonObject["usage"] as? JsonObject)
            ?.get("cost") as? JsonPrimitive)?.content?.toDoubleOrNull()
    }.getOrNull()
}
