package com.rentania.upspm.core.visit

/**
 * "Battery installed:" is ONE date for the whole job — it prints once on the
 * form, not per position. Each report's installed date travels forward and
 * fills today's blank.
 *
 * So the tech must VERIFY it once per visit: Confirm when the date still
 * holds, or type today's when it changed. The pencil edit stays available
 * for later corrections.
 *
 * Warning-only: the job can still be signed off without a date, but the
 * report carries a visible NOTE.
 */
object BatteryInstallDate {

    const val KEY = "batt_installed_ok"

    fun value(v: Visit): String = v.unit.battery.installedOn.trim()

    /** True only when the CURRENT date was confirmed or typed this visit —
     *  the header flag stores the date it confirmed, so carried-over dates
     *  can never read as confirmed. */
    fun confirmed(v: Visit): Boolean {
        val d = value(v)
        if (d.isEmpty()) return false
        // A new-battery visit sets the date itself, so any date on it counts as confirmed.
        if (JobType.of(v).newBatteries) return true
        // Both sides are trimmed so whitespace differences don't break the match.
        return v.headerFlags[KEY]?.trim() == d
    }

    /** Carried over but NOT yet confirmed — shown green, with a Confirm. */
    fun carried(v: Visit): Boolean = value(v).isNotEmpty() && !confirmed(v)

    /** Not confirmed yet — date required before signing off. */
    fun needsValue(v: Visit): Boolean = !confirmed(v)

    fun confirm(v: Visit): Visit {
        val d = value(v)
        // The flag stores the date itself, so a later change to installedOn no longer matches and
        // reads as unconfirmed.
        return if (d.isEmpty()) v else v.copy(headerFlags = v.headerFlags + (KEY to d))
    }

    /** The pencil edit — a typed date is a confirmed date. Blank un-confirms. */
    fun typed(v: Visit, s: String): Visit =
        v.copy(
            unit = v.unit.copy(battery = v.unit.battery.copy(installedOn = s)),
            headerFlags = if (s.isBlank()) v.headerFlags - KEY
            else v.headerFlags + (KEY to s.trim()),
        )

    /** The report surface's NOTE line, or null when the date stands confirmed. */
    fun warning(v: Visit): String? = when {
        confirmed(v) -> null
        // Checked only after confirmed(), which already returns false on an empty date.
        value(v).isEmpty() ->
            "$WARNING (Visit tab)"
        else -> "$WARNING ${value(v)} is the last report's; " +
            "tap Confirm if it still holds, or type today's (Visit tab)"
    }

    const val WARNING = "Battery installed date is not filled in."
}
