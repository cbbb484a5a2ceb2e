/*
 * Checks that Stamps reads stamps written with an offset, a Z, a bracketed zone or no zone as one
 * instant, and formats them for a zone. It also checks how zone names are resolved and which
 * fallback is used.
 */
package com.rentania.upspm.core.time

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class StampsTest {
    private val denver = ZoneId.of("America/Denver")

    @Test
    fun stampsReadAndShowOneMomentWhateverThePicture() {
        val clock = Clock.fixed(Instant.parse("2026-07-23T17:06:42.789Z"), ZoneOffset.UTC)
        // The fixed clock has milliseconds; utcNow drops them and ends the stamp in Z.
        assertEquals("2026-07-23T17:06:42Z", Stamps.utcNow(clock))

        // Offset, Z, bracketed zone and naive pictures of the same moment.
        val at = Instant.parse("2026-07-23T17:06:00Z")
        // The second form has surrounding spaces and no seconds, yet all three forms are the same
        // moment.
        for (s in listOf("2026-07-23T17:06:00Z", " 2026-07-23T11:06-06:00 ", "2026-07-23T11:06:00-06:00[America/Denver]"))
            assertEquals(at, Stamps.instant(s, denver), s)
        assertEquals(at, Stamps.instant("2026-07-23T11:06:00", denver))
        // Without a zone argument, a naive stamp reads as UTC.
        assertEquals(at, Stamps.instant("2026-07-23T17:06:00"))
        // Blank or day-first text gives null, and toUtc gives an empty string instead.
        assertNull(Stamps.instant("  "))
        assertNull(Stamps.instant("23/07/2026"))
        assertEquals("2026-07-23T17:06:00Z", Stamps.toUtc("2026-07-23T11:06", denver))
        assertEquals("", Stamps.toUtc("soon", denver))

        assertEquals("Jul 23, 2026, 11:06 AM MDT", Stamps.shown(at, denver))
        // Midnight UTC falls on the previous evening at 5 PM in winter, when the zone is at UTC−7.
        assertEquals("Jan 5, 2026, 5:00 PM MST", Stamps.shown("2026-01-06T00:00:00Z", denver))
        // Text that does not parse is shown unchanged.
        assertEquals("not a time", Stamps.shown("not a time", denver))
        // A naive stamp: the server wrote UTC, the device wrote its own local time.
        assertEquals("Jul 23, 2026, 11:06 AM MDT", Stamps.fromServer("2026-07-23T17:06:00", denver))
        // Read as device-local, 17:06 shows as 5:06 PM, six hours after the server reading of the
        // same text. A Z stamp is the same instant either way.
        assertEquals("Jul 23, 2026, 5:06 PM MDT", Stamps.fromDevice("2026-07-23T17:06:00", denver))
        assertEquals("Jul 23, 2026, 11:06 AM MDT", Stamps.fromDevice("2026-07-23T17:06:00Z", denver))
        assertEquals("Jul 23, 11:06 AM MDT", Stamps.fromServerShort("2026-07-23T17:06:00", denver))
        assertEquals("?", Stamps.fromServerShort("?", denver))

        // Null, blank or unknown zone ids fall back to the default zone, and a valid id is trimmed
        // first. A second argument replaces the default.
        assertEquals(denver, Stamps.zone(null))
        assertEquals(denver, Stamps.zone("  "))
        assertEquals(denver, Stamps.zone("Mars/Olympus"))
        assertEquals(ZoneId.of("Europe/Paris"), Stamps.zone(" Europe/Paris "))
        assertEquals(ZoneOffset.UTC, Stamps.zone("bad/zone", ZoneOffset.UTC))
    }
}
