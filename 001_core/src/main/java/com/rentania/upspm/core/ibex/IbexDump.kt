package com.rentania.upspm.core.ibex

import java.time.LocalDateTime
import kotlin.math.abs

/**
 * Parser for the IBEX tester's raw memory dump.
 *
 * Layout, little-endian throughout:
 *
 * ```
 *  offset    size  content
 *  -------  -----  -------------------------------------------------
 *       0       4  signature bytes "pqmJ"
 *     104     120  4 x 30 byte alarm profiles (10 byte name, then values)
 *     224     900  10 x 90 byte banks: seven 10 byte text fields, an
 *                  alarm profile, then the tested-at timestamp
 *    1124    2880  10 x 48 x 6 byte jar records
 *    4100          end of file
 * ```
 *
 * ## Jar record
 *
 * 48 slots of 6 bytes for each of 10 banks; a slot whose first three bytes
 * are all `FF` is empty:
 *
 * ```
 *  bytes 0..2  impedance, 24 bit, divide by 10000 to get milliohms
 *  bytes 3..4  voltage,   16 bit, divide by 1000 to get volts
 *  byte  5     temperature byte, kept raw
 * ```
 */
object IbexDump {

    class FormatException(message: String) : IllegalArgumentException(message)

    const val SIGNATURE = "pqmJ"

    /** Total size of a complete dump. */
    const val EXPECTED_SIZE = 0x1000 + 0x04      // 4100

    // -- Header ---------------------------------------------------------

    const val ALARM_OFFSET = 0x68
    const val ALARM_COUNT = 4
    const val ALARM_STRIDE = 0x1E         // 30 bytes per profile
    const val BANK_OFFSET = 0x0E0
    const val BANK_COUNT = 10
    const val BANK_STRIDE = 0x5A          // 90 bytes per bank

    /** Seven 10-byte string fields, then the alarm and tested-at timestamp. */
    const val BANK_TEXT_LENGTH = 70
    const val BANK_FIELD_LENGTH = 10

    // -- Jar records ----------------------------------------------------

    const val RECORD_OFFSET = 0x464
    const val RECORD_SIZE = 6
    const val SLOTS_PER_BANK = 48

    /** Temperature byte when a jar has no recorded temperature. */
    const val TEMP_NONE = 0xC7

    // -- Sanity ---------------------------------------------------------

    /** Largest voltage a slot may read before it counts as impossible. */
    const val MAX_PLAUSIBLE_VOLTS = 40.0

    /**
     * Readings above this voltage are taken as whole module blocks rather
     * than single cells.
     */
    const val MAX_BLOCK_VOLTS = 20.0

    /** Fewest block readings that make a bank of modules. */
    const val MIN_MODULE_READINGS = 3

    /**
     * Fraction by which block readings may differ from their median and
     * still count as one bank of modules.
     */
    const val MODULE_SPREAD = 0.15

    /** Largest impedance believed possible. */
    const val MAX_PLAUSIBLE_MILLIOHM = 1000.0

    /** True when every byte at `[at, at + len)` is an ASCII string byte. */
    private fun isPrintable(bytes: ByteArray, at: Int, len: Int): Boolean =
        (at until at + len).all { val c = u8(bytes, it); c in 0x20..0x7E || c == 0x00 || c == 0xFF }

    // -- Primitives -----------------------------------------------------

    private fun u8(b: ByteArray, at: Int): Int = b[at].toInt() and 0xFF

    /**
     * Little-endian: for bytes 0x34, 0x12 this gives 0x1234.
     */
    private fun u16(b: ByteArray, at: Int): Int = u8(b, at) or (u8(b, at + 1) shl 8)

    /**
     * For bytes 0x10, 0x27, 0x00 this gives 10000, which parseBank reads as 1.0 milliohm.
     */
    private fun u24(b: ByteArray, at: Int): Int =
        u16(b, at) or (u8(b, at + 2) shl 16)

    /** Reads an ASCII field and trims the right padding. */
    private fun text(b: ByteArray, at: Int, len: Int): String =
        String(b, at, len, Charsets.US_ASCII).trimEnd { it.isWhitespace() || it == '\u0000' || it == '\uFFFD' }

    // -- Structures -----------------------------------------------------

    private fun parseAlarmBinary(name: String, b: ByteArray, at: Int): AlarmProfile? {
        if (u8(b, at) == 0xFF && u8(b, at + 1) == 0xFF) return null

        return AlarmProfile(
            name = name,
            referenceRaw = u16(b, at),
            impedanceWarnPercent = u8(b, at + 2),
            impedanceFailPercent = u8(b, at + 3),
            voltageHighPercent = u8(b, at + 4),
            voltageLowPercent = u8(b, at + 5),
            temperatureLimit = u8(b, at + 6),
        )
    }

    private fun parseAlarm(b: ByteArray, at: Int): AlarmProfile {
        val name = text(b, at, 10)

        // A profile whose value bytes start FF FF keeps its name and has every value set to zero,
        // so the list always holds four entries.
        return parseAlarmBinary(name, b, at + 10) ?: AlarmProfile(name, 0, 0, 0, 0, 0, 0)
    }

    private fun parseBank(b: ByteArray, bankIndex: Int): Bank {
        val at = BANK_OFFSET + bankIndex * BANK_STRIDE
        val bin = at + BANK_TEXT_LENGTH
        // The bank's own profile is nullable and has no name, unlike the four header profiles.
        val alarm = parseAlarmBinary("", b, bin)
        // The timestamp starts 10 bytes after the profile values, which is 80 bytes into the
        // 90-byte bank.
        val testedAt = parseTimestamp(b, bin + BANK_FIELD_LENGTH)
        val readings = ArrayList<JarReading>(SLOTS_PER_BANK)
        val recBase = RECORD_OFFSET + bankIndex * SLOTS_PER_BANK * RECORD_SIZE

        for (slot in 0 until SLOTS_PER_BANK) {
            val r = recBase + slot * RECORD_SIZE
            // Only the three impedance bytes mark an empty slot; voltage and temperature bytes are
            // not looked at. Slot numbers stay 1-based, so gaps are kept in "number".
            if (u8(b, r) == 0xFF && u8(b, r + 1) == 0xFF && u8(b, r + 2) == 0xFF) continue   // empty

            readings.add(JarReading(
                index = slot + 1,
                impedanceMilliOhm = u24(b, r) / 10_000.0,
                voltage = u16(b, r + 3) / 1_000.0,
                temperatureRaw = u8(b, r + 5),
            ))
        }

        return Bank(
            number = bankIndex + 1,
            name = bankField(b, at, 0),
            date = bankField(b, at, 1),
            place = bankField(b, at, 2),
            maker = bankField(b, at, 3),
            model = bankField(b, at, 4),
            capacity = bankField(b, at, 5),
            memo = bankField(b, at, 6),
            alarm = alarm,
            testedAt = testedAt,
            readings = readings,
        )
    }

    /**
     * Reads a six byte timestamp (year since 2000, month, day, hour,
     * minute, second). Returns null when the year byte is `FF` or a field
     * is out of range; an out of range second reads as zero.
     */
    private fun parseTimestamp(b: ByteArray, at: Int): LocalDateTime? {
        val yy = u8(b, at)
        val mo = u8(b, at + 1)
        val dd = u8(b, at + 2)
        val hh = u8(b, at + 3)
        val mi = u8(b, at + 4)
        val ss = u8(b, at + 5)

        // The range checks turn bytes from blank or damaged slots into null; runCatching still
        // catches day values that fail for the month, such as 31 in April.
        if (yy == 0xFF || mo !in 1..12 || dd !in 1..31 || hh > 23 || mi > 59) return null

        return runCatching {
            LocalDateTime.of(
                2000 + yy, mo, dd, hh, mi,
                if (ss in 0..59) ss else 0,
            )
        }.getOrNull()
    }

    /** Reads one string position out of a bank's seven 10-byte fields. */
    private fun bankField(b: ByteArray, at: Int, n: Int): String =
        text(b, at + n * BANK_FIELD_LENGTH, BANK_FIELD_LENGTH)

    // -- Public ---------------------------------------------------------

    /** Parses a dump into its alarm profiles and banks. */
    fun parse(bytes: ByteArray): IbexDataset {
        // The size check covers only the end of the last jar record (1124 + 10 * 48 * 6 = 4004
        // bytes), so a dump shorter than the full 4100 bytes still parses; every fixed offset read
        // below stays within this bound.
        if (bytes.size < RECORD_OFFSET + BANK_COUNT * SLOTS_PER_BANK * RECORD_SIZE) {
            throw FormatException(
                "Dump too short: ${bytes.size} bytes (expected $EXPECTED_SIZE)",
            )
        }

        val sig = String(bytes, 0, SIGNATURE.length, Charsets.US_ASCII)
        if (sig != SIGNATURE) {
            throw FormatException("Bad signature '$sig' (expected '$SIGNATURE')")
        }

        val alarms = (0 until ALARM_COUNT).map { parseAlarm(bytes, ALARM_OFFSET + it * ALARM_STRIDE) }
        val banks = (0 until BANK_COUNT).map { parseBank(bytes, it) }

        return IbexDataset(
            exportedAt = null,
            alarms = alarms,
            banks = banks,
        )
    }

    /**
     * Lists, as plain sentences, what looks damaged in a dump. An empty
     * list means nothing was found.
     */
    fun damage(bytes: ByteArray): List<String> {
        val out = ArrayList<String>()

        if (bytes.size != EXPECTED_SIZE) {
            out += "it is ${bytes.size} bytes, not $EXPECTED_SIZE"
        }

        if (bytes.size < SIGNATURE.length ||
            String(bytes, 0, SIGNATURE.length, Charsets.US_ASCII) != SIGNATURE
        ) {
            out += "it does not start with the tester's mark"
            // Without the mark no offsets can be trusted, so the remaining checks are skipped; the
            // size note above is still kept in the list.
            return out
        }

        // A file too short for the jar records gets only the size note, because the scans below
        // would read past its end.
        if (bytes.size < RECORD_OFFSET + BANK_COUNT * SLOTS_PER_BANK * RECORD_SIZE) return out

        // A second start mark is where two transfers were mixed.
        val marker = SIGNATURE.toByteArray(Charsets.US_ASCII)
        // The search starts at byte 4, past the leading mark, and runs up to the last position
        // where a whole mark still fits in the array.
        val second = (4..bytes.size - marker.size).firstOrNull { i ->
            marker.indices.all { bytes[i + it] == marker[it] }
        }

        if (second != null) {
            out += "the start mark comes again at byte $second, so two transfers are mixed"
        }

        // Name fields are ASCII strings; binary bytes in them mean the
        // image is out of step.
        val badText = (0 until ALARM_COUNT).filter { i ->
            !isPrintable(bytes, ALARM_OFFSET + i * ALARM_STRIDE, BANK_FIELD_LENGTH)
        } + (0 until BANK_COUNT).filter { b ->
            !isPrintable(bytes, BANK_OFFSET + b * BANK_STRIDE, BANK_TEXT_LENGTH)
        }

        if (badText.isNotEmpty()) {
            out += "the name fields hold binary bytes, so the image is out of step"
        }

        for (b in 0 until BANK_COUNT) {
            var used = 0
            var bad = 0
            var gross = 0
            // Readings above MAX_BLOCK_VOLTS, judged together once the bank is read.
            val modules = ArrayList<Double>()

            for (s in 0 until SLOTS_PER_BANK) {
                val r = RECORD_OFFSET + (b * SLOTS_PER_BANK + s) * RECORD_SIZE

                if (u8(bytes, r) == 0xFF && u8(bytes, r + 1) == 0xFF && u8(bytes, r + 2) == 0xFF) continue
                used++

                val milliohms = u24(bytes, r) / 10_000.0
                val volts = u16(bytes, r + 3) / 1_000.0
                // A temperature byte of FF, or a voltage above 40 V, puts the slot out of step on
                // its own, before impedance or the block-voltage test is looked at.
                val outOfStep = u8(bytes, r + 5) == 0xFF || volts > MAX_PLAUSIBLE_VOLTS

                when {
                    outOfStep -> bad++
                    milliohms > MAX_PLAUSIBLE_MILLIOHM -> gross++
                    volts > MAX_BLOCK_VOLTS -> modules += volts
                    else -> Unit
                }
            }

            // Block readings pass only when enough of them agree closely
            // enough to make the bank one of whole modules.
            if (modules.isNotEmpty()) {
                // Upper median: with an even count this takes the higher of the two middle values,
                // e.g. [24.0, 25.0, 26.0, 27.0] gives 26.0, and every reading must then lie within
                // 26.0 * 0.15 = 3.9 V of it.
                val mid = modules.sorted()[modules.size / 2]
                // Block readings count as a bank of modules only when there are at least three,
                // they fill half or more of the used slots, and all sit within the spread of the
                // median; otherwise each one is counted as bad.
                val bankOfModules = modules.size >= MIN_MODULE_READINGS &&
                    modules.size * 2 >= used &&
                    modules.all { abs(it - mid) <= mid * MODULE_SPREAD }

                if (!bankOfModules) bad += modules.size
            }

            // Gross impedance flags a bank only when at least two slots are affected and they make
            // up half or more of its used slots, so one stray high reading passes, while any slot
            // in "bad" flags the bank at once.
            if (bad > 0 || gross >= 2 && gross * 2 >= used) {
                out += "bank ${b + 1} decodes to impossible readings " +
                    "(${bad + gross} of $used slots), so the image is out of step"
            }
        }

        return out
    }
}
