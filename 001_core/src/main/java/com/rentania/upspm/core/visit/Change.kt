package com.rentania.upspm.core.visit

import java.util.Locale

/**
 * Differences found against the previous visit.
 */
sealed interface Change {
    val message: String

    /** A battery whose impedance rose since the previous visit. */
    data class JarImpedanceRise(
        val string: String,
        val jar: Int,
        val before: Double,
        val after: Double,
    ) : Change {
        /**
         * Relative change, so a before of 0.020 and after of 0.025 gives 0.25, shown as 25%. A
         * before of zero yields Infinity or NaN.
         */
        val fraction: Double get() = (after - before) / before
        override val message: String
            get() = String.format(
                Locale.US,
                "String %s battery %d impedance rose %.0f%% (%.3f to %.3f mOhm)",
                string, jar, fraction * 100, before, after,
            )
    }

    /** A parameter whose value changed since the previous visit. */
    data class ParameterChange(
        val parameterId: String,
        val before: Double,
        val after: Double,
        val label: String = parameterId,
    ) : Change {
        /**
         * Signed relative change; 100 to 90 gives -0.1, printed as -10% through the %+ flag. A
         * before of zero yields Infinity or NaN.
         */
        val fraction: Double get() = (after - before) / before
        override val message: String
            get() = String.format(
                Locale.US,
                "%s changed %+.0f%% (%s to %s)",
                label, fraction * 100, plain(before), plain(after),
            )

        /**
         * Whole values under 1e9 print without decimals (12.0 as "12"); others round to two places
         * with trailing zeros dropped (3.10 as "3.1").
         */
        private fun plain(d: Double): String =
            if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e9) d.toLong().toString()
            else String.format(Locale.US, "%.2f", d).trimEnd('0').trimEnd('.')
    }

    /** The string has a different battery count than the last visit. */
    data class JarCountChange(
        val string: String,
        val before: Int,
        val after: Int,
    ) : Change {
        override val message: String
            get() = "String $string has $after batteries, previous visit had $before"
    }
}
