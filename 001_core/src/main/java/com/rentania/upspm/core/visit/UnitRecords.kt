package com.rentania.upspm.core.visit

/**
 * The UPS/battery record a visit contributes, applied to the unit's register.
 *
 * Two rules apply per arrival:
 *   - a tabletized save dated at or after the register, or on the same day, replaces the
 *     unit and site; the record's date never moves backwards;
 *   - an IMPORTED actual is a completed document and supersedes the register captured up to
 *     its date, keeping the tablet-captured fields, unless tabletized work already exists
 *     for its job number; otherwise it only fills blanks.
 *
 * Pure logic over plain values — no Android types.
 */
object UnitRecords {

    /** Imported actuals carry `imp-…` ids. */
    fun isDocument(v: Visit): Boolean = v.id.startsWith("imp-")

    /**
     * Returns a unless it is empty or whitespace only, in which case b, which may itself be blank.
     */
    private fun s(a: String, b: String) = a.ifBlank { b }

    /**
     * The doc owns the facts; the kept record contributes the register layout when the doc
     * has none of its own, units-per-chart, and the battery details the tablet captured
     * (make, string layout, monitor, jumpers, internal resistance, amp hours, nominal volts,
     * chemistry).
     */
    fun keepTabletFields(doc: UpsUnit, kept: UpsUnit): UpsUnit {
        // Starting from fillBlanks means the document's blank fields are filled from the kept
        // record before the tablet-owned fields are laid over it.
        val accumulated = fillBlanks(doc, kept)
        val b = accumulated.battery
        // nominalVolts is always taken from the kept record, with no fallback to the document's
        // value.
        val kb = kept.battery
        return accumulated.copy(
            batteriesPerChart =
                if (kept.batteriesPerChart > 0) kept.batteriesPerChart else doc.batteriesPerChart,
            parameterLayout = if (doc.parameterLayout.isNotBlank() && doc.parameterLayout != "generic") doc.parameterLayout
                else s(kept.parameterLayout, doc.parameterLayout),
            battery = b.copy(
                make = s(kb.make, b.make),
                strings = if (kb.strings > 0) kb.strings else b.strings,
                jarsPerString = if (kb.jarsPerString > 0) kb.jarsPerString else b.jarsPerString,
                monitor = kb.monitor || b.monitor,
                jumpers = s(kb.jumpers, b.jumpers),
                referenceImpedanceMilliOhm = if (kb.referenceImpedanceMilliOhm.isEmpty())
                    b.referenceImpedanceMilliOhm else kb.referenceImpedanceMilliOhm,
                ampHours = kb.ampHours ?: b.ampHours,
                nominalVolts = kb.nominalVolts,
                chemistry = s(kb.chemistry, b.chemistry)
            ))
    }

    /** Primary's facts win; any blank primary field is filled from the other record. */
    fun fillBlanks(primary: UpsUnit, other: UpsUnit): UpsUnit {
        // The parameter layout rule below treats "generic" like blank, so a specific layout from
        // either record beats it.
        val b = primary.battery
        // Network entries merge by key: primary's non-blank values override, and the other's keys
        // absent from primary are kept.
        val kb = other.battery
        return primary.copy(
            nickname = s(primary.nickname, other.nickname),
            make = s(primary.make, other.make),
            series = s(primary.series, other.series),
            model = s(primary.model, other.model),
            serialNumber = s(primary.serialNumber, other.serialNumber),
            kva = primary.kva ?: other.kva,
            kw = primary.kw ?: other.kw,
            phases = if (primary.phases > 0) primary.phases else other.phases,
            inputVoltage = s(primary.inputVoltage, other.inputVoltage),
            outputVoltage = s(primary.outputVoltage, other.outputVoltage),
            configuration = s(primary.configuration, other.configuration),
            manufacturedOn = s(primary.manufacturedOn, other.manufacturedOn),
            installedOn = s(primary.installedOn, other.installedOn),
            locationInSite = s(primary.locationInSite, other.locationInSite),
            battery = b.copy(
                make = s(b.make, kb.make),
                model = s(b.model, kb.model),
                // a stale date-code (a NEWER set is fitted) must not override the newer install's
                dateCode = if (b.dateCode.isBlank() && BatteryDates.newerSet(b.installedOn, kb.installedOn))
                    "" else s(b.dateCode, kb.dateCode),
                strings = if (b.strings > 0) b.strings else kb.strings,
                jarsPerString = if (b.jarsPerString > 0) b.jarsPerString else kb.jarsPerString,
                totalQuantity = if (b.totalQuantity > 0) b.totalQuantity else kb.totalQuantity,
                connectionType = s(b.connectionType, kb.connectionType),
                installedOn = s(b.installedOn, kb.installedOn),
                monitor = b.monitor || kb.monitor,
                jumpers = s(b.jumpers, kb.jumpers),
                location = s(b.location, kb.location),
                referenceImpedanceMilliOhm = if (b.referenceImpedanceMilliOhm.isEmpty())
                    kb.referenceImpedanceMilliOhm else b.referenceImpedanceMilliOhm,
                ampHours = b.ampHours ?: kb.ampHours,
                chemistry = s(b.chemistry, kb.chemistry)
            ),
            airFilterSize = s(primary.airFilterSize, other.airFilterSize),
            airFilterQuantity = if (primary.airFilterQuantity > 0) primary.airFilterQuantity else other.airFilterQuantity,
            notes = s(primary.notes, other.notes),
            parameterLayout = if (primary.parameterLayout.isNotBlank() && primary.parameterLayout != "generic") primary.parameterLayout
                else s(other.parameterLayout, primary.parameterLayout),
            network = other.network + primary.network.filterValues { it.isNotBlank() },
            batteriesPerChart = if (primary.batteriesPerChart > 0) primary.batteriesPerChart else other.batteriesPerChart
        )
    }

    /**
     * Primary's non-blank site facts win; when primary has no usable contact, the other's
     * contact book is taken (or primary's, if the other has none).
     */
    fun fillSite(primary: Site, other: Site): Site {
        // An empty contact list counts as having no contacts too, since all() is true on empty;
        // then the other's list is used if it has entries.
        val noContacts = primary.contacts.all { it.name.isBlank() && it.phone.isBlank() && it.email.isBlank() }
        // When both lists are empty or blank, primary's list is kept unchanged.
        val contacts = if (noContacts) other.contacts.ifEmpty { primary.contacts } else primary.contacts
        return primary.copy(
            customerName = s(primary.customerName, other.customerName),
            address = s(primary.address, other.address),
            // the line-2 follows the mailing line it belongs to — primary's when it supplies one
            address2 = if (primary.address.isNotBlank()) primary.address2 else other.address2,
            city = s(primary.city, other.city),
            state = s(primary.state, other.state),
            zip = s(primary.zip, other.zip),
            contacts = contacts,
            accessNotes = s(primary.accessNotes, other.accessNotes)
        )
    }

    /**
     * The register update one saved visit implies, or null when this arrival changes
     * nothing. See the class doc for the rules; [tabletVisitOfJob] tells whether tabletized
     * work exists for the visit's job number and is only asked for documents with one.
     */
    fun next(existing: UnitSnapshot?, v: Visit, tabletVisitOfJob: () -> Boolean): UnitSnapshot? {
        // With no register yet, any visit, document or not, seeds it as is, dated by its
        // startedAt.
        if (existing == null) return UnitSnapshot(v.unit, v.site, v.startedAt)
        if (!isDocument(v)) {
            // a save dated at or after the register, or on the same day, takes the record;
            // the record never redates backwards
            val takes = existing.asOf <= v.startedAt ||
                (v.startedAt.length >= 10 && existing.asOf.take(10) == v.startedAt.take(10))
            if (!takes) return null
            // maxOf keeps asOf from moving backwards when a same-day save is earlier in the day
            // than the register.
            val next = UnitSnapshot(v.unit, v.site, maxOf(existing.asOf, v.startedAt))
            // Returning null for an equal snapshot lets callers treat null as "nothing to write",
            // even when the save took the record.
            return if (next != existing) next else null
        }
        // A document supersedes only when it has a date and the register's asOf is not later; a
        // blank startedAt always falls to the fill-blanks branch, so an undated import never
        // redates the record.
        val record = if (v.startedAt.isNotBlank() && existing.asOf <= v.startedAt &&
            (v.jobNumber.isBlank() || !tabletVisitOfJob())) {
            // the retroactive correction: the doc owns the facts, tablet-captured fields are kept
            val corrected = keepTabletFields(v.unit, existing.unit).copy(id = existing.unit.id)
            // Access notes stay with the register when it has any, unlike the other site fields
            // where the document wins.
            UnitSnapshot(corrected, fillSite(v.site, existing.site).let { site ->
                site.copy(accessNotes = existing.site.accessNotes.ifBlank { v.site.accessNotes })
            }, v.startedAt)
        } else {
            // an older document, or one whose job already has tabletized work: fill blanks only
            UnitSnapshot(fillBlanks(existing.unit, v.unit), fillSite(existing.site, v.site),
                existing.asOf)
        }
        // Null when filling blanks changed nothing, which is the usual case once the register is
        // complete.
        return if (record != existing) record else null
    }
}
