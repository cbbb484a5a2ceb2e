/*
 * Holds one serializable issue record tracked across visits, whose open state and display label
 * both derive from its free-form status string.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A standing/carried-forward issue on a UPS. */
@Serializable
data class Finding(
    val title: String,
    val detail: String = "",
    val priority: Priority = Priority.MONITOR,
    val partNumber: String = "",
    val quantity: Int = 0,
    val photoIds: List<String> = emptyList(),
    // Identity & workflow:
    val id: String = "",
    val status: String = "open",         // e.g. open, resolved, verified
    val openedAt: String = "",
    val originVisitId: String = "",
    val updates: List<FindingUpdate> = emptyList(),
) {
    /**
     * Matching is exact and case-sensitive, so any other value counts as open, including an empty
     * string or "Resolved".
     */
    val isOpen: Boolean get() = status !in setOf("resolved", "verified")
    /**
     * Uppercases only the first character, so "open" becomes "Open", and an empty status stays
     * empty.
     */
    val statusLabel: String
        get() = if (status.isNotEmpty()) status.replaceFirstChar { it.uppercase() } else status
}
