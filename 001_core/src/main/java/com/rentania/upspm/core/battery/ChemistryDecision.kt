package com.rentania.upspm.core.battery

/**
 * How the battery chemistry was decided for the connected UPS, and the reasoning behind the
 * pick.
 */
data class ChemistryDecision(
    val chemistry: Chemistry,
    /** Lithium sub-family, if known. */
    val family: LithiumFamily?,
    val source: Source,
    /** Human-readable explanation. */
    val reason: String,
) {
    /** Where the chemistry decision came from. */
    enum class Source { SETTING, MODEL, REPORT_TEXT, MODULE_VOLTAGE, DEFAULT }

    /**
     * Only LITHIUM_ION counts here; family is not consulted.
     */
    val lithium: Boolean get() = chemistry == Chemistry.LITHIUM_ION

    val label: String
        get() = when {
            !lithium -> chemistry.label
            // An unknown or OTHER family adds no suffix, so the label reads plain Lithium-ion.
            family == null || family == LithiumFamily.OTHER -> "Lithium-ion"
            else -> "Lithium-ion (${family.label})"
        }
}
