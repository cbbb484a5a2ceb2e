package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Setters for text applied at a dot-separated field path of a visit or its repair notes.
 */
object VisitEdits {
    /**
     * Keys are the exact dot paths a caller sends, and each setter returns a new Visit built with
     * copy. A path with no entry here has no setter, so adding a field means adding its path here.
     */
    private val FIELDS: Map<String, (Visit, String) -> Visit> = buildMap {
        put("jobNumber") { v, s -> v.copy(jobNumber = s) }
        put("contractNumber") { v, s -> v.copy(contractNumber = s) }
        put("jobSummary") { v, s -> v.copy(jobSummary = s) }
        put("previousActionRequired") { v, s -> v.copy(previousActionRequired = s) }
        put("manager") { v, s -> v.copy(manager = s) }
        put("memo") { v, s -> v.copy(memo = s) }
        put("decibelLevel") { v, s -> v.copy(decibelLevel = s) }
        put("notTested") { v, s -> v.copy(notTested = s) }
        put("revisionNote") { v, s -> v.copy(revisionNote = s) }
        put("aiInstructions") { v, s: String -> v.copy(aiInstructions = s) }
        // Only the engineer slots 0, 1 and 2 get paths, so "engineers.3" has no setter.
        for (i in 0..2) put("engineers.$i", engineer(i))
        put("site.customerName", site { x, s -> x.copy(customerName = s) })
        put("site.address", site { x, s -> x.copy(address = s) })
        put("site.address2", site { x, s -> x.copy(address2 = s) })
        put("site.city", site { x, s -> x.copy(city = s) })
        put("site.state", site { x, s -> x.copy(state = s) })
        put("site.zip", site { x, s -> x.copy(zip = s) })
        // Only contacts 0 and 1 get paths, each with four fields, which makes eight site.contacts
        // entries in all.
        for (i in 0..1) {
            put("site.contacts.$i.name", contact(i) { c, s -> c.copy(name = s) })
            put("site.contacts.$i.phone", contact(i) { c, s -> c.copy(phone = s) })
            put("site.contacts.$i.email", contact(i) { c, s -> c.copy(email = s) })
            put("site.contacts.$i.cell", contact(i) { c, s -> c.copy(cell = s) })
        }
        put("unit.nickname", unit { u, s -> u.copy(nickname = s) })
        put("unit.locationInSite", unit { u, s -> u.copy(locationInSite = s) })
        put("unit.make", unit { u, s -> u.copy(make = s) })
        put("unit.series", unit { u, s -> u.copy(series = s) })
        put("unit.model", unit { u, s -> u.copy(model = s) })
        put("unit.serialNumber", unit { u, s -> u.copy(serialNumber = s) })
        put("unit.manufacturedOn", unit { u, s -> u.copy(manufacturedOn = s) })
        put("unit.installedOn", unit { u, s -> u.copy(installedOn = s) })
        put("unit.inputVoltage", unit { u, s -> u.copy(inputVoltage = s) })
        put("unit.outputVoltage", unit { u, s -> u.copy(outputVoltage = s) })
        put("unit.notes", unit { u, s -> u.copy(notes = s) })
        put("unit.airFilterSize", unit { u, s -> u.copy(airFilterSize = s) })
        put("unit.kva", unit { u, s -> u.copy(kva = s) })
        put("unit.kw", unit { u, s -> u.copy(kw = s) })
        put("unit.phases", unit { u, s -> u.copy(phases = s) })
        put("unit.airFilterQuantity", unit { u, s -> u.copy(airFilterQuantity = s) })
        put("unit.batteriesPerChart", unit { u, s -> u.copy(batteriesPerChart = s) })
        put("unit.battery.make", battery { b, s -> b.copy(make = s) })
        put("unit.battery.model", battery { b, s -> b.copy(model = s) })
        put("unit.battery.dateCode", battery { b, s -> b.copy(dateCode = s) })
        put("unit.battery.location", battery { b, s -> b.copy(location = s) })
        put("unit.battery.ampHours", battery { b, s -> b.copy(ampHours = s) })
        put("unit.battery.nominalVolts", battery { b, s -> b.copy(nominalVolts = s) })
        put("unit.battery.strings", battery { b, s -> b.copy(strings = s) })
        put("unit.battery.totalQuantity", battery { b, s -> b.copy(totalQuantity = s) })
        // Works on the whole visit rather than through battery { }.
        put("unit.battery.installedOn") { v, s: String ->
            v.copy(unit = v.unit.copy(battery = v.unit.battery.copy(installedOn = s)))
        }
        for (k in listOf("one_line", "bypass", "stickers", "breakers", "batt_monitor", "batt_conn", "batt_monitor_system"))
            // Adding a pair to a map replaces any earlier value under the same key, so setting a
            // flag twice keeps only the last text. Each lambda captures its own k from the loop,
            // so every path writes only its own flag.
            put("headerFlags.$k") { v, s: String -> v.copy(headerFlags = v.headerFlags + (k to s)) }
        for (k in listOf("generex_sn", "generex_ip", "generex_gateway", "generex_subnet", "rmti_ip", "rmti_mac"))
            // These keys go into the unit's network map the same way, so an earlier value under
            // the same key is replaced rather than duplicated.
            put("unit.network.$k", unit { u, s -> u.copy(network = u.network + (k to s)) })
    }

    /**
     * Repair note setters are keyed by bare names with no dot prefix, and they act on ServiceNotes
     * instead of the whole visit.
     */
    private val REPAIR: Map<String, (ServiceNotes, String) -> ServiceNotes> = mapOf(
        "problem" to { n: ServiceNotes, s: String -> n.copy(problem = s) },
        "diagnosis" to { n: ServiceNotes, s: String -> n.copy(diagnosis = s) },
        "work" to { n: ServiceNotes, s: String -> n.copy(work = s) },
        "departure" to { n: ServiceNotes, s: String -> n.copy(departure = s) },
    )

    private val BATTERY_TEST_METHODS: List<String> = listOf("", "load", "runtime", "monitor", "other")

    /**
     * Every field except op has a default, so a serialized op may leave out whatever it does not
     * use. flagged is nullable, which lets a missing value be told apart from an explicit false.
     */
    @Serializable
    data class Op(
        val op: String,
        val path: String = "",
        val value: String = "",
        val id: String = "",
        val label: String = "",
        val second: String = "",
        val to: String = "",
        val link: String = "",
        val group: String = "",
        val jar: Int = 0,
        val index: Int = -1,
        val count: Int = 0,
        val impedance: Double = 0.0,
        val voltage: Double = 0.0,
        val reference: Double = 0.0,
        val flagged: Boolean? = null,
        val on: Boolean = false,
    )
}
