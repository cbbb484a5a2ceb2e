package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One jar swapped during the visit. `reason` is free text.
 */
@Serializable
data class JarReplacement(
    val jar: Int,
    val at: String,
    val model: String = "",
    val reason: String = "",
    val by: String = "",
    val visitId: String = "",
)
