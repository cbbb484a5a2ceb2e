/*
 * Field-level edits to a visit, each as a private helper that takes the current record and an
 * edit's string or Op and returns a changed copy. Fields are replaced with copy(), maps are
 * extended with + and shrunk with -, and rejected input is reported through bad. No state is kept
 * between calls, so the helpers can run in any order.
 */
package com.rentania.upspm.core.visit

/**
 * Field-level edits to a visit. An edit is an [Op]: a path plus a string
 * value, with typed extras where a field needs them.
 */
 object VisitEdits {
        private fun setBatteryField0(b: BatterySystem, s: String) = b.copy(description = s)
        private fun setBatteryField1(b: BatterySystem, s: String) = b.copy(modelNo = s)
        private fun setBatteryField5(b: BatterySystem, s: String) = b.copy(serialNo = s)
        private fun setBatteryField14(b: BatterySystem, s: String) = b.copy(notes = s)

        /**
         * These numeric setters differ when num gives null: expectedLifeYears takes the null as
         * is, ratedAh keeps its old value, and quantity and months become 0.
         */
        private fun setBatteryNumField11(b: BatterySystem, s: String) = b.copy(expectedLifeYears = num(s))
        private fun setBatteryDoubleField12(b: BatterySystem, s: String) = num(s)?.let { b.copy(ratedAh = it) } ?: b
        private fun setBatteryIntField2(b: BatterySystem, s: String) = b.copy(quantity = num(s)?.toInt() ?: 0)
        private fun setBatteryIntField4(b: BatterySystem, s: String) = b.copy(months = num(s)?.toInt() ?: 0)
        private fun setVisitInstallDate(v: Visit, s: String) = BatteryInstallDate.typed(v, s)

        /**
         * Adding a pair replaces any value already under that key, so {a=1} + (a to 2) gives
         * {a=2}.
         */
        private fun setVisitHeaderFlag(key: String, v: Visit, s: String) = v.copy(headerFlags = v.headerFlags + (key to s))
        private fun setUpsNetworkEntry(key: String, u: UpsUnit, s: String) =
            u.copy(network = u.network + (key to s))
        private fun setServiceNoteField6(n: ServiceNotes, s: String) = n.copy(environment = s)
        private fun setServiceNoteField7(n: ServiceNotes, s: String) = n.copy(alarmsPresent = s)
        private fun setServiceNoteField8(n: ServiceNotes, s: String) = n.copy(outcome = s)
        private fun setServiceNoteField10(n: ServiceNotes, s: String) = n.copy(recommendations = s)

        private fun applyBatteryImpedance(o: Op, t: StringTest): StringTest {
            // The lookup only checks that the jar exists. Every jar with that number then gets the
            // Op's impedance, and its reading is set from o.voltage.
            t.jars.firstOrNull { it.jar == o.jar }
                ?: bad("String ${o.label} has no battery ${o.jar}.")
            return t.copy(jars = t.jars.map {
                if (it.jar == o.jar) it.copy(impedance = o.impedance, reading = o.voltage) else it
            })
        }

        private fun applyOnOffJars(o: Op, t: StringTest): StringTest {
            // For example, removing jar 2 from 1,2,3 leaves 1,3, which is renumbered to 1,2. An
            // absent jar removes nothing, but the list is still renumbered, so 2,5 become 1,2.
            if (o.on) {
                // Remove the jar and renumber the rest from 1.
                return t.copy(
                    jars = t.jars.filterNot { it.jar == o.jar }
                        .sortedBy { it.jar }
                        .mapIndexed { i, r -> r.copy(jar = i + 1) },
                )
            }
            // Otherwise keep the jar but clear its readings.
            return t.copy(jars = t.jars.map {
                // An absent jar leaves the list unchanged with no error, unlike
                // applyBatteryImpedance.
                if (it.jar == o.jar) it.copy(reading = 0.0, impedance = 0.0) else it
            })
        }

        /**
         * The new number is the highest plus one, not the count: jars 1,4 give 5, and an empty
         * list gives 1.
         */
        private fun appendNextJar(t: StringTest): StringTest =
            t.copy(jars = t.jars + JarResult((t.jars.maxOfOrNull { it.jar } ?: 0) + 1, 0.0, 0.0))

        private fun applyReference(o: Op, t: StringTest) =
            t.copy(referenceValue = o.reference)

        // A changed reading loses its recorded source; a blank one is removed.
        private fun applyPduReading(o: Op, s: PduSection): PduSection {
            // o.on decides whether the value first goes through PduReads.withUnit.
            val canon = if (o.on) PduReads.withUnit(o.path, o.value) else o.value
            return s.copy(
                readings = if (canon.isBlank()) s.readings - o.path
                else s.readings + (o.path to canon),
                sources = if (s.readings[o.path].orEmpty() == canon) s.sources
                          else s.sources - o.path,
            )
        }

        /**
         * Values are not checked. The message for an unknown path shows only its first 60
         * characters.
         */
        private fun applyPduText(o: Op, s: PduSection): PduSection = when (o.path) {
            "serial"   -> s.copy(serialNumber = o.value)
            "name"     -> s.copy(pduName = o.value)
            "notes"    -> s.copy(notes = o.value)
            "location" -> s.copy(location = o.value)
            else       -> bad("No PDU field ${o.path.take(60)}")
        }

        private fun applyPduTable(o: Op, s: PduSection) =
            s.copy(outlet = PduTable.byId(o.value)?.id ?: bad("No PDU table ${o.value.take(60)}"))

        private fun applyPduAttention(o: Op, s: PduSection) =
            s.copy(flags = if (o.on) s.flags + ("attention" to "Y") else s.flags - "attention")

        private fun dropCarriedSources(s: PduSection): PduSection {
            // Only readings whose source is "carried" are removed, along with their source
            // entries.
            val carried = s.sources.filterValues { it == "carried" }.keys
            return s.copy(readings = s.readings - carried, sources = s.sources - carried)
        }
        // Changing the kind also resets the report flag.
        private fun applyPhotoKind(o: Op, p: Photo) =
            p.copy(kind = runCatching { PhotoKind.valueOf(o.value) }.getOrNull()
                ?: bad("No photo kind ${o.value.take(40)}"), includeInReport = null)

        private fun applyPhotoFlag(o: Op, p: Photo) = p.copy(includeInReport = o.on)
        private fun applyPhotoLocation(o: Op, p: Photo) = p.copy(location = o.value)
        // A blank value clears the measurement; a comma is taken as the decimal point.
        private fun applyPhotoNumber(o: Op, p: Photo): Photo {
            // " 12,5 " becomes 12.5, while "1,000.5" becomes "1.000.5" and fails. "NaN" and
            // "Infinity" parse but are refused by isFinite.
            val t = o.value.trim().replace(',', '.')
            val n = if (t.isEmpty()) null else t.toDoubleOrNull()
                ?.takeIf { it.isFinite() } ?: bad("\"${o.value}\" is not a number")
            return p.copy(measurement = n)
        }

        private fun applyPhotoVersion(o: Op, p: Photo) = when (o.value) {
            "ENHANCED" -> p.copy(keepOriginal = null, isEnhanced = true)
            "ORIGINAL" -> p.copy(keepOriginal = true)
            // AI clears both explicit choices.
            "AI"       -> p.copy(keepOriginal = null, isEnhanced = null)
            else       -> bad("No photo version ${o.value.take(40)}")
        }

        /**
         * Returns the same instance untouched.
         */
        private fun unchangedPhoto(p: Photo): Photo = p

}
