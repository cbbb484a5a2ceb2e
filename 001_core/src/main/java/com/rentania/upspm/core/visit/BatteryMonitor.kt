package com.rentania.upspm.core.visit

/** The battery-monitor question's options and what they mean on a form — ONE
 *  source for everything that reads the batt_monitor flags. "Yes" opens the
 *  system picker. */
object BatteryMonitor {

    /** The five named systems. */
    val BRANDS = listOf("Generex BACS", "Vertiv Albér", "Eagle Eye", "Cellwatch", "PowerShield")
    const val OTHER = "Other"

    /** Picker tiles, in order. */
    val OPTIONS = listOf("Yes", "None", "N/A") + BRANDS + OTHER

    /** A stored answer read back to its tile, so the value stays editable. */
    fun word(raw: String): String = pick(raw)

    /** Yes / None / N/A, whatever form the stored flag value takes. */
    fun answer(flags: Map<String, String>): String = when (val p = pick(flags["batt_monitor"] ?: "")) {
        "", "N/A", "None" -> p
        else -> "Yes"   // named system, brand list, or a free-text Yes
    }

    /** The system name the Yes answer implies. */
    fun system(flags: Map<String, String>): String {
        val p = pick(flags["batt_monitor"] ?: "")
        val typed = flags["batt_monitor_system"]?.trim().orEmpty()
        return when {
            p in BRANDS -> p
            // Other relies wholly on the typed name; a blank one prints plain "Yes".
            p == OTHER -> typed
            // A Yes whose typed system is literally "Other" prints with no system name.
            p == "Yes" -> typed.takeIf { it != OTHER }.orEmpty()
            else -> ""
        }
    }

    /** The report's printed answer: "Yes: Vertiv Albér" when named. */
    fun printed(flags: Map<String, String>): String {
        val a = answer(flags); val s = system(flags)
        return if (a == "Yes" && s.isNotBlank()) "Yes: $s" else a
    }

    /** Prose reference to the site's monitor. */
    fun described(flags: Map<String, String>): String {
        val s = system(flags)
        return if (s.isNotBlank()) "the site's $s battery monitor" else "the site's battery monitor"
    }

    /** Normalises the letter and word answers; anything else is kept trimmed. */
    fun pick(raw: String): String = when (raw.trim().uppercase()) {
        "Y", "YES" -> "Yes"
        "N", "NO", "NONE" -> "None"
        "NA", "N/A" -> "N/A"
        "" -> ""
        else -> raw.trim()   // a system name, preserved case
    }
}
