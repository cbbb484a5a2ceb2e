package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/** A cell's string value; `number` is that value parsed as a double, or null if it isn't one. */
@Serializable
data class BacsCell(
    val value: String,
    val seen: List<BacsSeen> = emptyList(),
    val typed: Boolean = false,
) {
    /**
     * Recomputed on each access; "1e3" gives 1000.0, while text like "12 V" gives null.
     */
    val number: Double? get() = value.toDoubleOrNull()
}
