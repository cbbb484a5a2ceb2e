package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from serialized input and still decode. unread goes below zero
 * when the review holds more reads than shots.
 */
@Serializable
data class GenerexPending(
    val visitId: String,
    val shots: List<String>,
    val fromPhotos: List<String> = emptyList(),
    val review: GenerexScreens.Review? = null,
    val createdAt: String = "",
    val reopened: Boolean = false,
    val unreadPhotos: List<String> = emptyList(),
) {
    /** Number of shots not yet covered by the review's reads. */
    val unread: Int get() = shots.size - (review?.reads?.size ?: 0)
}
