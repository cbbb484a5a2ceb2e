package com.rentania.upspm.core.battery

/**
 * Approximate per-cell watt ratings by common battery family + model.
 *
 * From a model string like "CSB UPS 12-210" or "NPX-100" it identifies the
 * family and model number and returns the matching ratings.
 *
 * Each table entry holds single-battery watts per cell at 15, 30 and
 * 60 minutes, plus amp-hours and nominal volts where known.
 */
object BatteryModels {

    data class Rating(
        val wattsPerCellAt15Min: Double?,
        val ampHours: Double?,
        val volts: Double,
        val basis: String,
        val discharge: List<DischargePoint> = emptyList(),
    )

    // Families whose model number is read as the 15-minute watts per cell.
    private val NAMED_RATING =
        setOf(
            "HX",
            "HX16",
            "CD",
            "NPX",
            "HR",
            "HRL",
            "PWHR",
            "FLX",
            "SPRINTER",
        )

    /** Nominal volts read from a model name; null when the name carries none. */
    fun voltsFromName(model: String): Double? {
        val u = model.uppercase()
        /**
         * Checked before the generic volt pattern because "16HX" has no "V".
         */
        if (Regex("16\\s*HX").containsMatchIn(u)) return 16.0
        /**
         * Word boundaries keep digits inside longer numbers from matching, e.g. "112V" gives no
         * volts.
         */
        Regex("\\b(2|4|6|8|12|16)\\s*V(?![A-Z])").find(u)?.let { return it.groupValues[1].toDouble() }

        // "UPS 6-xxx" model names denote 6-volt blocks.
        if (Regex("UPS\\s*6\\s*-\\s*\\d{3}").containsMatchIn(u)) return 6.0
        return null
    }

    data class Entry(
        val family: String,
        val number: String,
        /** 15-minute rating, watts per cell. */
        val w15: Double,
        /** 30-minute rating, watts per cell, when available. */
        val w30: Double?,
        /** 60-minute rating, watts per cell, when available. */
        val w60: Double?,
        val ampHours: Double? = null,
        val volts: Double = 12.0,
    ) {
        /**
         * Points with a null 30- or 60-minute value are omitted, so the curve holds one to three
         * points in order of rising minutes.
         */
        val discharge: List<DischargePoint>
            get() = listOfNotNull(
                DischargePoint(15.0, w15),
                w30?.let { DischargePoint(30.0, it) },
                w60?.let { DischargePoint(60.0, it) },
            )
    }

    /** (family, number) parsed out of a model string; null when not recognized. */
    fun identify(model: String): Pair<String, String>? {
        val u = model.uppercase()
        // The "HX12-nnn" form is tried before the general HX pattern so the "12" is not taken as
        // the number.
        Regex("HX\\s*12\\s*-\\s*(\\d{2,3})").find(u)?.let { return "HX" to it.groupValues[1] }
        // The optional two-digit prefix picks the family: only "16" gives HX16, so "16HX800"
        // resolves to ("HX16", "800") while "12HX100" stays ("HX", "100"). The lookahead stops a
        // four-digit run from matching on its first three digits.
        Regex("(\\d{2})?HX\\s*-?\\s*(\\d{2,3})(?![0-9])").find(u)?.let {
            return "${if (it.groupValues[1] == "16") "HX16" else "HX"}" to it.groupValues[2]
        }
        Regex("CSB\\s*UPS\\s*12\\s*(\\d{3})").find(u)?.let { return "CSBUPS" to it.groupValues[1] }
        // Matched after CSB UPS, so "CSB UPS 12-210" is caught here only when the CSB pattern
        // fails; the CSB pattern needs three digits right after the 12, so the dash sends it to
        // this family.
        Regex("(?:UPS|C&D|DYNASTY)\\s*(?:UPS)?\\s*12\\s*-\\s*(\\d{3,4})").find(u)?.let { return "CD" to it.groupValues[1] }
        Regex("PWHR\\s*-?\\s*12\\s*-?\\s*(\\d{2,3})\\s*[WN]").find(u)?.let { return "PWHR" to it.groupValues[1] }
        Regex("HRL\\s*-?\\s*12\\s*-?\\s*(\\d{2,3})\\s*W").find(u)?.let { return "HRL" to it.groupValues[1] }
        // The start-or-non-letter guard keeps "PWHR" and "HRL" names out of the HR family, though
        // those patterns already run first.
        Regex("(?:^|[^A-Z])(?:HR|RH)\\s*-?\\s*12\\s*-?\\s*(\\d{2,3})\\s*W").find(u)?.let { return "HR" to it.groupValues[1] }
        // The optional L or N after the dash is skipped, so "NPX-L100" and "NPX-100" both give
        // "100".
        Regex("NPX\\s*-?\\s*[LN]?\\s*(\\d{2,3})").find(u)?.let { return "NPX" to it.groupValues[1] }
        Regex("\\bGP\\s*(1272)").find(u)?.let { return "GP" to it.groupValues[1] }
        Regex("(\\d{2})?HR\\s*(\\d{4})").find(u)?.let {
            // "31HR4000" is its own table key "31-4000"; any other prefix is dropped, so
            // "12HR4000" and "HR4000" both map to "4000".
            val key = if (it.groupValues[1] == "31" && it.groupValues[2] == "4000") "31-4000"
            else it.groupValues[2]
            return "DEKAHR" to key
        }
        Regex("12\\s*FLX\\s*(\\d{3})").find(u)?.let { return "FLX" to it.groupValues[1] }
        Regex("S\\s*12\\s*V\\s*(\\d{3})").find(u)?.let { return "SPRINTER" to it.groupValues[1] }
        return null
    }

    fun entry(model: String): Entry? =
        identify(model)?.let { (fam, num) -> TABLE.firstOrNull { it.family == fam && it.number == num } }

    /**
     * The effective per-cell rating for a model. Precedence:
     *  1. A profile model with at least two discharge points → its curve.
     *  2. A built-in table entry → that entry (amp-hours falling back to the name, then the profile).
     *  3. A profile model with a 15-minute or amp-hour value → those values.
     *  4. else values parsed from the model name.
     */
    fun rating(model: String, profile: AssessmentProfile = AssessmentProfile.DEFAULT): Rating? {
        // Blank input never reaches profile lookup or parsing.
        if (model.isBlank()) return null
        val prof = profile.modelFor(model)
        // A curve needs at least two points; a profile model with one point or none falls through
        // to the table.
        if (prof != null && prof.discharge.size >= 2) {
            return Rating(prof.wattsPerCellAt15Min, prof.ampHours, prof.nominalVolts, "profile", prof.discharge)
        }
        entry(model)?.let { e ->
            return Rating(
                e.w15,
                e.ampHours ?: ampHoursFromName(model) ?: prof?.ampHours,
                e.volts,
                "table",
                e.discharge,
            )
        }
        // A profile model without usable values does not block name parsing below.
        if (prof != null && (prof.wattsPerCellAt15Min != null || prof.ampHours != null)) {
            return Rating(prof.wattsPerCellAt15Min, prof.ampHours, prof.nominalVolts, "profile")
        }
        val w = wattsPerCellFromName(model)
        val ah = ampHoursFromName(model)
        // Volts default to 12 when the name carries none, so "NPX-100" gives Rating(100.0, null,
        // 12.0, "name") if the table had no match.
        if (w != null || ah != null) return Rating(w, ah, voltsFromName(model) ?: 12.0, "name")
        return null
    }

    /** Per-cell watts read from a model name (e.g. "NPX-100", "HX100") or a "350W/CELL". */
    fun wattsPerCellFromName(model: String): Double? {
        identify(model)?.let { (fam, num) ->
            if (fam in NAMED_RATING) return num.toDoubleOrNull()
        }
        // A "W/CELL" token:  "12v25ah540w/cell".
        Regex("(\\d{2,3})\\s*W\\s*/\\s*CELL").find(model.uppercase())?.let { return it.groupValues[1].toDouble() }
        return null
    }

    /** Capacity encoded in a model string as AH (e.g. "12v32ah" → 32, or "32Ah"), within 1–3000. */
    fun ampHoursFromName(model: String): Double? =
        Regex("(?i)(\\d+(?:\\.\\d+)?)\\s*AH(?![A-Z])").find(model)
            ?.groupValues?.get(1)?.toDoubleOrNull()?.takeIf { it in 1.0..3000.0 }

    // ---- Table (per-family values: 15/30/60-minute watts per cell) -----------------
    val TABLE: List<Entry> = listOf(
        // HX
        Entry("HX", "25", 23.0, 13.0, 8.0),
        Entry("HX", "35", 36.0, 21.0, 12.0),
        Entry("HX", "80", 80.0, 47.0, 27.0),
        Entry("HX", "100", 104.0, 63.0, 37.0),
        Entry("HX", "135", 136.0, 82.0, 47.0),
        Entry("HX", "150", 160.0, 97.0, 57.0),
        Entry("HX", "205", 205.0, 119.0, 67.0),
        Entry("HX", "300", 284.0, 174.0, 102.0),
        Entry("HX", "330", 336.0, 206.0, 120.0),
        Entry("HX", "400", 381.0, 232.0, 136.0),
        Entry("HX", "505", 506.0, 301.0, 173.0),
        Entry("HX", "540", 540.0, 326.0, 186.0),
        // HX16 (16-volt HX family)
        Entry("HX16", "550", 550.0, 332.0, 191.0, volts = 16.0),
        Entry("HX16", "800", 800.0, 515.0, 301.0, volts = 16.0),
        // CD
        Entry("CD", "150", 148.0, 89.0, 51.0, ampHours = 34.6),
        Entry("CD", "210", 206.0, 125.0, 73.0, ampHours = 53.8),
        Entry("CD", "300", 300.0, 179.0, 105.0, ampHours = 78.6),
        Entry("CD", "350", 350.0, 217.0, 122.0, ampHours = 93.2),
        Entry("CD", "370", 376.0, 234.0, 144.0, ampHours = 102.0),
        Entry("CD", "400", 400.0, 237.0, 136.0, ampHours = 103.0),
        Entry("CD", "490", 488.0, 317.0, 189.0, ampHours = 141.0),
        Entry("CD", "540", 537.0, 344.0, 198.0, ampHours = 149.0),
        Entry("CD", "615", 615.0, 393.0, 238.0, ampHours = 172.0),
        Entry("CD", "1000", 1000.0, 616.0, 357.0, ampHours = 254.0),
        // NPX
        Entry("NPX", "25", 23.3, 13.7, 7.58, ampHours = 5.0),
        Entry("NPX", "35", 34.7, 19.8, 11.1, ampHours = 8.0),
        Entry("NPX", "100", 95.8, 57.5, 32.8, ampHours = 26.2),
        Entry("NPX", "150", 161.8, 99.2, 56.8, ampHours = 43.0),
        // HR
        Entry("HR", "34", 34.3, 19.8, 11.5),
        Entry("HR", "90", 90.0, 51.2, 30.3),
        // HRL
        Entry("HRL", "34", 35.5, 20.7, 11.8),
        Entry("HRL", "200", 218.0, 135.0, 79.0),
        Entry("HRL", "280", 284.0, 180.0, 106.0),
        Entry("HRL", "540", 542.0, 334.0, 202.0),
        // PWHR
        Entry("PWHR", "34", 34.0, 19.0, 11.0, ampHours = 8.5),
        Entry("PWHR", "280", 283.0, 180.0, 106.0, ampHours = 70.0),
        Entry("PWHR", "500", 503.0, 312.0, 182.0, ampHours = 125.0),
        // CSB UPS
        Entry("CSBUPS", "580", 43.5, 24.8, 14.0),
        // GP
        Entry("GP", "1272", 28.7, 17.2, 10.0, ampHours = 7.2),
        // DEKAHR
        Entry("DEKAHR", "3000", 310.0, 188.0, 106.0),
        Entry("DEKAHR", "31-4000", 377.0, 230.0, 132.0),
        Entry("DEKAHR", "4000", 420.0, 254.0, 143.0),
        Entry("DEKAHR", "5000", 475.0, 301.0, 177.0),
        Entry("DEKAHR", "7000", 700.0, 445.0, 258.0),
        // FLX
        Entry("FLX", "200", w15 = 225.0, w30 = 140.0, w60 = 83.0, ampHours = 60.5),
        Entry("FLX", "400", w15 = 415.0, w30 = 262.0, w60 = 156.0, ampHours = 110.0),
        Entry("FLX", "500", w15 = 502.0, w30 = 318.0, w60 = 181.0, ampHours = 132.0),
        // SPRINTER
        Entry("SPRINTER", "285", 285.0, 169.0, 96.0),
        Entry("SPRINTER", "300", 306.0, 180.0, 105.0),
    )
}
