/*
 * Bundles an optional export time, alarm profiles and banks.
 */
package com.rentania.upspm.core.ibex

import java.time.LocalDateTime

data class IbexDataset(
    val exportedAt: LocalDateTime?,
    val alarms: List<AlarmProfile>,
    val banks: List<Bank>,
) {
    /**
     * Filters afresh on each access, dropping banks with no readings.
     */
    val banksWithData: List<Bank> get() = banks.filter { !it.isEmpty() }
}
