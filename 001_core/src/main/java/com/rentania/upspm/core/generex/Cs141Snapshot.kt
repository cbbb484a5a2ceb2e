package com.rentania.upspm.core.generex

import java.util.Locale

data class Cs141Snapshot(
    val host: String,
    val outputPowerPercent: List<Int?>,
    val batteryCapacityPercent: Int?,
    val inputVoltage: List<Int?>,
    val temperatureC: Int?,
    val autonomyMinutes: Int?,
    val statusBits: Int,
    val batteryVoltage: Int?,
    val inputFrequency: List<Int?>,
    val powerFailCount: Int?,
    val activeAlarms: List<String>,
    val outputVoltage: List<Int?>,
    val outputCurrentA: List<Double?>,
    val bacs: BacsSnapshot?,
) {
    val statusText: String
        get() {
            val statuses = mutableListOf<String>()
            // Each set bit adds its own label, so several statuses can appear together, joined by
            // commas.
            if (statusBits and 0x04 != 0) statuses += "Output active"
            if (statusBits and 0x01 != 0) statuses += "On bypass"
            if (statusBits and 0x08 != 0) statuses += "On battery"
            if (statusBits and 0x10 != 0) statuses += "Battery low"
            if (statusBits and 0x40 != 0) statuses += "Battery test running"
            // With none of the checked bits set, the raw number is shown so the value is never
            // blank.
            if (statuses.isEmpty()) statuses += "Status $statusBits"
            return statuses.joinToString(", ")
        }

    /**
     * Insertion order is kept so parameters list in this fixed order; null values leave their key
     * out entirely.
     */
    fun parameters(): Map<String, String> = LinkedHashMap<String, String>().apply {
        putIfNotNull("input_volts", phases(inputVoltage, "V"))
        putIfNotNull(
            "input_hz",
            inputFrequency.firstOrNull { it != null }?.let { raw ->
                String.format(Locale.US, "%.1f Hz", if (raw > 100) raw / 10.0 else raw.toDouble())
            },
        )
        putIfNotNull("output_volts", phases(outputVoltage, "V"))
        putIfNotNull("output_amps", outputCurrentA.takeIf { it.any { value -> value != null } }?.joinToString(" / ") {
            it?.let { value -> String.format(Locale.US, "%.1fA", value) } ?: "-"
        })
        putIfNotNull("output_load_percent", outputPowerPercent.takeIf { it.any { value -> value != null } }?.joinToString(" / ") {
            it?.let { value -> "$value%" } ?: "-"
        })
        putIfNotNull("battery_volts", batteryVoltage?.let { "${it}V" })
        putIfNotNull("battery_remain", batteryCapacityPercent?.let { "$it%" })
        putIfNotNull("temperature_c", temperatureC?.let { "$it C" })
        putIfNotNull("runtime_minutes", autonomyMinutes?.let { "$it min" })
        putIfNotNull("event", if (activeAlarms.isEmpty()) "No active alarms" else activeAlarms.joinToString(", "))
        putIfNotNull("ups_status", statusText)
    }

    /**
     * A single present phase prints without separators; several keep their positions, with "-" for
     * gaps, e.g. [230, null, 231] gives "230V / - / 231V".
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
