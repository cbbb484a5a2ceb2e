package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * An AI review of a report.
 *
 * [reportHash] identifies the report text the review was run against.
 */
@Serializable
data class AiReview(
    val model: String = "",
    val at: String = "",
    val reportHash: String = "",
    val issues: List<AiReviewIssue> = emptyList(),
)
