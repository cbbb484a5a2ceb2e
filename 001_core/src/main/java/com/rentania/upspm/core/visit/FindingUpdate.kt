package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** One dated note on a [Finding]: what was said, when, by whom, and the status it set ("" = none). */
@Serializable
data class FindingUpdate(
    val note: String = "",
    val at: String = "",
    val by: String = "",
    val status: String = "",
)
