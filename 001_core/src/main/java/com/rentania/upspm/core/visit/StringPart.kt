package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A contiguous measured-jar span of a string, tested with one tester bank. */
@Serializable
data class StringPart(
    val testerBank: Int = 0,
    val testedAt: String = "",
    val firstJar: Int = 0,
    val lastJar: Int = 0,
    val label: String = "",
)
