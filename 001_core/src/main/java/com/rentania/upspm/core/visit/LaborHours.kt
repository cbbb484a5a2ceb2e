package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** One labor entry: who did the work and how many hours. */
@Serializable
data class LaborHours(
    val name: String,
    val hours: Double = 0.0,
)
