/*
 * Holds serializable view data; StringsView gives defaults to every field except removed and
 * maxLabel, so kotlinx decoding requires only those two keys and fills in the rest.
 */
package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

object WebEdit {

    // -------------------- Model --------------------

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
        val suggestedRef: Double = 0.0
    )

    /**
     * No TableChoice field has a default, so each decoded entry must supply id, label and hint.
     */
    @Serializable
    data class TableChoice(
        val id: String,
        val label: String,
        val hint: String
    )
}
