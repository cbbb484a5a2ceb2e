package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Per-jar measurement. `impedanceMilliOhm` is in milliohms.
 */
@Serializable
data class JarResult(
    val jar: Int,
    val impedanceMilliOhm: Double,
    val voltage: Double,
)
