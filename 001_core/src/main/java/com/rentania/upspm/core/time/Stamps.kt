package com.rentania.upspm.core.time

import java.time.Clock
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The one place this app turns a moment into text, and one back.
 *
 * 1. **One instant in pictures.** [utcNow] writes the UTC picture: an ISO-8601 instant,
 *    unambiguous and sortable as text.
 * 2. **One moment in words.** [shown], [fromServer], [fromDevice] and [fromServerShort]
 *    render a moment as a month-name date with a 12-hour time and a zone abbreviation.
 *
 * [instant] reads a stamp in any of the supported pictures, but a naive stamp names no
 * moment, so callers must say which zone it was written in — see [fromServer] and
 * [fromDevice].
 *
 * The clock and zones are arguments; where they are defaulted, the defaults are the UTC
 * system clock and the system zone.
 */
object Stamps {
  /** The office zone, used by [zone] when a name is missing or unreadable. */
  val DEFAULT_ZONE: ZoneId = ZoneId.of(DEFAULT_ZONE_ID)

  /**
   * The **moment** in pictures, for a wire and for a column that is *compared*: an ISO-8601
   * instant with a `Z`, truncated to whole seconds, e.g. `2026-07-23T16:41:00Z`. UTC, so it
   * carries no offset to forget and no DST gap to land in, and it sorts as text.
   */
  fun utcNow(clock: Clock = Clock.systemUTC()): String =
      Instant.now(clock).truncatedTo(ChronoUnit.SECONDS).toString()

  /**
   * Reads the moment a string *names*, whichever picture it is in: an offset-dated ISO
   * (including an instant with a `Z`), a zoned ISO, or a naive ISO date and time. A naive
   * date and time names *no* moment, so it is read in [assume].
   * `null` for blank or anything unreadable.
   */
  fun instant(stamp: String, assume: ZoneId = ZoneOffset.UTC): Instant? {
    val s = stamp.trim()
    if (s.isEmpty()) return null
    // The order matters: an offset or Z stamp is tried first so its own offset wins, and a
    // bracketed zone id is tried next.
    runCatching { return OffsetDateTime.parse(s).toInstant() }
    runCatching { return ZonedDateTime.parse(s).toInstant() }
    // Only a stamp with no offset or zone reaches here, and only then is assume used. A local time
    // that falls in a DST gap or overlap is resolved by ZonedDateTime's usual rules.
    runCatching { return LocalDateTime.parse(s).atZone(assume).toInstant() }
    return null
  }

  /**
   * Normalizes [stamp] to the UTC picture: an ISO-8601 instant with a `Z`.
   *
   * [assume] is the zone to read a **naive** stamp in, and it is deliberately *not*
   * defaulted: a naive stamp must be read in the zone that wrote it.
   *
   * An empty string when [stamp] cannot be read.
   */
  fun toUtc(stamp: String, assume: ZoneId): String =
      instant(stamp, assume)?.toString() ?: ""

  /**
   * Renders a [Instant] as a human moment in [zone]: the date, the minute, and the zone
   * abbreviation after it (`MDT`/`MST`) so DST needs no explanation. No seconds.
   */
  fun shown(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
      at.atZone(zone).format(full)

  /**
   * [shown] of a [stamp] read in [assume], for a caller that already has text.
   * An unreadable [stamp] is returned as it is.
   */
  fun shown(stamp: String, zone: ZoneId = ZoneId.systemDefault(),
            assume: ZoneId = ZoneOffset.UTC): String =
      instant(stamp, assume)?.let { shown(it, zone) } ?: stamp

  /**
   * A moment the **server** recorded, rendered in [zone]. A naive stamp is read as UTC.
   */
  fun fromServer(stamp: String, zone: ZoneId = ZoneId.systemDefault()): String =
      shown(stamp, zone, ZoneOffset.UTC)

  /**
   * A moment a **device** recorded, rendered for the person holding it. A naive stamp is
   * read in the same [zone] it is rendered in.
   */
  fun fromDevice(stamp: String, zone: ZoneId = ZoneId.systemDefault()): String =
      shown(stamp, zone, zone)

  /**
   * The same moment as [fromServer] without the year: `Jul 23, 11:06 AM MDT`.
   * An unreadable [stamp] is returned as it is.
   */
  fun fromServerShort(stamp: String, zone: ZoneId = ZoneId.systemDefault()): String {
    // A naive stamp is read as UTC here, as in fromServer, so the two agree apart from the year.
    val at = instant(stamp, ZoneOffset.UTC) ?: return stamp
    return at.atZone(zone).format(short)
  }

  /**
   * The general report voice: `Jul 23, 2026, 11:06 AM MDT` — abbreviated month,
   * four-digit year, 12-hour time and the zone abbreviation.
   */
  private val full: DateTimeFormatter =
      DateTimeFormatter.ofPattern("MMM d, yyyy, h:mm a zzz", Locale.US)

  /** Without the year. */
  private val short: DateTimeFormatter =
      DateTimeFormatter.ofPattern("MMM d, h:mm a zzz", Locale.US)

  /** Name of the request header that carries the client's time zone. */
  const val ZONE_HEADER = "X-Time-Zone"

  /** Id of [DEFAULT_ZONE]. */
  const val DEFAULT_ZONE_ID: String = "America/Denver"

  /**
   * [id] as a [ZoneId].
   *
   * `null`, blank and unparseable all mean [fallback], which defaults to the office
   * ([DEFAULT_ZONE]) rather than the system zone.
   */
  fun zone(id: String?, fallback: ZoneId = DEFAULT_ZONE): ZoneId {
    val name = id?.trim()
    // A blank or whitespace-only id trims to empty and falls back instead of being passed to
    // ZoneId.of.
    if (name.isNullOrEmpty()) return fallback
    // ZoneId.of throws on an unknown or malformed id, so a bad header value yields the fallback
    // rather than an error.
    return runCatching { ZoneId.of(name) }.getOrDefault(fallback)
  }
}
