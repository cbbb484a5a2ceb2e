/*
 * Builds pure editors shaped (Visit, String) -> Visit, each returning a structural copy of a visit
 * with one text-derived value replaced. The lifters wrap an editor for a nested part so that it
 * works on a whole Visit by copying every enclosing level. The private fieldEdit values are
 * per-field editors for Visit, Site, Contact and UpsUnit, and the nested ones are meant to be
 * passed through those lifters. Numeric unit fields convert the input text with num before storing
 * it.
 */
package com.rentania.upspm.core.visit

/**
 * A singleton whose members hold no mutable state, so the same editor values can be shared and
 * reused across visits.
 */
object VisitEdits {

    // --- generic field edits (pure, structural copies) ----------------------

    fun unit(f: (UpsUnit, String) -> UpsUnit): (Visit, String) -> Visit =
        { v, s -> v.copy(unit = f(v.unit, s)) }

    /**
     * Reaches two levels down by copying the battery, then the unit, then the visit, so all other
     * unit fields carry over unchanged.
     */
    fun battery(f: (BatterySystem, String) -> BatterySystem): (Visit, String) -> Visit =
        { v, s -> v.copy(unit = v.unit.copy(battery = f(v.unit.battery, s))) }

    /**
     * Applies a Site editor to the visit's site, so fieldEdit10 to fieldEdit15 can be wrapped as
     * site(fieldEdit12).
     */
    fun site(f: (Site, String) -> Site): (Visit, String) -> Visit =
        { v, s -> v.copy(site = f(v.site, s)) }

    // Sets the i-th engineer, padding with blanks, then trims trailing blank entries.
    fun engineer(i: Int): (Visit, String) -> Visit = { v, s ->
        val list = v.engineers.toMutableList()
        while (list.size <= i) list.add("")
        list[i] = s
        v.copy(engineers = list.dropLastWhile { it.isBlank() })
    }

    /**
     * Pads contacts with default Contact() entries until index i exists, so editing index 2 on an
     * empty list yields three contacts, two of them defaults. Unlike engineer, no trailing entries
     * are trimmed, so the padding stays. i must be non-negative, because a negative index skips
     * the loop and list[i] throws.
     */
    fun contact(i: Int, f: (Contact, String) -> Contact): (Visit, String) -> Visit = { v, s ->
        val list = v.site.contacts.toMutableList()
        while (list.size <= i) list.add(Contact())
        list[i] = f(list[i], s)
        v.copy(site = v.site.copy(contacts = list))
    }

    // Visit scalar fields
    private val fieldEdit0: (Visit, String) -> Visit = { v, s -> v.copy(jobTitle = s) }
    private val fieldEdit1: (Visit, String) -> Visit = { v, s -> v.copy(visitHeaderCode = s) }
    private val fieldEdit2: (Visit, String) -> Visit = { v, s -> v.copy(location = s) }
    private val fieldEdit3: (Visit, String) -> Visit = { v, s -> v.copy(propNo = s) }
    private val fieldEdit4: (Visit, String) -> Visit = { v, s -> v.copy(onsite = s) }
    private val fieldEdit5: (Visit, String) -> Visit = { v, s -> v.copy(workHours = s) }
    private val fieldEdit6: (Visit, String) -> Visit = { v, s -> v.copy(travel = s) }
    /**
     * Mileage and rate stay raw text here, with no numeric parsing, unlike the unit ratings.
     */
    private val fieldEdit7: (Visit, String) -> Visit = { v, s -> v.copy(kmCount = s) }
    private val fieldEdit8: (Visit, String) -> Visit = { v, s -> v.copy(kmRate = s) }
    private val fieldEdit9: (Visit, String) -> Visit = { v, s -> v.copy(vehicle = s) }

    // Site fields
    private val fieldEdit10: (Site, String) -> Site = { x, s -> x.copy(companyName = s) }
    private val fieldEdit11: (Site, String) -> Site = { x, s -> x.copy(subheader = s) }
    private val fieldEdit12: (Site, String) -> Site = { x, s -> x.copy(technicianName = s) }
    private val fieldEdit13: (Site, String) -> Site = { x, s -> x.copy(uespmCode = s) }
    private val fieldEdit14: (Site, String) -> Site = { x, s -> x.copy(visitReason = s) }
    private val fieldEdit15: (Site, String) -> Site = { x, s -> x.copy(technicianConfirm = s) }

    // Contact fields
    private val fieldEdit16: (Contact, String) -> Contact = { c, s -> c.copy(role = s) }
    private val fieldEdit17: (Contact, String) -> Contact = { c, s -> c.copy(name = s) }
    private val fieldEdit18: (Contact, String) -> Contact = { c, s -> c.copy(email = s) }
    private val fieldEdit19: (Contact, String) -> Contact = { c, s -> c.copy(phone = s) }

    // Unit fields
    private val fieldEdit20: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(manufacturer = s) }
    private val fieldEdit21: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(rating = s) }
    private val fieldEdit22: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(modelNumber = s) }
    private val fieldEdit23: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(serialNumber = s) }
    private val fieldEdit24: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(assetNumber = s) }
    private val fieldEdit25: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(firmwareVersion = s) }
    private val fieldEdit26: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(ratedPowerRatings = s) }
    private val fieldEdit27: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(ratedVA = s) }
    private val fieldEdit28: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(ratedW = s) }
    private val fieldEdit29: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(ratedPF = s) }
    private val fieldEdit30: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(redundancyNotes = s) }
    private val fieldEdit31: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(configurationNotes = s) }
    /**
     * Stores num's result directly, so ratedKva has whatever type num returns.
     */
    private val fieldEdit32: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(ratedKva = num(s)) }
    private val fieldEdit33: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(ratedKw = num(s)) }
    /**
     * Input is trimmed first, so " 3 " gives 3. Blank input or "0" stores 0, and any other text
     * such as "2" goes to bad with the message shown.
     */
    private val fieldEdit34: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(phase = when (s.trim()) { "1" -> 1; "3" -> 3; "", "0" -> 0; else -> bad("Phase is 1 or 3") }) }
    /**
     * A null from num becomes 0, and toInt truncates, so a parsed 230.7 is stored as 230.
     */
    private val fieldEdit35: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(ratedVoltageV = num(s)?.toInt() ?: 0) }
    /**
     * Same conversion as the voltage, then clamped to 0..60, so a parsed 75 becomes 60 and -5
     * becomes 0.
     */
    private val fieldEdit36: (UpsUnit, String) -> UpsUnit = { u, s -> u.copy(ratedCurrentA = (num(s)?.toInt() ?: 0).coerceIn(0, 60)) }

}
