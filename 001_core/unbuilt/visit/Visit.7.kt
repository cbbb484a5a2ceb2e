/*
 * Serializable record pairing a visit id with a service id and label.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Default values let decoding accept input that omits any of these fields.
 */
@Serializable
data class Visit(
    val id: String = "",
    val serviceId: String = "",
    val serviceLabel: String = "",
)
