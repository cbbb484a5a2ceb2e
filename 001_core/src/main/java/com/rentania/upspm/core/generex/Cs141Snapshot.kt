/*
 * Holds one set of UPS readings for a host and turns them into display strings. The alias getters
 * feed parameters(), which builds an ordered map of formatted values and skips any entry whose
 * source is null. The map ends with the alarm list and the status text. statusText reads
 * statusBits, so both depend only on the alarm strings in activeAlarms.
 */
package com.rentania.upspm.core.generex

import java.util.Locale

data class Cs141Snapshot(
    val host: String,
    val phaseVoltageV: List<Int?>,
    val bypassVoltageV: Int?,
    val batteryTempC: List<Int?>,
    val minutesOnBattery: Int?,
    val batteryRuntimeRemainingMin: Int?,
    val outputLoadPct: Int,
    val batteryCurrentA: Int?,
    val outputPhaseVoltageV: List<Int?>,
    val bypassFrequencyHz: Int?,
    val activeAlarms: List<String>,
    val bacsPolls: List<Int?>,
    val bacsChainVoltageV: List<Double?>,
    val bacs: BacsSnapshot?,
) {
    val inputVoltage: List<Int?> get() = phaseVoltageV
    val outputVoltage: List<Int?> get() = outputPhaseVoltageV
    val outputPowerPercent: List<Int?> get() = listOf(outputLoadPct)
    /**
     * Picks the first non-null battery temperature, so it is null when the list is empty or holds
     * only nulls.
     */
    val temperatureC: Int? get() = batteryTempC.firstOrNull { it != null }
    val autonomyMinutes: Int? get() = batteryRuntimeRemainingMin

    /** The UPS state bits, from the alarms the card raises. */
    val statusBits: Int
        get() = (if ("UPS output off" !in activeAlarms && "UPS system off" !in activeAlarms) 0x04 else 0) or
            (if ("On bypass" in activeAlarms) 0x01 else 0) or (if ("On battery" in activeAlarms) 0x08 else 0) or
            (if ("Battery low" in activeAlarms) 0x10 else 0) or (if ("Test in progress" in activeAlarms) 0x40 else 0)

    val statusText: String
        get() {
            val statuses = mutableListOf<String>()
            if (statusBits and 0x04 != 0) statuses += "Output active"
            if (statusBits and 0x01 != 0) statuses += "On bypass"
            if (statusBits and 0x08 != 0) statuses += "On battery"
            if (statusBits and 0x10 != 0) statuses += "Battery low"
            if (statusBits and 0x40 != 0) statuses += "Battery test running"
            // Every bit statusBits can set has a label above, so this fallback is reached only
            // when statusBits is 0, giving "Status 0".
            if (statuses.isEmpty()) statuses += "Status $statusBits"
            return statuses.joinToString(", ")
        }

    /**
     * LinkedHashMap keeps insertion order, so keys come out in the order they are put here.
     */
    fun parameters(): Map<String, String> = LinkedHashMap<String, String>().apply {
        putIfNotNull("input_volts", phases(inputVoltage, "V"))
        putIfNotNull("bypass_volts", bypassVoltageV?.let { "${it}V" })
        putIfNotNull(
            "bypass_hz",
            bypassFrequencyHz?.let { raw ->
                String.format(Locale.US, "%.1f Hz", if (raw > 100) raw / 10.0 else raw.toDouble())
            },
        )
        putIfNotNull("output_volts", phases(outputVoltage, "V"))
        // outputPowerPercent has one element, so a load of 35 yields "35%".
        putIfNotNull("output_load_percent", outputPowerPercent.takeIf { it.any { value -> value != null } }?.joinToString(" / ") {
            it?.let { value -> "$value%" } ?: "-"
        })
        putIfNotNull("battery_amps", batteryCurrentA?.let { "${it}A" })
        putIfNotNull("temperature_c", temperatureC?.let { "$it C" })
        putIfNotNull("runtime_minutes", autonomyMinutes?.let { "$it min" })
        // The event entry is always present.
        putIfNotNull("event", if (activeAlarms.isEmpty()) "No active alarms" else activeAlarms.joinToString(", "))
        putIfNotNull("ups_status", statusText)
    }

    /**
     * With one reading present, only that value is printed: [null, 229, null] gives "229V". With
     * more, nulls become dashes: [230, null, 231] gives "230V / - / 231V".
     */
    private fun phases(values: List<Int?>, unit: String): String? {
        val present = values.filterNotNull()
        if (present.isEmpty()) return null
        if (present.size == 1) return "${present.first()}$unit"
        return values.joinToString(" / ") { value -> value?.let { "$it$unit" } ?: "-" }
    }

    private fun MutableMap<String, String>.putIfNotNull(id: String, value: String?) {
        if (value != null) this[id] = value
    }
}
