package com.rentania.upspm.core.visit

import java.util.Locale

object Pdu {

    /** Matches "pdu", "pdus", "pdux2", "rpp(s)", or "power distribution". */
    private val PDU_WORDS = Regex(
        """(?i)\bPDU(?:s|x\d+)?\b|\bRPPs?\b|power\s+distribution""",
    )

    /** "pdux2" or "PDU x2". */
    private val COUNT_X = Regex("""(?i)(?:\bPDU\s*|\s|^)x\s?(\d{1,2})\b""")

    /** "2x PDUs" and "2 RPPs". */
    private val COUNT_N = Regex("""(?i)\b(\d{1,2})\s*(?:x\s*)?(?:PDUs|RPPs)\b""")

    /** "serial AB12345", "S/N: CX12345678", "SN B1000-0000". */
    private val SERIAL = Regex("""(?i)(?:\bs/?n\b|\bserial(?:\s*(?:#|no\.?|number))?)\s*[:#]?\s*([A-Z0-9][A-Z0-9-]{4,})""")

    fun looksLikePdu(vararg texts: String): Boolean =
        texts.any { PDU_WORDS.containsMatchIn(it) }

    /**
     * How a unit should be treated: a PDU when its text fields, the upload's
     * filename or the extra text mention one, otherwise its saved kind.
     */
    fun detect(unit: UpsUnit, fileName: String = "", extra: String = ""): UnitKind =
        if (looksLikePdu(unit.make, unit.series, unit.model, unit.nickname, fileName, extra)) {
            UnitKind.PDU
        } else {
            UnitKind.of(unit.kind)
        }

    // ---- How many PDUs -----------------------------------------------------

    /** 0 when nothing states a count explicitly. */
    fun countIn(vararg texts: String): Int {
        for (t in texts) {
            // The "x2" form is tried before "2 PDUs" within each text, and texts are tried in the
            // order given, so the first text that states a count wins.
            val n = COUNT_X.find(t)?.groupValues?.get(1)?.toIntOrNull()
                ?: COUNT_N.find(t)?.groupValues?.get(1)?.toIntOrNull()
            // Counts outside 1..40 are ignored and the next text is tried, so a stray two-digit
            // number cannot create dozens of sections.
            if (n != null && n in 1..40) return n
        }
        return 0
    }

    /**
     * Notes split on commas, semicolons and newlines into labelled serials,
     * in order; the label is the text before the serial.
     */
    fun serialsIn(notes: String): List<Pair<String, String>> =
        notes.split(Regex("[,;\\n]")).mapNotNull { part ->
            val m = SERIAL.find(part) ?: return@mapNotNull null
            // The label drops dashes, colons and brackets at either end, so "Rack A (S/N: X12345)"
            // gives "Rack A".
            val label = part.substring(0, m.range.first).trim().trim('-', ':', '(', ')').trim()
            label to m.groupValues[1].trim()
        }

    /**
     * One section per PDU, as many as the texts state or the notes list
     * serials for, at least one, with serials and their labels from the
     * notes already filled in.
     */
    fun sectionsFor(unit: UpsUnit, vararg texts: String): List<PduSection> {
        val serials = serialsIn(unit.notes)
        // The floor of 1 keeps at least one section; listing more serials than the stated count
        // adds sections for the extra serials.
        val count = maxOf(
            countIn(*texts, unit.nickname, unit.model, unit.series, unit.make),
            serials.size,
            1,
        )
        return (0 until count).map { i ->
            val s = serials.getOrNull(i)
            PduSection(
                id = "pdu${i + 1}",
                name = "PDU ${i + 1}",
                serial = s?.second.orEmpty(),
                location = s?.first.orEmpty(),
            )
        }
    }

    /** What to call the next PDU added by hand, never reusing an id in use. */
    fun nextId(existing: List<PduSection>): String =
        "pdu${(existing.mapNotNull { Regex("""^pdu(\d+)$""").find(it.id)?.groupValues?.get(1)?.toIntOrNull() }.maxOrNull() ?: 0) + 1}"

    /**
     * The sections to render for a saved visit. A visit without sections
     * presents as one built from the unit itself.
     */
    fun sectionsOf(visit: Visit): List<PduSection> =
        visit.pdus.ifEmpty {
            listOf(
                PduSection(
                    id = "pdu1",
                    name = visit.unit.nickname.trim().ifBlank { "PDU 1" },
                    serial = visit.unit.serialNumber.takeIf { Narrative.known(it).isNotBlank() }.orEmpty(),
                    location = visit.unit.locationInSite,
                    readings = visit.parameters.filterKeys { it in PduTable.allIds },
                ),
            )
        }

    // ---- Narrative sentences -----------------------------------------------

    /** "the two PDUs", "the PDU". */
    fun theUnits(n: Int): String = if (n <= 1) "the PDU" else "the ${words(n)} PDUs"

    /**
     * Only 0 to 10 are spelled out; larger counts print as digits.
     */
    internal fun words(n: Int): String = when (n) {
        0 -> "no"; 1 -> "one"; 2 -> "two"; 3 -> "three"; 4 -> "four"
        5 -> "five"; 6 -> "six"; 7 -> "seven"; 8 -> "eight"; 9 -> "nine"; 10 -> "ten"
        else -> n.toString()
    }

    // ---- Per PDU figures ---------------------------------------------------

    /** The first number in a reading. */
    fun number(s: String?): Double? =
        Regex("""-?\d+(?:\.\d+)?""").find(s.orEmpty().replace(",", ""))?.value?.toDoubleOrNull()

    /** Peak phase load, falling back to panel load. */
    fun loadPercent(s: PduSection): Double? =
        listOf("out_ipct_a", "out_ipct_b", "out_ipct_c").mapNotNull { number(s.readings[it]) }.maxOrNull()
            ?: listOf("pnl1_load", "pnl2_load").mapNotNull { number(s.readings[it]) }.maxOrNull()

    /** Phase imbalance as a percentage of the mean current, when all three read. */
    fun imbalancePercent(s: PduSection): Double? {
        val i = listOf("out_i_a", "out_i_b", "out_i_c").mapNotNull { number(s.readings[it]) }
        if (i.size < 3) return null
        val mean = i.average()
        // A zero or negative mean would divide by zero or flip the sign, so no figure is given.
        if (mean <= 0.0) return null
        // Spread of the three phase currents over their mean, e.g. 10, 12 and 14 A give mean 12
        // and (14-10)/12*100 = 33.3.
        return (i.max() - i.min()) / mean * 100.0
    }

    internal fun fmt(d: Double): String =
        if (d == kotlin.math.floor(d)) d.toLong().toString() else String.format(Locale.US, "%.1f", d)

    const val FLAG_ATTENTION = "attention"
    const val CARRIED = "carried"
}
