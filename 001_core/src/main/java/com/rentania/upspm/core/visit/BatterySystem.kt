/*
 * Holds one battery installation's details as an immutable value, with a default for every field
 * so an empty instance can be built and later filled in through copy.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding input that lacks a field still succeeds, and that field
 * takes its declared value, such as 12.0 for nominal volts.
 */
@Serializable
data class BatterySystem(
    val make: String = "",
    val model: String = "",
    val strings: Int = 0,
    val jarsPerString: Int = 0,
    val totalQuantity: Int = 0,
    val dateCode: String = "",
    val installedOn: String = "",
    val connectionType: String = "",
    val monitor: Boolean = false,
    val jumpers: String = "",
    /** Reference impedance values (m-ohm). */
    val referenceImpedanceMilliOhm: List<Double> = emptyList(),
    val ampHours: Double? = null,
    val nominalVolts: Double = 12.0,
    val chemistry: String = "",
    val location: String = ""
)
