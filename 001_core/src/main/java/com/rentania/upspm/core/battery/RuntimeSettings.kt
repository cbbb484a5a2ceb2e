/*
 * Holds a set of numeric settings plus a list of UnitLoss entries as one read-only value that
 * kotlinx.serialization can encode and decode; the class has no logic, so whatever reads these
 * fields gives them meaning.
 */
package com.rentania.upspm.core.battery

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks a field decodes to that default. With default
 * Json settings, properties still equal to their defaults are left out when encoding.
 */
@Serializable
data class RuntimeSettings(
    val noLoadLoss: Double = 0.028,
    val linearLoss: Double = 0.032,
    val squareLoss: Double = 0.030,
    val unitLosses: List<UnitLoss> = listOf(UnitLoss("g9000", 0.42)),
    val newCapacity: Double = 1.0,
    val endOfLifeCapacity: Double = 0.90,
    val unknownAgeCapacity: Double = 0.95,
    val capacityFloor: Double = 0.75,
    val limitMinutes: Double = 300.0,
    val limitToleranceMinutes: Double = 2.0,
    val limitLoadRatio: Double = 2.0,
    val longestMinutes: Double = 1440.0,
    val checkRatio: Double = 1.5
)
