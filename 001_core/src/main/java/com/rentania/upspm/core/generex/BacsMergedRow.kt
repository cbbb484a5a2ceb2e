package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * One merged row: the Volts, Temp, RI and Charge cells, the [shots] numbers,
 * the row as each screenshot read it ([seen]) and the row's [look].
 */
@Serializable
data class BacsMergedRow(
    val no: Int,
    val volts: BacsCell? = null,
    val temp: BacsCell? = null,
    val ri: BacsCell? = null,
    val charge: BacsCell? = null,
    val shots: List<Int> = emptyList(),
    val seen: List<BacsSeen> = emptyList(),
    val look: BacsLook = BacsLook(),
) {
    /**
     * Maps a lowercase field key to its cell; keys are case-sensitive, so "Volts" or any unknown
     * key returns null, same as an absent cell.
     */
    fun cell(field: String): BacsCell? =
        when (field) {
            "volts" -> volts
            "temp" -> temp
            "ri" -> ri
            "charge" -> charge
            else -> null
        }
}
