package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

object WebEdit {

    /** A titled group of PDU rows with its column heads and a filled count. */
    @Serializable data class PduGroup(
        val title: String, val heads: List<String>, val rows: List<PduRow>, val filled: Int)
    /**
     * One labelled row of cells, where any cell may be null.
     */
    @Serializable data class PduRow(val label: String, val cells: List<PduCell?>)

}
