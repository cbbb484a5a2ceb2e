package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** One check step: whether it passed and its text. */
@Serializable
data class GenerexCheckStep(
    val ok: Boolean = false,
    val text: String = "",
)
