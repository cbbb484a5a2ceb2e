package com.rentania.upspm.core.visit

/**
 * The change-detection cut lines, kept in one reviewable place: the fractional rise for a jar impedance, the
 * fractional change for an operating parameter, and the parameter ids that are compared.
 */
data class ComparisonThresholds(
    val impedanceRiseFraction: Double = 0.25,
    val parameterChangeFraction: Double = 0.20,
    val parameterIds: Set<String> = setOf("output_kw", "output_load_percent", "battery_volts", "input_volts", "output_volts"),
)
