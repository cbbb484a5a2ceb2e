package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * One reading behind a merged value: the 0-based [shot] (screenshot) it was read from and
 * the [value] as read there.
 */
@Serializable
data class BacsSeen(
    val shot: Int,
    val value: String,
)
