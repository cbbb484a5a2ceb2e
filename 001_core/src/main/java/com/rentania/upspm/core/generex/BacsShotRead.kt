package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * Structured reading of one BACS shot, serializable so the on-screen values
 * can be handed on as text.
 */
@Serializable
data class BacsShotRead(
    val strings: List<BacsStringRead> = emptyList(),
    val info: Map<String, String> = emptyMap(),
    val infoBox: NormBox? = null,
    val infoComplete: Boolean = true,
    val overlays: List<NormBox> = emptyList(),
    /** Unit identity from the BACS header, when on screen. */
    val page: String = "",
    /** Line each string returns to. */
    val lines: List<BacsLine> = emptyList(),
    val notes: String = "",
    // -- telemetry --
    /** Per-string row pitch the tiling ran with. */
    val rowPitchPx: Int = 0,
    /** Grid passes used. */
    val passes: Int = 1,
    /** Wall time of the whole read. */
    val millis: Long = 0L,
    val costUsd: Double? = null
)
