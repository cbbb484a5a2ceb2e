/*
 * Serializable record pairing a file path with its size and SHA-256 hash.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

@Serializable
data class VisitFileInfo(
    val path: String,
    val size: Long,
    val sha256: String,
)
