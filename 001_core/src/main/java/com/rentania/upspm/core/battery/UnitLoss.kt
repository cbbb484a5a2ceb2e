/*
 * Serializable pairing of a match string with a numeric factor.
 */
package com.rentania.upspm.core.battery

import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding requires both.
 */
@Serializable
data class UnitLoss(val match: String, val factor: Double)
