package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable
import kotlin.math.ceil
import kotlin.math.floor

/**
 * A box on a screenshot in fractions of its width ([x0], [x1]) and height ([y0], [y1]),
 * each 0..1 with the origin top left, as the screen read reports it. Stored in the review.
 */
@Serializable
data class NormBox(
    val x0: Double,
    val y0: Double,
    val x1: Double,
    val y1: Double,
) {
    /**
     * The box in pixels of a [w]×[h] image, rounded outwards so the box is never cut short;
     * the result is not clamped to the image.
     */
    fun toPx(w: Int, h: Int): PxRect =
        PxRect(floor(x0 * w).toInt(), floor(y0 * h).toInt(), ceil(x1 * w).toInt(), ceil(y1 * h).toInt())
}
