package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

object WebEdit {

    /**
     * No field has a default, so decoding fails if any key is missing.
     */
    @Serializable
    data class ReviewRow(
        val id: String,
        val label: String,
        val group: String,
        val hint: String,
        val today: String,
        val previous: String,
        val source: String,
        val sourceAt: String,
        val photoId: String,
        val state: String,
    )

    /**
     * Only removed and maxLabel must be present when decoding; any other missing key takes the
     * default shown.
     */
    @Serializable
    data class StringsView(
        val removed: List<RemovedRow>,
        val hint: CombineHint? = null,
        val previousLabels: List<String> = emptyList(),
        val previousDate: String = "",
        val links: Map<String, String> = emptyMap(),
        val maxLabel: Int,
        val nextLabel: String = "A",
        val suggestedJars: Int = 40,
        val suggestedRef: Double = 0.0,
    )
}
