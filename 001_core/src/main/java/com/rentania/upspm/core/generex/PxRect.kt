package com.rentania.upspm.core.generex

/**
 * A pixel rectangle on an [ArgbImage]. [right] and [bottom] are exclusive, so
 * PxRect(0, 0, w, h) covers a whole w×h image. Not stored.
 */
data class PxRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /** Right minus left; zero or negative for an empty rectangle. */
    val width: Int get() = right - left
    val height: Int get() = bottom - top

    /** True when the rectangle covers no pixel. */
    val isEmpty: Boolean get() = width <= 0 || height <= 0

    /** This rectangle cut to an image of [w]×[h] pixels; it may come out empty. */
    fun clampTo(w: Int, h: Int): PxRect =
        PxRect(left.coerceIn(0, w), top.coerceIn(0, h), right.coerceIn(0, w), bottom.coerceIn(0, h))

    /** True when the two share at least one pixel; an empty rectangle meets nothing. */
    fun intersects(o: PxRect): Boolean =
        !isEmpty && !o.isEmpty && left < o.right && o.left < right && top < o.bottom && o.top < bottom
}
