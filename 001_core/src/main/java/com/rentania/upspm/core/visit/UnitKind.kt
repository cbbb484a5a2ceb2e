package com.rentania.upspm.core.visit

/**
 * The kind of unit a visit is for.
 */
enum class UnitKind(val id: String, val label: String) {
    UPS("ups", "UPS"),
    PDU("pdu", "PDU"),
    BATTERY_CHARGER("charger", "Battery charger"),
    OTHER("other", "Other");

    companion object {
        /** Blank ids mean UPS; unknown ids mean OTHER. */
        fun of(id: String?): UnitKind =
            if (id.isNullOrBlank()) UPS
            else entries.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) } ?: OTHER
    }
}
