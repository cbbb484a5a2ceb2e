/*
 * Holds one labelled reading: rows, voltages kept as text, an optional box and display flags.
 */
package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * Only label is required; fields missing when decoded take their defaults.
 */
@Serializable
data class BacsStringRead(
    val label: String,
    val rows: List<BacsRow> = emptyList(),
    val sumVoltage: String = "",
    val targetVoltage: String = "",
    val box: NormBox? = null,
    val tempUnit: String = "F",
    val enlarged: Boolean = false,
    val unsure: List<Int> = emptyList(),
    val barColor: String = "",
)
