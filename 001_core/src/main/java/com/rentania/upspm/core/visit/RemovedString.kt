package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** One item taken off a string, anchored on test + position, plus
 *  why it came off. */
@Serializable
data class RemovedString(
    val test: StringTest,
    val removedAt: String = "",
    val position: Int = -1,
    val why: String = "removed",
    val group: String = "",
    val combinedInto: String = ""
)
