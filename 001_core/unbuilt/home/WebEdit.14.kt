package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

/**
 * Holds no state itself; only its nested serializable types carry data.
 */
object WebEdit {
    /** Một ô PDU: mã, nhãn, giá trị, cờ carried và cờ văn bản. */
    @Serializable
    data class PduCell(
        val id: String,
        val label: String,
        val value: String,
        val carried: Boolean,
        val text: Boolean = false,
    )

    /** Dạng xem Tổng quan. */
    @Serializable
    class OverviewView
}
