package com.rentania.upspm.core.visit

import java.util.UUID

/** The status words a [Finding] can hold, and fresh finding ids. */
object FindingStatus {
    const val OPEN = "open"
    const val RESOLVED = "resolved"
    const val VERIFIED = "verified"

    /**
     * Lets a stored status word be checked against the three known ones.
     */
    val ALL: Set<String> = setOf(OPEN, RESOLVED, VERIFIED)

    fun newId(): String = UUID.randomUUID().toString()
}
