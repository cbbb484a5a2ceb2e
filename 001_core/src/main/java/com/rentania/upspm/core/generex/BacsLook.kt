package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * Display overrides for the battery and power status lines. Every field is optional; an empty
 * string, empty list or `null` means no override for that field.
 */
@Serializable
data class BacsLook(
    val status: String = "",
    val red: List<String> = emptyList(),
    val eqLit: Int? = null,
    val eqBars: Int? = null,
    val eqActive: Boolean? = null,
    val chargeColor: String = "",
) {
    /** True when every field still has its default value. */
    val isEmpty: Boolean get() = this == BacsLook()
}
