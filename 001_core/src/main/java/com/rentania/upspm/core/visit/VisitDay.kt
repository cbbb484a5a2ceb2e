package com.rentania.upspm.core.visit

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The visit's calendar day. A full `yyyy-MM-ddTHH:mm` workOrderAt is used as-is. A date-only
 * workOrderAt keeps its day and borrows the time-of-day from `startedAt`. Anything else falls back
 * to `startedAt`.
 */
object VisitDay {
    /** The best ISO "visit moment", used for both the day and the completion timestamp. */
    fun at(v: Visit): String {
        val wo = v.workOrderAt.trim()
        if (wo.isNotBlank()) {
            if (runCatching { LocalDateTime.parse(wo) }.isSuccess) return wo            // full date+time
            // Only the first ten characters are tried as a date, so "2024-05-03 junk" still counts
            // as date-only and keeps just "2024-05-03".
            if (runCatching { LocalDate.parse(wo.take(10)) }.isSuccess) {              // date only
                // An empty or date-only startedAt yields no time, so the bare date is returned and
                // later date-time parsing of it fails.
                val time = v.startedAt.trim().substringAfter('T', "").ifBlank { null }
                return wo.take(10) + (if (time != null) "T$time" else "")
            }
        }
        // This may be blank or unparseable; callers handle that through their own fallbacks.
        return v.startedAt // no usable workOrderAt — fall back to startedAt
    }

    /**
     * A blank or malformed moment yields [fallback], which defaults to today in the system zone.
     */
    fun of(v: Visit, fallback: LocalDate = LocalDate.now()): LocalDate =
        runCatching { LocalDate.parse(at(v).trim().take(10)) }.getOrNull() ?: fallback

    /**
     * ISO-8601 UTC stamp (`…T…Z`) of [at], read as a local moment in [zone]; `null` when [at] is not
     * a parseable date-time.
     */
    fun createdStamp(v: Visit, zone: ZoneId): String? = runCatching {
        // A date-only [at] throws here and gives null; seconds survive but nanos are dropped.
        LocalDateTime.parse(at(v).trim())
            .withNano(0)
            .atZone(zone)
            .withZoneSameInstant(ZoneOffset.UTC)
    }.getOrNull()?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))
}
