package com.rentania.upspm.core.battery

import kotlinx.serialization.Serializable

/**
 * A per-UPS-model battery profile used when computing the run time.
 *
 * `match` identifies the UPS model the profile applies to. `discharge` holds load → run-time
 * points; `nominalVolts` defaults to 12; `ampHours` and `wattsPerCellAt15Min` describe the
 * pack capacity.
 */
@Serializable
data class BatteryModelProfile(
    val match: String,
    val ampHours: Double? = null,
    val nominalVolts: Double = 12.0,
    val wattsPerCellAt15Min: Double? = null,
    val discharge: List<com.rentania.upspm.core.battery.DischargePoint> = emptyList(),
    val referenceMilliOhm: Double? = null,
)
