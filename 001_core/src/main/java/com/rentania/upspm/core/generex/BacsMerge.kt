package com.rentania.upspm.core.generex

/**
 * Merges the readings of several screenshots into one [BacsPage]. Strings are matched by
 * [BacsReader.label], rows by their number. Every cell keeps every reading behind it
 * ([BacsCell.seen]); its value is the one most readings agree on, rows read whole counting
 * before rows cut off. Where the readings disagree, or a battery only ever shows cut off,
 * a "merge" flag asks the user to look.
 */
object BacsMerge {

    /** [reads] holds, per screenshot, the readings of that screenshot (the first is the main one). */
    fun merge(reads: List<List<BacsShotRead>>): BacsPage {
        // Flags collect in merge order: row flags string by string, then sum and target per
        // string, then the information table.
        val flags = ArrayList<BacsFlag>()

        class Part(val shot: Int, val s: BacsStringRead)

        // Keyed by the matching form of the label, so "String 01:" and "STRING 1" share one entry;
        // the LinkedHashMap keeps strings in the order first met, which is the main screenshot's
        // order.
        val byKey = LinkedHashMap<String, MutableList<Part>>()
        reads.forEachIndexed { shot, rs ->
            for (r in rs) for (s in r.strings) {
                byKey.getOrPut(BacsReader.label(s.label)) { ArrayList() }.add(Part(shot, s))
            }
        }

        val strings = byKey.values.map { parts ->
            val label = mostCommon(parts.map { it.s.label.trim() })
            // Rows are the union over all screenshots, so a row seen on one screenshot only still
            // appears.
            val nos = parts.flatMap { p -> p.s.rows.map { it.no } }.distinct().sorted()
            val rows = nos.map { no ->
                val seen = parts.mapNotNull { p -> p.s.rows.firstOrNull { it.no == no }?.let { p.shot to it } }
                val whole = seen.filter { it.second.complete }
                if (whole.isEmpty()) {
                    flags += BacsFlag("battery $no is cut off on every screenshot; check its figures", label, no, "", true, "merge")
                }
                // Readings of the row read whole decide; cut-off rows only fill what is missing.
                fun cell(field: String, of: (BacsRow) -> String): BacsCell? =
                    pick(seen.map { (shot, r) -> Triple(shot, of(r), r.complete) }, label, no, field, flags)
                // A screenshot's doubt counts only when that screenshot actually has the row.
                val unsure = parts.any { p -> no in p.s.unsure && p.s.rows.any { it.no == no } }
                if (unsure) flags += BacsFlag("the screen read was unsure of battery $no", label, no, "", true, "merge")
                BacsMergedRow(
                    no = no,
                    volts = cell("volts") { it.volts },
                    temp = cell("temp") { it.temp },
                    ri = cell("ri") { it.ri },
                    charge = cell("charge") { it.charge },
                    shots = seen.map { it.first }.distinct(),
                    seen = seen.map { (shot, r) -> BacsSeen(shot, listOf(r.volts, r.temp, r.ri, r.charge).joinToString(" | ")) },
                    look = (whole.ifEmpty { seen }).map { it.second.look }.firstOrNull { !it.isEmpty } ?: BacsLook(),
                )
            }
            BacsMergedString(
                label = label,
                rows = rows,
                sumVoltage = pick(parts.map { Triple(it.shot, it.s.sumVoltage, true) }, label, null, "sum", flags),
                targetVoltage = pick(parts.map { Triple(it.shot, it.s.targetVoltage, true) }, label, null, "target", flags),
                tempUnit = mostCommon(parts.map { it.s.tempUnit }),
                barColor = parts.map { it.s.barColor }.firstOrNull { it.isNotBlank() }.orEmpty(),
            )
        }

        // Information table: keys matched by their letters and digits, the first spelling kept.
        val infoKeys = LinkedHashMap<String, String>()
        val infoSeen = LinkedHashMap<String, MutableList<Triple<Int, String, Boolean>>>()
        reads.forEachIndexed { shot, rs ->
            for (r in rs) for ((k, v) in r.info) {
                // Unlike string labels, leading zeros are kept here; only case, spaces and
                // punctuation are ignored.
                val key = k.lowercase().filter { it.isLetterOrDigit() }
                infoKeys.getOrPut(key) { k.trim() }
                // A table that runs off its screenshot makes every entry from that reading a
                // cut-off one.
                infoSeen.getOrPut(key) { ArrayList() }.add(Triple(shot, v, r.infoComplete))
            }
        }
        val info = LinkedHashMap<String, BacsCell>()
        for ((key, seen) in infoSeen) {
            val name = infoKeys.getValue(key)
            pick(seen, "", null, "info:$name", flags)?.let { info[name] = it }
        }

        // Status lines: every distinct line once, in the order first seen.
        val lines = reads.flatten().flatMap { it.lines }
            .filter { it.text.isNotBlank() }
            .distinctBy { it.text.trim().lowercase() }

        return BacsPage(strings = strings, info = info, flags = flags, lines = lines)
    }

    /**
     * The cell for one figure from its (shot, value, whole) readings, or null when none has a
     * value. Blank readings are not readings. When the chosen readings disagree, a merge flag
     * names what each screenshot shows.
     */
    private fun pick(
        readings: List<Triple<Int, String, Boolean>>,
        string: String, no: Int?, field: String,
        flags: MutableList<BacsFlag>,
    ): BacsCell? {
        val real = readings.filter { it.second.isNotBlank() }.map { Triple(it.first, it.second.trim(), it.third) }
        if (real.isEmpty()) return null
        // Whole readings alone decide. When every reading is cut off, the cut-off ones decide
        // among themselves.
        val deciding = real.filter { it.third }.ifEmpty { real }
        // Readings compare as numbers, so "13.6" and "13.60" agree. The kept spelling is the first
        // of the winning group.
        val value = mostCommon(deciding.map { it.second }, ::same)
        // Only deciding readings can raise a flag; a cut-off reading that differs from the whole
        // ones is outvoted silently.
        val others = deciding.filterNot { same(it.second, value) }
        if (others.isNotEmpty()) {
            val shows = deciding.groupBy { it.first }.entries.joinToString("; ") { (shot, rs) ->
                "screenshot ${shot + 1} shows ${rs.map { it.second }.distinct().joinToString(" or ")}"
            }
            flags += BacsFlag("the screenshots disagree: $shows", string, no, field, true, "merge")
        }
        // The seen list keeps cut-off readings too, even those that took no part in the vote.
        return BacsCell(value, real.map { BacsSeen(it.first, it.second) })
    }

    /** The value most entries agree on; a tie goes to the one seen first. */
    private fun mostCommon(values: List<String>, eq: (String, String) -> Boolean = { a, b -> a == b }): String {
        // Never empty here: every caller passes at least one value.
        var best = values.first()
        var bestCount = 0
        for (v in values) {
            val n = values.count { eq(it, v) }
            // Strictly greater, so a later value with the same count never displaces an earlier
            // one.
            if (n > bestCount) { best = v; bestCount = n }
        }
        return best
    }

    /** Two readings agree as numbers when both parse, else as text. */
    private fun same(a: String, b: String): Boolean {
        val x = a.trim().toDoubleOrNull()
        val y = b.trim().toDoubleOrNull()
        if (x != null && y != null) return kotlin.math.abs(x - y) < 1e-9
        return a.trim() == b.trim()
    }
}
