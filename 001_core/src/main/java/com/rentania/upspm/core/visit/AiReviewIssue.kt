package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One issue found by an [AiReview].
 *
 * `severity` is carried as a plain string, not an enum.
 */
@Serializable
data class AiReviewIssue(
    val severity: String = "amber",
    val quote: String = "",
    val problem: String = "",
)
