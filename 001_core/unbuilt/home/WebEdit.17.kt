package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

/**
 * Holds the serializable screen models. Fields with defaults may be absent when decoding, and
 * kotlinx.serialization leaves them out of output unless encodeDefaults is set.
 */
object WebEdit {

    /**
     * The PDU forms and table choices for the edit screen.
     */
    @Serializable
    data class PdusView(
        val forms: List<PduForm> = emptyList(),
        val tables: List<TableChoice> = emptyList(),
    )

    /**
     * The review screen model: a title and intro banner, rows, groups, and any cells and extras.
     */
    @Serializable
    data class Readings(
        val title: String,
        val intro: String,
        val introAmber: Boolean,
        val jobNote: String = "",
        val carriedFrom: String = "",
        val rows: List<ReviewRow>,
        val groups: List<ReviewGroup>,
        val cells: List<ReviewCell> = emptyList(),
        val extras: List<ReviewExtra> = emptyList(),
    )

}
