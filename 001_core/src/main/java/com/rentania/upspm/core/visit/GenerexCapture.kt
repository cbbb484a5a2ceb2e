package com.rentania.upspm.core.visit

import com.rentania.upspm.core.generex.BacsPage
import kotlinx.serialization.Serializable

/**
 * The Generex BACS screenshots accepted for a visit: the page shots, the table pictures and the
 * info picture (paths relative to the visit folder), with when they were accepted and the page as
 * printed. Empty until a capture is accepted.
 */
@Serializable
data class GenerexCapture(
    val shots: List<String> = emptyList(),
    val tables: List<String> = emptyList(),
    val info: String = "",
    val acceptedAt: String = "",
    /** The first page heading the screenshots show. */
    val title: String = "",
    /** When the values were applied to the visit. */
    val now: String = "",
    /** Flags still asking for review when it was accepted. */
    val open: List<String> = emptyList(),
    /** The page as printed; null for captures stored before it was kept. */
    val page: BacsPage? = null,
) {
    /** Every file of the capture, shots first. */
    val files: List<String> get() = shots + tables + listOf(info).filter { it.isNotBlank() }
}
