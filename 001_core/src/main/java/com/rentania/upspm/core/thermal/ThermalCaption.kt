package com.rentania.upspm.core.thermal

import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind

/**
 * Builds the text that prints under a photo, and the other places the service uses
 * infrared readings.
 *
 * The values come from [Photo]; this never reads the image and never computes anything
 * beyond formatting.
 *
 * A photo the user wrote words for keeps them — this only adds to them, so a caption
 * someone typed is never thrown away.
 */
object ThermalCaption {

  /**
   * What the camera recorded for this photo, in the voice of the report:
   *
   * `Thermal image, max 72.5 °C (162.5 °F), min 3.1 °C, FLIR E76`
   *
   * The fields print only when the camera recorded them. Nothing is inferred:
   * a capture the reader did not carry gives a shorter line, not an invented one.
   * `null` for a visible-light photo, which has no thermal data to speak of, and for
   * an infrared photo with none of these fields.
   */
  fun of(p: Photo): String? {
    // Only infrared photos get camera text; a visible-light photo with stray ir fields still gets
    // none.
    if (p.kind != PhotoKind.INFRARED) return null

    val parts = buildList {
        p.irMaxC?.let { add("max ${c(it)} (${f(it)})") }
        p.irMinC?.let { add("min ${c(it)}") }
        // A blank camera name would print as an empty entry between commas, so it is dropped and
        // the rest trimmed.
        p.irCamera?.takeIf(String::isNotBlank)?.let { add(it.trim()) }
      }
    // Without this, a photo with no readings would print the bare label "Thermal image" with
    // nothing after it.
    if (parts.isEmpty()) return null

    return (listOf("Thermal image") + parts).joinToString(", ")
  }

  /**
   * The caption exactly as it prints under the photo: the words the inspector wrote,
   * with [of] after them. `Panel overheating. Thermal image, max 117.0 °C …`
   */
  fun printed(p: Photo): String {
    val own = p.caption.trim()
    val cam = of(p) ?: return own
    if (own.isBlank()) return cam
    // Trailing periods are stripped first so a caption ending in "." gives one period before the
    // camera text, not "..".
    return "${own.trimEnd('.')}. $cam"
  }

  /**
   * A summary for the report entry: the highest temperature across the infrared photos,
   * rounded to a whole degree. `null` when no infrared photo has a maximum reading.
   */
  fun notesSentence(photos: List<Photo>): String? {
    val hot = photos.filter { it.kind == PhotoKind.INFRARED && it.irMaxC != null }
    if (hot.isEmpty()) return null
    // The filter above guarantees a non-null maximum on every remaining photo, so the assertion
    // cannot fail here.
    val hottest = hot.maxOf { it.irMaxC!! }
    val noun = if (hot.size == 1) "The thermal image showed" else "Thermal images showed"
    return "$noun a highest temperature of ${Math.round(hottest)} °C."
  }

  private fun c(v: Double) = String.format(java.util.Locale.US, "%.1f °C", v)
  /**
   * Fahrenheit is derived from the Celsius reading, e.g. 72.5 × 9 / 5 + 32 = 162.5; Locale.US
   * keeps the decimal point a period on any device.
   */
  private fun f(v: Double) = String.format(java.util.Locale.US, "%.1f °F", v * 9 / 5 + 32)
}
