package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * One status line: [text] is the line itself and [dot] is the colour name of its status dot,
 * empty by default.
 */
@Serializable
data class BacsLine(
    val text: String,
    val dot: String = "",
)
