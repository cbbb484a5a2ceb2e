/*
 * Holds one named set of alarm limits as integers; nothing checks their ranges or order.
 */
package com.rentania.upspm.core.ibex

data class AlarmProfile(
    val name: String,
    val referenceRaw: Int,
    val impedanceWarnPercent: Int,
    val impedanceFailPercent: Int,
    val voltageHighPercent: Int,
    val voltageLowPercent: Int,
    val temperatureLimit: Int,
)
