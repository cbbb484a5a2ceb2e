package com.rentania.upspm.core.visit

import com.rentania.upspm.core.time.Stamps
import java.time.ZoneId
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Company identity and report settings, stored as JSON.
 * Unknown keys are ignored on decode, and every field has a default.
 */
@Serializable
data class CompanyProfile(
    val name: String = "Acme Field Services",
    val shortName: String = "",
    val address: String = "",
    val phone: String = "",
    val email: String = "",
    val website: String = "",
    /** Override for the report's "created by"; blank = fall back to [name]. */
    val reportCreator: String = "",
    /** Company logo as a PNG string; blank = none set. */
    val logoPng: String = "",
    /** The "Log Information" fields, editable per company. */
    val checklist: List<ChecklistItem> = emptyList(),
    /** Deliverable mode: "ohmee" or "word"; anything else defers to the caller. */
    val reportStyle: String = "",
    /** Which report layout variant to use, as a plain string. */
    val reportVariant: String = "",
    /** IANA time zone for visit timestamps (see [Stamps]); default Mountain. */
    val timeZone: String = "America/Denver",
) {
    /** "ohmee" → true, "word" → false (case-insensitive); any other [reportStyle] returns [fallback]. */
    fun printsOhmee(fallback: Boolean): Boolean = when (reportStyle.lowercase()) {
        "ohmee" -> true
        "word" -> false
        else -> fallback
    }

    /** What to stamp as the report's "created by" — the override, or the name. */
    val creator: String
        get() = reportCreator.ifBlank { name }

    /** The report zone, for formatting visit stamps. */
    val zone: ZoneId
        get() = Stamps.zone(timeZone)

    companion object {
        // Shared fallback instance; being a data class with vals, callers cannot mutate it.
        val DEFAULT = CompanyProfile()

        // encodeDefaults writes every field even when it equals its default, so stored JSON stays
        // complete; ignoreUnknownKeys lets JSON with extra keys still decode.
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

        /**
         * Parses stored company JSON into a [CompanyProfile] and loads its checklist into
         * [Checklist]. Never throws: falls back to [DEFAULT] on null, blank or unparsable input.
         */
        fun apply(text: String?): CompanyProfile {
            // Blank text skips decoding, and a decode failure becomes null through runCatching, so
            // both reach the DEFAULT fallback.
            val p = text?.takeIf { it.isNotBlank() }
                ?.let { runCatching { decode(it) }.getOrNull() }
                ?: DEFAULT
            // Runs on every path, including the DEFAULT fallback, so a bad or missing profile also
            // resets Checklist to DEFAULT's empty list instead of keeping a previous company's
            // items.
            Checklist.use(p.checklist)
            return p
        }

        // Unlike apply, this throws on malformed JSON and does not touch Checklist.
        fun decode(text: String): CompanyProfile = json.decodeFromString(serializer(), text)
        fun encode(p: CompanyProfile): String = json.encodeToString(serializer(), p)
    }
}
