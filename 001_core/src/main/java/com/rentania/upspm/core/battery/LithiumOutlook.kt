package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.StringTest

/**
 * Lithium-ion strings in the report: charted only when the modules' impedance was read,
 * and then without the lead-acid warning and replace lines.
 */
object LithiumOutlook {

    /** True when some module has a real impedance reading (above zero, below the open-probe sentinel). */
    fun impedanceRead(tests: List<StringTest>): Boolean =
        tests.any { t -> t.jars.any { it.impedanceMilliOhm > 0.0 && it.impedanceMilliOhm < OPEN_PROBE_MILLIOHM } }

    /**
     * The strings with no reference, so the charts draw no lead-acid lines: the 1.25 / 1.5
     * factors do not apply to lithium modules.
     */
    fun withoutLines(tests: List<StringTest>): List<StringTest> =
        tests.map { if (it.referenceImpedanceMilliOhm == 0.0) it else it.copy(referenceImpedanceMilliOhm = 0.0) }
}
