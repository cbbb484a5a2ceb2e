/*
 * Groups one bank's text labels, optional alarm profile and test time with its jar readings.
 */
package com.rentania.upspm.core.ibex

import java.time.LocalDateTime

data class Bank(
    val number: Int,
    val name: String,
    val date: String,
    val place: String,
    val maker: String,
    val model: String,
    val capacity: String,
    val memo: String,
    val alarm: AlarmProfile?,
    val testedAt: LocalDateTime?,
    val readings: List<JarReading>,
) {
    /**
     * Labels alone don't make a bank non-empty; only readings count.
     */
    fun isEmpty(): Boolean = readings.isEmpty()

    val jarCount: Int get() = readings.size
}
