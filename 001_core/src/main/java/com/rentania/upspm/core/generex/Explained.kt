/*
 * Pairs a short message with a longer detail text.
 */
package com.rentania.upspm.core.generex

data class Explained(
    val message: String,
    val detail: String,
)
