package com.rentania.upspm.core.battery

/**
 * One string's readings summed up by [summarize]: the count, the impedance and voltage
 * spread, and the jars at the warning and replace levels.
 */
data class StringSummary(
    val totalJars: Int,
    val minImpedanceMilliOhm: Double,
    val maxImpedanceMilliOhm: Double,
    val avgImpedanceMilliOhm: Double,
    val minVoltage: Double,
    val maxVoltage: Double,
    val avgVoltage: Double,
    val warningJars: List<Int>,
    val replacementJars: List<Int>,
)
