package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * A single item on the operator checklist.
 *
 * [quickPicks] are one-tap answer phrases offered for the item.
 */
@Serializable
data class ChecklistItem(
    val id: String,
    val text: String,
    val column: Int,
    val quickPicks: List<String> = listOf("Good", "N/A"),
)
