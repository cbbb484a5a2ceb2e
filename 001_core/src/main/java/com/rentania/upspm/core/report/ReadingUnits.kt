package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.Visit

/**
 * The units written in the readings: what a value's unit says it measures, the office's printed
 * spelling of a reading, and readings whose unit contradicts the field they were put in.
 */
object ReadingUnits {

    enum class Kind(val word: String) {
        PERCENT("a percentage"), VOLTS("volts"), AMPS("amps"), HZ("hertz"), KW("kW"), KVA("kVA"),
        W("watts"), VA("VA"), PF("a power factor"), MINUTES("minutes")
    }

    /** A reading that does not fit its field: the field id and a sentence for the check list. */
    data class Mismatch(val id: String, val note: String)

    /** A figure with the unit written after it: "486V", "60.0 Hz", "-1.5 A", "35 %". */
    private val FIGURE = Regex("^\\s*([-+]?\\d+(?:[.,]\\d+)?)\\s*([A-Za-z%°]+)\\s*\\.?\\s*$")

    /** Unit spelling (lowercase) -> kind and the office's printed spelling. */
    private val UNITS: Map<String, Pair<Kind, String>> = mapOf(
        "%" to (Kind.PERCENT to "%"),
        "v" to (Kind.VOLTS to "V"), "volt" to (Kind.VOLTS to "V"), "volts" to (Kind.VOLTS to "V"),
        "vac" to (Kind.VOLTS to "VAC"), "vdc" to (Kind.VOLTS to "VDC"),
        "a" to (Kind.AMPS to "A"), "amp" to (Kind.AMPS to "A"), "amps" to (Kind.AMPS to "A"),
        "aac" to (Kind.AMPS to "A"), "adc" to (Kind.AMPS to "ADC"),
        "hz" to (Kind.HZ to "Hz"),
        "kw" to (Kind.KW to "kW"),
        "kva" to (Kind.KVA to "kVA"),
        "w" to (Kind.W to "W"),
        "va" to (Kind.VA to "VA"),
        "pf" to (Kind.PF to "PF"),
        "min" to (Kind.MINUTES to "min"), "mins" to (Kind.MINUTES to "min"),
        "minutes" to (Kind.MINUTES to "min")
    )

    /** The kind the unit written in [raw] names; null for a bare figure, text or an unknown unit. */
    fun ofValue(raw: String): Kind? {
        val m = FIGURE.find(raw) ?: return null
        return UNITS[m.groupValues[2].lowercase()]?.first
    }

    /**
     * A reading in the office's printed style: the figure, one space, the unit in its usual
     * spelling ("486v" -> "486 V", "60hz" -> "60 Hz", "14KW" -> "14 kW"), a percentage closed up
     * ("35 %" -> "35%"). Text, bare figures and unknown units pass through as written.
     */
    fun officeStyle(v: String): String {
        val m = FIGURE.find(v) ?: return v
        val (kind, unit) = UNITS[m.groupValues[2].lowercase()] ?: return v
        val figure = m.groupValues[1]
        return if (kind == Kind.PERCENT) "$figure%" else "$figure $unit"
    }

    /**
     * Readings whose written unit is another quantity than their field holds: a voltage under
     * a current, kW under kVA, a percent under volts... Readings without a unit, text fields and
     * ids the layout does not know are not judged. W and VA are taken to fit kW and kVA fields.
     */
    fun mismatches(visit: Visit): List<Mismatch> {
        val key = visit.unit.parameterLayout
        return visit.parameters.mapNotNull { (id, raw) ->
            val want = ParameterLayouts.kindOf(key, id) ?: return@mapNotNull null
            val got = ofValue(raw) ?: return@mapNotNull null
            if (fits(want, got)) null
            else Mismatch(id, "${ParameterLayouts.label(key, id, visit.parameterLabels)} shows ${raw.trim()}, " +
                "${got.word} where ${want.word} belong")
        }
    }

    private fun fits(want: Kind, got: Kind): Boolean = want == got ||
        (want == Kind.KW && got == Kind.W) || (want == Kind.W && got == Kind.KW) ||
        (want == Kind.KVA && got == Kind.VA) || (want == Kind.VA && got == Kind.KVA)
}
