package com.rentania.upspm.core.battery

import kotlinx.serialization.Serializable

/**
 * One point on a per-cell discharge curve: how long (minutes) a single cell sustains
 * a load of [wattsPerCell].
 */
@Serializable
data class DischargePoint(val minutes: Double, val wattsPerCell: Double)
