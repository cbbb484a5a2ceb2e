package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * The UPS unit and site reference data, together with the moment it was current as of.
 */
@Serializable
data class UnitSnapshot(
    val unit: UpsUnit,
    val site: Site,
    val asOf: String = "",
)
