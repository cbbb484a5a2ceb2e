package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest

/**
 * Chart-grouping math: splits a string's batteries into charts, either one chart per string or a
 * fixed number of batteries per chart.
 */
object ChartGroups {

    /** Upper bound on the number of batteries per chart. */
    const val MAX = 60

    /** One chart's worth of a single string's readings. */
    data class Part(
        /** The jars to print on this chart (at most [MAX] when the string is split). */
        val test: StringTest,
        /** The whole string this chart is drawn from. */
        val whole: StringTest,
        val index: Int,
        val count: Int,
    ) {
        /**
         * Only true when the string was cut into more than one page.
         */
        val split: Boolean get() = count > 1
        /**
         * Uses the jar numbers of the first and last readings, so gaps in numbering show as they
         * are.
         */
        val range: String
            get() = test.jars.let { jars: List<JarResult> ->
                if (jars.isEmpty()) "" else "B${jars.first().jar} to B${jars.last().jar}"
            }
    }

    /**
     * Splits each string into pages of at most [perChart] batteries (0 = one page per string).
     * A string with no batteries still yields one (empty) page.
     */
    fun split(test: StringTest, perChart: Int): List<Part> {
        // A perChart above MAX is clamped to MAX and a negative one becomes 0, so 150 gives pages
        // of 60.
        val cap = perChart.coerceIn(0, MAX)
        // A page count of 1 marks the part as unsplit, and its test is the whole string itself.
        if (cap <= 0 || test.jars.size <= cap) return listOf(Part(test, test, 0, 1))
        // For 130 jars with cap 60 this gives pages of 60, 60 and 10, counted as three parts.
        val pages = test.jars.chunked(cap)
        return pages.mapIndexed { index, page -> Part(test.copy(jars = page), test, index, pages.size) }
    }

    /** Every page, in string order. */
    fun splitAll(tests: List<StringTest>, perChart: Int): List<Part> =
        tests.flatMap { split(it, perChart) }

    /**
     * "B1 to B10" style ranges describing how [size] batteries split into pages of at most
     * [perChart]. An empty string gives one.
     */
    fun ranges(size: Int, perChart: Int): List<String> =
        if (perChart <= 0 || size <= perChart) listOf("B1 to B$size")
        else (0 until size step perChart).map { start ->
            "B${start + 1} to B${minOf(size, start + perChart)}"
        }

    /** Subtitle describing the selected grouping. */
    fun describe(perChart: Int): String =
        if (perChart <= 0) "one chart per string" else "$perChart batteries per chart"
}
