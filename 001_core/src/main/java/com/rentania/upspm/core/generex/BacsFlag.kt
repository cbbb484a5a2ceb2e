/*
 * Serializable record whose only required field is reason; review defaults to true and kind to
 * "check".
 */
package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

@Serializable
data class BacsFlag(
    val reason: String,
    val string: String = "",
    val no: Int? = null,
    val field: String = "",
    val review: Boolean = true,
    val kind: String = "check",
)
