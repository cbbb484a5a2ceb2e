package com.rentania.upspm.core.generex

/**
 * The BACS battery monitor as the CS141 card reports it over Modbus: the head block's
 * [flags] register, the ten [chain] figures (null where the card has no value) and the
 * live [modules] in string order.
 */
data class BacsSnapshot(
    val flags: Int,
    val chain: List<Double?>,
    val modules: List<BacsModule>,
)
