package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * One BACS row.
 *
 * @property no         Row number. Required when deserializing.
 * @property volts      Voltage as text. Empty by default.
 * @property temp       Temperature as text. Empty by default.
 * @property ri         Internal resistance as text. Empty by default.
 * @property charge     Charge as text. Empty by default.
 * @property y0         Y0 value (optional, null = empty).
 * @property y1         Y1 value (optional, null = empty).
 * @property complete   Whether the row is complete. True by default.
 * @property look       Visual properties of the row.
 */
@Serializable
data class BacsRow(
    val no: Int,
    val volts: String = "",
    val temp: String = "",
    val ri: String = "",
    val charge: String = "",
    val y0: Double? = null,
    val y1: Double? = null,
    val complete: Boolean = true,
    val look: BacsLook = BacsLook(),
)
