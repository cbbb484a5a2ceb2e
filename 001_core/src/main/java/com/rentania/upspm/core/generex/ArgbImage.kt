package com.rentania.upspm.core.generex

/** Minimal raster: packed ARGB pixels stored row by row. */
class ArgbImage(val width: Int, val height: Int, val pixels: IntArray) {
    /**
     * Rejects empty or mismatched buffers, so `get` can index pixels as y * width + x without
     * overflow past the array.
     */
    init { require(width > 0 && height > 0 && pixels.size == width * height) { "bad image size ${width}x$height" } }
    fun get(x: Int, y: Int): Int = pixels[y * width + x]
    val bounds: PxRect get() = PxRect(0, 0, width, height)
}
