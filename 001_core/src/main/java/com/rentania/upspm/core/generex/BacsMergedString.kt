package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/** A group of module rows of one string, rendered as one merged colour-bar cell. */
@Serializable
data class BacsMergedString(
    val label: String,
    val rows: List<BacsMergedRow>,
    val sumVoltage: BacsCell? = null,
    val targetVoltage: BacsCell? = null,
    /** Temperature unit label, "F" by default. */
    val tempUnit: String = "F",
    /** Colour of the merged bar; empty when none applies. */
    val barColor: String = ""
)
