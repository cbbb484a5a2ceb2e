package com.rentania.upspm.core.ibex

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor

/**
 * One battery (jar) reading: impedance (milliohms) and voltage (volts).
 */
data class JarReading(
    /** Position in the string, read from the tester. */
    val index: Int,
    /** Internal resistance in milliohms. */
    val impedanceMilliOhm: Double,
    /** Voltage in volts. */
    val voltage: Double,
    /**
     * Raw temperature value, if the tester sent one. A raw 199 is a
     * no-reading sentinel; [hasTemperature] is false for it and for null.
     */
    val temperatureRaw: Int? = null,
) {
    /**
     * Impedance as the tester prints it: floor(raw * 10^k + 1e-6) / 10^k
     * with k = 3 below 10 mohm, 2 at 10-100 mohm, 1 at or above 100 mohm.
     */
    val impedanceDisplay: Double
        get() {
            // k is the scale factor 10^k, so 12.349 becomes floor(1234.9 + 1e-6) / 100 = 12.34.
            val k = when {
                impedanceMilliOhm >= 100.0 -> 10.0
                impedanceMilliOhm >= 10.0 -> 100.0
                else -> 1000.0
            }
            // The 1e-6 keeps a value stored just under a printed digit, like 0.0049999999 for
            // 0.005, from dropping a digit.
            return floor(impedanceMilliOhm * k + 1e-6) / k
        }

    /**
     * Voltage as the tester prints it: two decimals, HALF_UP (7.245 ->
     * 7.25, 51.717 -> 51.72).
     */
    val voltageDisplay: Double
        get() = BigDecimal.valueOf(voltage).setScale(2, RoundingMode.HALF_UP).toDouble()

    /** False when there is no temperature or it is the 199 sentinel. */
    val hasTemperature: Boolean get() = temperatureRaw != null && temperatureRaw != IbexDump.TEMP_NONE
}
