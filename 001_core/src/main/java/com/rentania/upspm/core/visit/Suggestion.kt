package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Values read for a visit (by the AI, from a photo or from the data) and waiting for the
 * technician. Shown, never filled in on their own; accepting one is an edit.
 *
 * [kind] is "notes" or "readings"; [source] is the photo id, "ai" or "data". [values] are keyed
 * like the fields they would fill, [labels] and [confidence] by the same keys. [conflicts] holds
 * the values that differ from what the visit already has, keyed alike.
 */
@Serializable
data class Suggestion(
    val id: String,
    val kind: String = "readings",
    val source: String = "",
    val values: Map<String, String> = emptyMap(),
    val labels: Map<String, String> = emptyMap(),
    val confidence: Map<String, String> = emptyMap(),
    val conflicts: Map<String, String> = emptyMap(),
    val note: String = "",
    val createdAt: String = "",
    /** A battery test the read found; null when it found none. */
    val batteryTest: BatteryTestRecord? = null,
    /** String tests the read found. */
    val strings: List<StringTest> = emptyList(),
)
