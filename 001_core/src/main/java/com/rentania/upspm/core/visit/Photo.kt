package com.rentania.upspm.core.visit

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KeepGeneratedSerializer
import kotlinx.serialization.Serializable

/**
 * One photo taken during the visit.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable(with = PhotoJson::class)
@KeepGeneratedSerializer
data class Photo(
    val id: String,
    val kind: PhotoKind,
    val file: String,
    val caption: String = "",
    val temperatureC: Double? = null,
    /** Timestamp the shot was taken. Empty = unknown. */
    val takenAt: String = "",
    /** Timestamp of when the on-device AI read ran, tracked separately from `takenAt`.
     *  Empty = no on-device AI read. */
    val aiReadAt: String = "",
    /** null means: derived from `kind` ([printed]). */
    val inReport: Boolean? = null,
    /** Timestamp of the latest enhancement. Empty = untouched. */
    val editedAt: String = "",
    /** Device the edit was made on. Empty = edited on this device. */
    val device: String = "",
    /** The enhanced working print. null = not processed. */
    val enhancedFile: String? = null,
    /** When true, print the untouched original instead of the enhanced working
     *  print (or the AI read). No-op without a working print. */
    val useOriginal: Boolean? = null,
    /** The optional on-device AI working print. null = none generated. Shown +
     *  printed by default; [useOriginal] falls back to the true original;
     *  [useClassic] flips it back to the conventional enhanced print. */
    val aiFile: String? = null,
    /** When true, print the conventional enhanced print instead of the AI read.
     *  null/false = the AI read wins. No-op without an AI read. */
    val useClassic: Boolean? = null,
    /** Camera temperatures (°C) — max (hot spot) and min (cold spot).
     *  null = no camera reading. */
    val irMaxC: Double? = null,
    val irMinC: Double? = null,
    /** Sensor reading at the spot, when available. */
    val irSpotC: Double? = null,
    /** Which camera took this shot. null = none. */
    val irCamera: String? = null,
    /** The emissivity set on the camera for this shot. */
    val irEmissivity: Double? = null,
    val pduId: String = "",
    /** false = a Generex screenshot that is not a page capture; null = not asked. */
    val pageCapture: Boolean? = null,
) {
    /** True when this photo goes to the print. */
    val printed: Boolean get() = inReport ?: (kind != PhotoKind.DISPLAY && kind != PhotoKind.UNSORTED)

    /** True when the on-device AI read is the print working copy — unless
     *  "Use original" or "Use classic" is on, or no AI read was made.
     *  AI-capable kinds only. */
    val showsAi: Boolean
        get() = aiFile != null && useOriginal != true && useClassic != true &&
            AiPhotoEnhance.KINDS.contains(kind)

    /** True when the enhanced working print is the print working copy. Yields to
     *  the AI read. */
    val showsEnhanced: Boolean
        get() = enhancedFile != null && useOriginal != true && !showsAi &&
            PhotoEnhance.KINDS.contains(kind)

    /** Path of the working copy the report prints for this photo — the AI read
     *  when it shows, else the enhanced working print, else the original. */
    val printPath: String
        get() = when {
            // The !! cannot throw here: showsAi is true only when aiFile is non-null, and both are
            // read from this immutable data class in the same call.
            showsAi -> aiFile!!
            // Reached only when showsAi is false; showsEnhanced already required enhancedFile to
            // be non-null, so the assertion holds. Order matters: checking showsEnhanced first
            // would still pick the AI read out, since showsEnhanced is false whenever showsAi is
            // true, but keeping showsAi first mirrors the precedence AI read, then enhanced, then
            // original. With useOriginal true both flags are false and the original file prints;
            // with useClassic true only the AI read is skipped. A kind outside PhotoEnhance.KINDS
            // prints the original even when an enhanced file exists.
            showsEnhanced -> enhancedFile!!
            else -> file
        }
}
