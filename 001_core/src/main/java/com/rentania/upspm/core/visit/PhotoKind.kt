package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * What a photo shows.
 */
@Serializable
enum class PhotoKind {
    NAMEPLATE,
    BATTERY_CABINET,
    DISPLAY,
    ISSUE,
    INFRARED,
    /**
     * Decoding maps unknown kinds to OTHER, so this constant must stay.
     */
    OTHER,
    /** Unclassified. */
    UNSORTED,
    /** A label identifying the UPS unit. */
    UPS_UNIT,
}
