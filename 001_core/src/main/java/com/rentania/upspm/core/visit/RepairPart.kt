package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a bare RepairPart() is one unnamed part.
 */
@Serializable
data class RepairPart(
    val part: String = "",
    val quantity: Int = 1,       // how many of it
    val number: String = ""      // part number
)
