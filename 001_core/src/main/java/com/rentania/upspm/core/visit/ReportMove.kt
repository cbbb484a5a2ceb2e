package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** One move or copy of the visit's report between installation folders. */
@Serializable
data class ReportMove(
    val from: String = "",
    val to: String = "",
    val at: String = "",
    /** True when the report was copied and the old one left in place. */
    val copy: Boolean = false,
)
