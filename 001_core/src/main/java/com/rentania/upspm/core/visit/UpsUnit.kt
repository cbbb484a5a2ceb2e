package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One UPS unit's identity and specs. Every field but [id] is blank until filled.
 */
@Serializable
data class UpsUnit(
    val id: String,
    val nickname: String = "",
    val make: String = "",
    val series: String = "",
    val model: String = "",
    val serialNumber: String = "",
    val kva: Double? = null,
    val kw: Double? = null,
    val inputVoltage: String = "",
    val outputVoltage: String = "",
    val phases: Int = 0,
    val configuration: String = "",
    val manufacturedOn: String = "",
    val installedOn: String = "",
    val locationInSite: String = "",
    val battery: BatterySystem = BatterySystem(),
    val airFilterSize: String = "",
    val airFilterQuantity: Int = 0,
    val notes: String = "",
    /** The unit's maintenance parameter form layout; "generic" by default. */
    val parameterLayout: String = "generic",
    /** The unit's network cards as string pairs; empty by default. */
    val network: Map<String, String> = emptyMap(),
    /** Batteries per chart; 0 when not set. */
    val batteriesPerChart: Int = 0,
    /** What this unit is, as a [UnitKind] token; see [unitKind]. */
    val kind: String = "",
) {
    /** What this unit is, resolved from [kind]. */
    val unitKind: UnitKind get() = UnitKind.of(kind)

    /** Whether this unit is a PDU. */
    val isPdu: Boolean get() = unitKind == UnitKind.PDU
}
