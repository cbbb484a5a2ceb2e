package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

// ================================================================
//  Generex connection check record.
//
//  The last Generex connection check, kept so its plain-English answer
//  can still be seen and shared later. This object also owns the
//  share text.
//
//  A record with a blank at string means no check has run yet.
// ================================================================

@Serializable
data class GenerexCheckRecord(
    /** When the check ran, as a raw timestamp string. */
    val at: String = "",
    /** The card host that was checked. */
    val host: String = "",
    /** One-line summary of the check. */
    val headline: String = "",
    /** The result line. */
    val result: String = "",
    val steps: List<GenerexCheckStep> = emptyList(),
    /** The fix advice, if any. */
    val advice: String = "",
    /** Whether the card answered. */
    val cardAnswers: Boolean = false,
) {
    /**
     * Blank, not empty, counts as absent, so whitespace-only stamps also mean no check.
     */
    val isPresent: Boolean get() = at.isNotBlank()

    /**
     * Share/email text. Easy to read, nothing raw or technical beyond
     * what the result lines already say in plain English.
     */
    fun shareText(): String = buildString {
        // Swapping 'T' for a space turns an ISO-style stamp like "2024-05-01T10:00" into
        // "2024-05-01 10:00"; any other T in the string is replaced too.
        appendLine("Generex connection check, ${at.replace('T', ' ')}, card $host")
        appendLine(headline)
        // A blank result is skipped rather than leaving an empty line.
        if (result.isNotBlank()) appendLine(result)
        // The Details block, with its blank separator line, appears only when there are steps or
        // advice, so a bare result stays compact.
        if (steps.isNotEmpty() || advice.isNotBlank()) {
            appendLine()
            appendLine("Details:")
            for (step in steps) appendLine(if (step.ok) "OK: ${step.text}" else "Problem: ${step.text}")
            if (advice.isNotBlank()) appendLine(advice)
        }
    }.trimEnd()
}
