package com.rentania.upspm.core.report

import com.rentania.upspm.core.legacy.ReportImporter
import com.rentania.upspm.core.visit.UnitIdentity
import com.rentania.upspm.core.visit.Visit

// This file shows part of the ReportSetup object. It holds the choice of the report's setup source,
// the address fill-in from the imported header, and the template selection.
// Members used here, declared in other parts:
//   private fun shortName(name: String, date: String): String
//   fun usable(docx: ByteArray): Boolean
//   private fun apply(template: ByteArray, visit: Visit, base: Office, order: Office?, fromPrevious: Boolean, own: Office?, foreign: Boolean, whole: Boolean): ByteArray
//   class Office
//   class Outcome
//   class Sources
object ReportSetup {

    /** Where a report's setup was taken from. */
    enum class Source { PREVIOUS, WORK_ORDER, TEMPLATE, CUSTOMER }

    fun outcome(sources: Sources?): Outcome {
        // A null set of sources is treated as Sources.NONE, which ends in the TEMPLATE outcome.
        val src = sources ?: Sources.NONE
        // Unless the call is customer-wide, a usable work order decides the setup.
        if (!src.customerWide && src.workOrder != null && usable(src.workOrder))
            return Outcome(Source.WORK_ORDER, src.workOrderName, workOrder = src.workOrderName)
        // A usable customer layout gives the layout; the values come from the unit's own
        // last report, else the work order, else the visit alone.
        if (src.layout != null && usable(src.layout)) {
            val work = when {
                src.previous != null && usable(src.previous) -> shortName(src.previousName, src.previousDate)
                src.workOrder != null && usable(src.workOrder) ->
                    "the visit and its work order (${src.workOrderName.removeSuffix(".docx").ifBlank { "work order" }})" +
                        "; no earlier report of this unit" + if (src.missing) " on this device" else ""
                else -> "the visit only; no earlier report or work order of this unit" + if (src.missing) " on this device" else ""
            }
            return Outcome(Source.CUSTOMER, src.layoutName,
                "Layout from ${shortName(src.layoutName, src.layoutDate)}; values from $work.", work)
        }
        // Reached when there is no usable layout, and either the call is customer-wide or the work
        // order was unusable.
        if (src.previous != null && usable(src.previous))
            return Outcome(Source.PREVIOUS, src.previousName,
                if (src.missing && !src.customerWide)
                    "The work order was not on this device, so the report takes the last report's setup; generate again with signal to use it" else "")
        if (src.workOrder != null && usable(src.workOrder)) {
            val wo = src.workOrderName.ifBlank { "work order" }
            return Outcome(Source.WORK_ORDER, src.workOrderName,
                "No earlier report of this unit in the Customers folder, so the report takes " +
                    "the work order's setup ($wo)" +
                    if (src.missing) "; the last report was not on this device, generate again with signal to use it" else "")
        }
        // The message tells apart sources missing from the device, sources never on file, and
        // headers that exist but could not be read.
        return Outcome(Source.TEMPLATE, "",
            if (src.missing) "The last report and the work order were not on this device, so the report uses the app template's setup; generate again with signal to use them"
            else if (src.previous == null && src.workOrder == null) "No earlier report or work order of this unit on file, so the report uses the app template's setup"
            else "The last report's and the work order's header could not be read, so the report uses the app template's setup")
    }

    /** When the visit has only a street address, fills the rest of the site address from the
     *  first readable header (work order, else last report), but only if one of that header's
     *  second address lines names the same place as the visit's address. Otherwise the visit
     *  is returned unchanged. */
    fun withAddress(visit: Visit, sources: Sources?): Visit {
        val site = visit.site
        // Runs only when the street line is the sole filled part: any filled second line, city,
        // state or zip keeps the visit as entered.
        if (site.address.isBlank() || listOf(site.address2, site.city, site.state, site.zip).any { it.isNotBlank() } || sources == null) return visit
        // A header that fails to read is skipped, not fatal, so an unreadable work order falls
        // through to the last report.
        val donor = listOfNotNull(sources.workOrder, sources.previous).firstNotNullOfOrNull {
            runCatching { Office.read(it) }.getOrNull() } ?: return visit
        val read = ReportImporter.address((donor.values["site.address"] ?: emptyList()).joinToString("\n"),
            (donor.values["site.address2"] ?: emptyList()).joinToString("\n"))
        // A header without a street or city gives nothing worth copying, so the visit stays as it
        // is.
        if (read.address.isBlank() || read.city.isBlank()) return visit
        val mine = UnitIdentity::normalize
        // The fill-in is accepted only when one line of the header's second address block matches
        // the visit's street after UnitIdentity.normalize on both sides; otherwise a neighbouring
        // site's address could be copied.
        if (read.address2.split('\n').none { mine(it) == mine(site.address) }) return visit
        return visit.copy(site = site.copy(address = read.address, address2 = read.address2,
            city = read.city, state = read.state, zip = read.zip))
    }

    fun template(template: ByteArray, visit: Visit, sources: Sources?): Pair<ByteArray, Outcome> {
        val out = outcome(sources)
        if (sources == null) return template to out
        val s: Sources = sources
        val base = when (out.source) {
            Source.CUSTOMER -> s.layout?.let { runCatching { Office.read(it) }.getOrNull() }
            Source.PREVIOUS -> s.previous?.let { runCatching { Office.read(it) }.getOrNull() }
            Source.WORK_ORDER -> s.workOrder?.let { runCatching { Office.read(it) }.getOrNull() }
            // A missing or unreadable header for the chosen source falls back to the plain
            // template, still reporting the outcome that was chosen.
            Source.TEMPLATE -> null
        } ?: return template to out
        // When the work order is itself the base it is not read a second time; for other sources
        // it is read separately and may be null.
        val order = if (out.source == Source.WORK_ORDER) base
            else s.workOrder?.let { runCatching { Office.read(it) }.getOrNull() }
        // A setup taken from the customer's layout also reads the unit's own last report.
        val customerWide = out.source == Source.CUSTOMER
        val own = if (customerWide) s.previous?.let { runCatching { Office.read(it) }.getOrNull() } else null
        // Any failure while filling the template returns the template unchanged rather than
        // failing the whole report.
        val filled = runCatching { apply(template, visit, base, order,
            out.source == Source.PREVIOUS || customerWide, own, customerWide,
            out.source == Source.WORK_ORDER) }.getOrElse { template }
        return filled to out
    }
}
