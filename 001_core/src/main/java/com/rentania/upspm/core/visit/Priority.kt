/*
 * Three priority levels, serialized by their constant names.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

@Serializable
enum class Priority { IMMEDIATE, NEXT_VISIT, MONITOR }
