package com.rentania.upspm.core.visit

/**
 * Which PDU checklist table a section uses.
 */
enum class PduTable(val id: String, val label: String, val hint: String) {
    /** Monitored PDU with ABC and N panel boards. */
    MONITORED("monitored", "Output, Input, Panel", "Monitored PDU with panel boards: columns A B C N"),

    /** Eaton / Powerware PDUs and RPPs, two side by side: input, output, THD, crest factor, kWh. */
    RPP("rpp", "Eaton / Powerware", "Eaton and Powerware PDUs and RPPs, two side by side: input, output, THD, crest and kWh rows"),

    /** Unmonitored PDUs (Liebert PPA): nameplate volts/amps and notes. */
    INVENTORY("inventory", "Nameplate list", "Unmonitored PDUs (Liebert PPA): one row each, rated volts and amps, notes");

    /** The fields this table records. */
    val fields: List<Pair<String, String>> get() = when (this) {
        MONITORED -> PduLayout.fields
        RPP -> RppLayout.fields
        INVENTORY -> InventoryLayout.fields
    }

    companion object {
        private val RPP_WORDS = Regex(
            "(?i)EMS[- ]?RPP|\\bRPPs?\\b|\\bPowerware\\b|\\bEaton\\b|remote power panel"
        )
        private val INVENTORY_WORDS = Regex(
            "(?i)\\bPPA\\s*\\d*|\\bPPC\\b|precision power|unmonitored|no (?:meter|monitor)"
        )
        private val MONITORED_WORDS = Regex(
            "(?i)\\bFDC\\b|\\bFPC\\b|\\bPDX\\b|\\bPMM\\b|\\bmonitor(?:ed|ing)|\\bMC\\d"
        )

        /**
         * Matching ignores case and surrounding spaces; a null or unknown id gives null, so a
         * stale stored layout falls through to the checks below.
         */
        fun byId(id: String?): PduTable? = entries.firstOrNull { it.id.equals(id?.trim(), true) }

        /**
         * The table this section should use.
         *
         * A stored layout wins outright. Otherwise office XML means the
         * monitored table, then the filled readings decide, and only after
         * that the section name and the unit's make, series, model and
         * nickname are matched against known words.
         */
        fun of(s: PduSection, unit: UpsUnit? = null): PduTable {
            // The layout already stored on the section decides.
            byId(s.tableKind)?.let { return it }

            // A section holding office XML is the monitored table.
            if (s.rawCells.isNotBlank()) return MONITORED

            // Blank values don't count, so a cleared field never steers the choice.
            val filled = s.readings.filterValues { it.isNotBlank() }

            // Data outranks what the unit or the name claims.
            if (filled.keys.any { it.startsWith("inv_") }) return INVENTORY
            // Inventory is checked before RPP, so a section with both inv_ and rpp_ readings
            // filled resolves to INVENTORY.
            if (filled.keys.any { it.startsWith("rpp_") }) return RPP

            // Keys shared with the RPP layout don't count for the monitored table.
            if (filled.keys.any { it in PduLayout.ids && it !in RppLayout.ids }) return MONITORED

            // Raw readings are used here, so a blank model adds only spaces; null unit fields and
            // a null unit are dropped, leaving the section name alone.
            val words = listOfNotNull(
                s.readings["rpp_model"], s.readings["inv_model"], s.name,
                unit?.make, unit?.series, unit?.model, unit?.nickname,
            ).joinToString(" ")
            // Monitored words are tried first, so a name matching both monitored and RPP words,
            // such as "Eaton monitored RPP", gives MONITORED; RPP words are tried last.
            return when {
                MONITORED_WORDS.containsMatchIn(words) -> MONITORED
                INVENTORY_WORDS.containsMatchIn(words) -> INVENTORY
                RPP_WORDS.containsMatchIn(words) -> RPP
                // Nothing to go on: the monitored checklist is the default.
                else -> MONITORED
            }
        }

        /**
         * The union of all three layouts' field ids; keys shared by layouts appear once.
         */
        val allIds: Set<String> get() = PduLayout.ids + RppLayout.ids + InventoryLayout.ids
    }
}
