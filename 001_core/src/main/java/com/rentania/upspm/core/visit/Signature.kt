package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A signature block. */
@Serializable
data class Signature(
    val name: String = "",
    val title: String = "",
    /** Path of the signature image file. */
    val imageFile: String = "",
    val signedAt: String = "",
)
