package com.rentania.upspm.core.battery

import com.rentania.upspm.core.ibex.JarReading

/**
 * Impedance-drift thresholds for a jar, defined relative to a [referenceMilliOhm].
 *
 * A jar whose impedance has climbed to [warningFactor] x reference is drifting and to be
 * watched; at [replaceFactor] x reference it should be replaced. Defaults are 1.25 / 1.5.
 */
data class ImpedanceThresholds(
    val referenceMilliOhm: Double,
    val warningFactor: Double = 1.25,
    val replaceFactor: Double = 1.5,
) {
    /**
     * Recomputed on each read, so with a 4.0 reference this gives 5.0, and replaceMilliOhm below
     * gives 6.0.
     */
    val warningMilliOhm: Double get() = referenceMilliOhm * warningFactor
    val replaceMilliOhm: Double get() = referenceMilliOhm * replaceFactor

    /** True when a usable reference exists; without one every jar classifies as OK. */
    val hasReference: Boolean get() = referenceMilliOhm > 0.0

    /**
     * Order matters: the replace check must run before the warning check, since any impedance at
     * or above the replace level also passes the warning level. With a 4.0 reference: 6.1 is
     * REPLACE, 5.0 is WARNING, 4.9 is OK.
     */
    fun classify(impedanceMilliOhm: Double): JarStatus = when {
        !hasReference -> JarStatus.OK
        impedanceMilliOhm >= replaceMilliOhm -> JarStatus.REPLACE
        impedanceMilliOhm >= warningMilliOhm -> JarStatus.WARNING
        else -> JarStatus.OK
    }

    /**
     * Classifies by the reading's impedance alone.
     */
    fun classify(reading: JarReading): JarStatus = classify(reading.impedanceMilliOhm)
}
