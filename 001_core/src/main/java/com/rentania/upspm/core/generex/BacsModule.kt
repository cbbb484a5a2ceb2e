package com.rentania.upspm.core.generex

/** One battery module's parsed register block. Null fields mean "N/A". */
data class BacsModule(
    val number: Int,
    val temperatureC: Double?,
    val voltage: Double?,
    val impedanceMilliOhm: Double?,
    val alarmFlags: Int,
    /** Equalizing percent, or null when not reported. */
    val equalizingPercent: Int?
) {
    /** True when both voltage and impedance were read for this module. */
    val hasReading: Boolean get() = voltage != null && impedanceMilliOhm != null
}
