/*
 * Holds one checklist item's comment, flag and carried or kept notes, keyed by itemId.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Only itemId is required; other fields default when absent from serialized input.
 */
@Serializable
data class ChecklistEntry(
    val itemId: String,
    val comment: String = "",
    val flagged: Boolean = false,
    val carriedComment: String = "",
    val beforeNormal: String? = null,
    val keptComment: String = "",
)
