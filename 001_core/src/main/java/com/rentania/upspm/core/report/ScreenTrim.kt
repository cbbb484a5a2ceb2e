package com.rentania.upspm.core.report

import kotlin.math.abs

/**
 * Обрезка однотонного фона скриншота для вёрстки в отчёт.
 *
 * Фон берём из левого-верхнего угла, находим bounding-box «не фона» и обрезаем.
 */
object ScreenTrim {

    private const val TOLERANCE = 18   // допуск близости к цвету фона
    private const val MARGIN = 0.03    // 3% воздуха вокруг зоны контента

    /** Прямоугольник контента [x, y, w, h] в пикселях или null, если трим не нужен. */
    fun box(px: IntArray, w: Int, h: Int): IntArray? {
        // Rejects frames under 40 px on a side, and buffers shorter than w*h, so every index below
        // stays in range.
        if (w < 40 || h < 40 || px.size < w * h) return null
        val bg = px[0]
        // Все углы должны совпадать с фоном — иначе кадр не обрезаем.
        if (listOf(px[w - 1], px[(h - 1) * w], px[h * w - 1]).any { !near(it, bg) }) return null

        // Rows and columns are sampled every second pixel, so a one-pixel-wide detail on a skipped
        // pixel is treated as background.
        fun rowPlain(y: Int) = (0 until w step 2).all { near(px[y * w + it], bg) }
        fun colPlain(x: Int, y0: Int, y1: Int) = (y0..y1 step 2).all { near(px[it * w + x], bg) }

        var top = 0
        while (top < h && rowPlain(top)) top++
        if (top == h) return null // весь однотонный — трим нечего
        var bottom = h - 1
        while (bottom > top && rowPlain(bottom)) bottom--
        var left = 0
        // Columns are scanned only between top and bottom, since rows outside that band are
        // already known to be plain.
        while (left < w && colPlain(left, top, bottom)) left++
        var right = w - 1
        while (right > left && colPlain(right, top, bottom)) right--

        val cw = right - left + 1
        val ch = bottom - top + 1
        // Обрезка оправдана, если убираем заметную долю площади.
        if (cw.toLong() * ch > 0.90 * w.toLong() * h) return null

        // Margin is 3% of the content size but at least 8 px; for content 500 px wide, 500*0.03 =
        // 15 px.
        val mx = (cw * MARGIN).toInt().coerceAtLeast(8)
        val my = (ch * MARGIN).toInt().coerceAtLeast(8)
        val x0 = (left - mx).coerceAtLeast(0)
        val y0 = (top - my).coerceAtLeast(0)
        val x1 = (right + mx).coerceAtMost(w - 1)
        val y1 = (bottom + my).coerceAtMost(h - 1)
        return intArrayOf(x0, y0, x1 - x0 + 1, y1 - y0 + 1)
    }

    /**
     * Each RGB channel must be within TOLERANCE of the background; the alpha byte is ignored.
     */
    private fun near(a: Int, b: Int): Boolean {
        val dr = abs((a shr 16 and 0xFF) - (b shr 16 and 0xFF))
        val dg = abs((a shr 8 and 0xFF) - (b shr 8 and 0xFF))
        val db = abs((a and 0xFF) - (b and 0xFF))
        return dr <= TOLERANCE && dg <= TOLERANCE && db <= TOLERANCE
    }
}
