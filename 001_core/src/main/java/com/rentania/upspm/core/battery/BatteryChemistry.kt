package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import java.util.Locale

/**
 * Decides whether a unit's batteries are lead-acid or lithium-ion, and says why.
 *
 * The evidence is taken in order, the first that speaks deciding: the chemistry on the
 * battery record, the make and model, an earlier report's battery text, and the module
 * voltages read today. With none of them the set is taken as lead-acid (VRLA).
 */
object BatteryChemistry {

    /** Make/model names of lithium-ion UPS batteries. */
    val LITHIUM_MODEL = Regex(
        """(?i)(lithium|li[\s-]?ion|\bLIB\b|lifepo4?|\bLFP\b|\bNMC\b|\bLTO\b|scib|samsung\s*sdi|\bSDI\b|\bU8\b|\bELPM\b|\bLMO\b)""",
    )

    /** Make/model names of lead-acid (VRLA) batteries. */
    val LEAD_ACID_MODEL = Regex(
        """(?i)(\bVRLA\b|\bAGM\b|\bSLA\b|lead[\s-]?acid|\bgel\b|\bHX\s*\d|\bHRL\b|\bPWHR\b|\bNPX\b|\bFLX\b|\bCSB\b|""" +
            """\bC&D\b|dynasty|deka|yuasa|enersys|powersafe|sprinter|\bUPS\s*12|\b\d{1,2}\s*V\s*\d+\s*AH)""",
    )

    /** An earlier report that speaks of lithium modules. */
    private val LITHIUM_TEXT = Regex("""(?i)\b(lithium|li-ion)\b""")

    /** Lithium cells read one by one float well above any lead-acid cell or block. */
    private val CELL_VOLTS = 3.2..4.25
    /** LTO cells float between a lead-acid cell and a 4 V block. */
    private val LTO_CELL_VOLTS = 2.45..2.85
    /** Lithium modules float between two and three 12 V lead-acid blocks. */
    private val MODULE_VOLTS = 29.5..35.5

    /** Share of the read jars that must sit in one band. */
    private const val AGREE = 0.75

    fun detect(v: Visit, history: List<Visit> = emptyList()): ChemistryDecision {
        val b = v.unit.battery
        val chem = b.chemistry.trim().lowercase(Locale.ROOT)
        val names = listOf(b.make, b.model).joinToString(" ").trim()
        if (chem.startsWith("li")) {
            return ChemistryDecision(Chemistry.LITHIUM_ION, family("$chem $names"), ChemistryDecision.Source.SETTING,
                "the battery record says ${b.chemistry.trim()}")
        }
        if (chem.isNotEmpty() && (chem == "vrla" || chem.contains("lead") || chem == "agm" || chem == "gel")) {
            return ChemistryDecision(Chemistry.LEAD_ACID, null, ChemistryDecision.Source.SETTING,
                "the battery record says ${b.chemistry.trim()}")
        }
        if (LITHIUM_MODEL.containsMatchIn(names)) {
            return ChemistryDecision(Chemistry.LITHIUM_ION, family(names), ChemistryDecision.Source.MODEL,
                "the battery model $names is lithium-ion")
        }
        if (LEAD_ACID_MODEL.containsMatchIn(names) || BatteryModels.identify(b.model) != null) {
            return ChemistryDecision(Chemistry.LEAD_ACID, null, ChemistryDecision.Source.MODEL,
                "the battery model $names is lead-acid")
        }
        // The latest earlier report of this unit that names lithium modules.
        val earlier = history
            .filter { it.unitId == v.unitId && it.id != v.id && it.startedAt < v.startedAt }
            .sortedByDescending { it.startedAt }
            .firstOrNull { LITHIUM_TEXT.containsMatchIn(it.serviceNotes.batteries) }
        if (earlier != null) {
            return ChemistryDecision(Chemistry.LITHIUM_ION, family(earlier.serviceNotes.batteries),
                ChemistryDecision.Source.REPORT_TEXT,
                "the report of ${earlier.startedAt.take(10)} describes lithium-ion modules")
        }
        voltageHint(v.stringTests)?.let { fam ->
            return ChemistryDecision(Chemistry.LITHIUM_ION, fam, ChemistryDecision.Source.MODULE_VOLTAGE,
                "the module voltages read are lithium-ion, not lead-acid")
        }
        return ChemistryDecision(Chemistry.LEAD_ACID, null, ChemistryDecision.Source.DEFAULT,
            "nothing on file says otherwise")
    }

    /**
     * The lithium family the read voltages point to, or null when they look like lead-acid
     * (or too few were read to say). Jars under 1 V are not read.
     */
    fun voltageHint(tests: List<StringTest>): LithiumFamily? {
        val volts = tests.flatMap { t -> t.jars.map { it.voltage } }.filter { it >= 1.0 }
        if (volts.size < 3) return null
        val median = volts.sorted().let { s ->
            if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
        }
        fun agree(band: ClosedFloatingPointRange<Double>) =
            median in band && volts.count { it in band } >= AGREE * volts.size
        return when {
            agree(CELL_VOLTS) -> LithiumFamily.OTHER
            agree(LTO_CELL_VOLTS) -> LithiumFamily.TOSHIBA_SCIB
            agree(MODULE_VOLTS) -> LithiumFamily.SAMSUNG_SDI
            else -> null
        }
    }

    /** The lithium family a name or text points to; null when it names none. */
    private fun family(text: String): LithiumFamily? {
        val u = text.uppercase(Locale.ROOT)
        return when {
            "SDI" in u || "SAMSUNG" in u -> LithiumFamily.SAMSUNG_SDI
            "SCIB" in u || "TOSHIBA" in u || "LTO" in u -> LithiumFamily.TOSHIBA_SCIB
            else -> null
        }
    }
}
