/*
 * Builds the flat token-to-text map used to fill a report template's {{token}} placeholders from
 * one Visit. The from method reads the visit's unit, site, contacts, engineers, header flags,
 * service notes, checklist comments and parameters, and writes each value under a dotted key.
 * Small helpers format single values: header checks, air filters, the phase label, the date and
 * numbers. Most fields fall back to an empty string rather than leaving the key out. The object
 * keeps no state, so calls need no order.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.visit.BatteryDates
import com.rentania.upspm.core.visit.BatteryMonitor
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitDay
import com.rentania.upspm.core.visit.VisitJson
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

/**
 * 報告模板 {{token}} 的取值。
 */
object ReportTokens {

    /** visit.headerFlags 的 key：kVA / kW 沒有數值時改用的文字。 */
    const val KVA_TEXT = "kva_text"
    /**
     * Works like KVA_TEXT, but for the kW field.
     */
    const val KW_TEXT = "kw_text"

    /** 系統檢查行：有值才帶標籤（空就略過），用中點串起。 */
    fun headerChecks(flags: Map<String, String>): String = buildList {
        // Output follows this fixed order. For example, flags {bypass: " OK ", breakers: "Yes"}
        // give "Bypass OK · Breakers Yes", and all-blank flags give "".
        listOf(
            "one_line" to "One line", "bypass" to "Bypass",
            "stickers" to "TC stickers", "breakers" to "Breakers",
        ).forEach { (k, label) -> flags[k]?.trim()?.takeIf { it.isNotBlank() }?.let { add("$label $it") } }
    }.joinToString(" · ")

    /** 數量 > 0 才加 (qty) 前綴。 */
    fun airFilters(u: UpsUnit): String = when {
        // A blank size yields "" even when a quantity is set. Quantity 2 with size "20x25x1" gives
        // "(2) 20x25x1", and quantity 0 gives the size alone.
        u.airFilterSize.isBlank() -> ""
        u.airFilterQuantity > 0 -> "(${u.airFilterQuantity}) ${u.airFilterSize}"
        else -> u.airFilterSize
    }

    /** 名稱已表明相位的寫法：1/3/single/three + phase/ph，或 1Ø / 3Ø。 */
    private val PHASE_NAMED = Regex(
        """(?<![a-z0-9])(1|3|single|three)[ -]?(?:phase|ph)(?![a-z])|(?<![a-z0-9])([13])\s?[Øø]""",
        RegexOption.IGNORE_CASE,
    )

    /** 名稱中寫明的相數（1 或 3），沒寫就回 0。 */
    fun phaseNamed(text: String): Int {
        // Only the first match counts.
        val m = PHASE_NAMED.find(text) ?: return 0
        // Exactly one alternation group captures: group 1 for the word forms and group 2 for the Ø
        // forms. That is why the non-null assertion holds after a match.
        val tok = (m.groups[1] ?: m.groups[2])!!.value.lowercase()
        // "3-ph" and "three phase" give 3, and "1Ø" gives 1. The lookbehind stops "13 phase" from
        // matching on its "3".
        return if (tok == "1" || tok == "single") 1 else 3
    }

    /** 依 phases 補上相位前綴；名稱已表明相位就原樣回傳。 */
    fun configurationWithPhase(u: UpsUnit): String {
        val desc = u.configuration.trim()
        // A phases value other than 1 or 3 returns the untrimmed configuration unchanged.
        val phaseTag = when (u.phases) { 1 -> "Single phase"; 3 -> "Three phase"; else -> return u.configuration }
        return when {
            desc.isEmpty() -> phaseTag
            // A named phase keeps the original text, even if it disagrees with phases. With phases
            // 3, "N+1" becomes "Three phase, N+1".
            phaseNamed(desc) != 0 -> u.configuration
            else -> "$phaseTag, $desc"
        }
    }

    /** 模板 token → 值。 */
    fun from(visit: Visit): Map<String, String> {
        val u = visit.unit
        val s = visit.site
        // getOrNull means a site with fewer than two contacts gets empty contact fields instead of
        // an exception.
        val c1 = s.contacts.getOrNull(0)
        val c2 = s.contacts.getOrNull(1)
        val m = mutableMapOf<String, String>()

        // A. Visit Info
        // 客戶名稱，有別名時括註於後
        m["report.customer_title"] =
            s.customerName + if (u.nickname.isBlank()) "" else " (${u.nickname})"
        m["visit.datetime"] = formatDate(VisitDay.at(visit))
        m["report.name"] = VisitJson.reportBaseName(visit)

        // B. 地址
        m["site.address"] = s.address
        // City "Austin", state "TX" and zip "78701" give "Austin, TX  78701", with two spaces
        // before the zip. A zip alone gives "  78701".
        m["site.city_state_zip"] = listOf(s.city, s.state).filter { it.isNotBlank() }.joinToString(", ") +
            (if (s.zip.isBlank()) "" else "  ${s.zip}")
        m["site.address2"] = s.address2

        // C. 機器本體
        m["unit.make"] = u.make
        m["unit.series"] = u.series
        m["unit.model"] = u.model
        m["unit.serial"] = u.serialNumber
        // 沒有數值就回退到 visit.headerFlags 的替代文字
        m["unit.kva"] = num(u.kva).takeIf { it.isNotBlank() }
            ?: visit.headerFlags[KVA_TEXT].orEmpty()
        m["unit.kw"] = num(u.kw).takeIf { it.isNotBlank() }
            ?: visit.headerFlags[KW_TEXT].orEmpty()
        m["unit.phase"] = when (u.phases) { 1 -> "Single"; 3 -> "Three"; else -> "" }
        m["unit.input_voltage"] = u.inputVoltage
        m["unit.output_voltage"] = u.outputVoltage
        m["unit.configuration"] = configurationWithPhase(u)
        m["unit.location"] = u.locationInSite
        m["unit.manufactured"] = u.manufacturedOn
        m["unit.installed"] = u.installedOn
        m["unit.runtime"] = RuntimeEstimator.printed(visit.estimatedRuntime)
        // kva 500.0 becomes "500kVA", so unit.id_other might read "Make Series 500kVA". A null kva
        // drops out through the blank filter.
        val capacity = u.kva?.let { "${num(it)}kVA" }.orEmpty()
        m["unit.id_other"] = listOf(u.make, u.series, capacity)
            .filter { it.isNotBlank() }.joinToString(" ")
        m["unit.air_filters"] = airFilters(u)
        m["unit.notes"] = u.notes

        // D. battery
        m["battery.model"] = listOf(u.battery.make, u.battery.model).filter { it.isNotBlank() }.joinToString(" ")
        m["battery.date"] = BatteryDates.printedCode(visit)
        m["battery.installed"] = BatteryDates.printedInstalled(visit)
        // A quantity of zero or below prints as empty.
        m["battery.total_qty"] = if (u.battery.totalQuantity > 0) u.battery.totalQuantity.toString() else ""
        m["battery.location"] = u.battery.location

        // E. contacts
        m["contact1.name"] = c1?.name.orEmpty()
        m["contact1.phone"] = c1?.phone.orEmpty()
        m["contact1.cell"] = c1?.cell.orEmpty()
        m["contact1.email"] = c1?.email.orEmpty()
        m["contact2.name"] = c2?.name.orEmpty()
        m["contact2.phone"] = c2?.phone.orEmpty()
        m["contact2.cell"] = c2?.cell.orEmpty()

        // F. visit
        m["visit.engineer1"] = visit.engineers.getOrElse(0) { "" }
        m["visit.engineer2"] = visit.engineers.getOrElse(1) { "" }
        m["visit.engineer3"] = visit.engineers.getOrElse(2) { "" }
        m["visit.manager"] = visit.manager
        m["visit.contract"] = visit.contractNumber
        m["visit.job_summary"] = visit.jobSummary
        m["visit.previous_action"] = visit.previousActionRequired
        m["visit.memo"] = visit.memo
        m["visit.decibel"] = visit.decibelLevel
        m["visit.recommendations"] = visit.customerRecommendations
        m["visit.action_required"] = visit.actionRequired

        // G. Generex / RMTI 網路
        for (k in listOf("generex_sn", "generex_ip", "generex_gateway", "generex_subnet",
                        "rmti_mac", "rmti_ip", "rmti_gateway", "rmti_subnet")) {
            // Network keys missing from the map become "".
            m["unit.$k"] = u.network[k].orEmpty()
        }

        // H. 系統檢查
        for (f in listOf("one_line", "bypass", "stickers", "breakers", "batt_monitor", "batt_conn")) {
            m["flags.$f"] = visit.headerFlags[f].orEmpty()
        }
        // 單字 busbars 統一寫成 Busbars
        m["flags.batt_conn"] = m["flags.batt_conn"].orEmpty().replace(Regex("\\bbusbars\\b"), "Busbars")
        // This replaces the raw batt_monitor flag that the loop stored.
        m["flags.batt_monitor"] = BatteryMonitor.printed(visit.headerFlags)

        // I. service notes
        m["notes.inspection"] = visit.serviceNotes.inspection
        m["notes.measurements"] = visit.serviceNotes.measurements
        m["notes.batteries"] = visit.serviceNotes.batteries
        m["notes.outlook"] = visit.serviceNotes.outlook
        m["notes.checklist"] = visit.serviceNotes.checklist
        m["notes.events"] = visit.serviceNotes.events

        // checklist 註解：只收 id 合乎 [a-z0-9_]+ 的
        for ((id, c) in ChecklistComments.printed(visit)) {
            // Ids outside the pattern, such as "Fan-1", are dropped without notice.
            if (id.matches(Regex("[a-z0-9_]+"))) m["ck.c.$id"] = c
        }
        m["p.layout_title"] = ParameterLayouts.title(u.parameterLayout)

        // J. 參數：event / hist 原樣，其餘讀數轉成 office 樣式
        for ((k, v) in visit.parameters) {
            // This loop runs after p.layout_title is set, so a parameter keyed "layout_title"
            // would replace it.
            m["p.$k"] = if (k == "event" || k == "hist") v else ReadingUnits.officeStyle(v)
        }

        // The result is the mutable map, exposed only through the read-only Map type.
        return m
    }

    // 模板日期格式：美式短日期 + 12 小時制（"06/01/26 3:28 PM"）
    private val reportDate: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MM/dd/yy h:mm a", Locale.US)

    /**
     * This expects an ISO local date-time with no offset; a time of 09:05 prints as "9:05 AM". Any
     * parse failure, such as an offset or a plain date, returns the input unchanged.
     */
    fun formatDate(iso: String): String = runCatching {
        LocalDateTime.parse(iso).format(reportDate)
    }.getOrElse { iso }   // 解析失敗就原樣回傳

    private fun num(d: Double?): String = when {
        d == null -> ""
        // Whole values print with no decimals, so 500.0 gives "500". Other values get one decimal,
        // so 12.34 gives "12.3".
        d == floor(d) -> d.toLong().toString()
        else -> "%.1f".format(Locale.US, d)
    }
}
