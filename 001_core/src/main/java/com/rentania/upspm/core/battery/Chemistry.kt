package com.rentania.upspm.core.battery

/** The battery's electrochemical family — what kind of cells are in the UPS. */
enum class Chemistry(val label: String) {
    /**
     * label is display text; ChemistryDecision.label shows it directly for lead-acid.
     */
    LEAD_ACID("Lead-acid (VRLA)"),
    LITHIUM_ION("Lithium-ion"),
}
