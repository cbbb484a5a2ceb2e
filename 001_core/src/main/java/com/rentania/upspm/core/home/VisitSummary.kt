package com.rentania.upspm.core.home

import com.rentania.upspm.core.visit.LaborHours
import com.rentania.upspm.core.visit.OfficeSent
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.core.visit.VisitJson
import kotlinx.serialization.Serializable

/**
 * The detail-stripped view of a saved visit: just the scalar/flag fields, projected from a full
 * [Visit] via [of].
 */
@Serializable
data class VisitSummary(
    val id: String,
    val unitId: String,
    val jobNumber: String = "",
    val startedAt: String = "",
    val finishedAt: String = "",
    val completed: Boolean = false,
    val issuedAt: String = "",
    val site: Site = Site(),
    val unit: UpsUnit = UpsUnit(id = ""),
    val dropboxSourcePath: String = "",
    val workOrderPath: String = "",
    val laborHours: List<LaborHours> = emptyList(),
    val workOrder: Boolean = false,
    // A string test dated on the visit's start day has jar readings.
    val testedToday: Boolean = false,
    // The visit holds photos, deleted photo ids or Generex capture files.
    val hasPhotoFiles: Boolean = false,
    // One fingerprint per string test, see [jarsPrint].
    val jarPrints: List<Long> = emptyList(),
    val reportPath: String = "",
    val ownWork: Boolean = false,
    val officeSent: OfficeSent? = null,
    val editedAt: String = "",
) {
    /**
     * The check is case-sensitive and looks only at the id prefix.
     */
    val isDoc: Boolean get() = id.startsWith("imp-")
    /**
     * The work order path is tried before the Dropbox source path, and the first path for which
     * VisitJson.officeNameOf gives a non-null name wins. When neither gives one, the result is
     * null.
     */
    val officeName: String?
        get() = sequenceOf(workOrderPath, dropboxSourcePath)
            .firstNotNullOfOrNull { VisitJson.officeNameOf(it) }

    /**
     * jarsPrint folds each jar as ((acc*31 + jar)*31 + impedance bits)*31 + voltage bits, starting
     * from 17. Swapping two jars or changing one reading changes the print, and an empty test
     * always gives 17. Long overflow wraps silently, which keeps the result deterministic. The
     * doubles enter as their raw IEEE bits, so 0.0 and -0.0 give different prints.
     */
    companion object {
        /** Project a full [Visit] down to its summary. */
        fun of(v: Visit): VisitSummary = VisitSummary(
            id = v.id,
            unitId = v.unitId,
            jobNumber = v.jobNumber,
            startedAt = v.startedAt,
            finishedAt = v.finishedAt,
            completed = v.completed,
            issuedAt = v.issuedAt,
            site = Site(
                customerName = v.site.customerName,
                address = v.site.address,
                address2 = v.site.address2,
                city = v.site.city,
                state = v.site.state,
            ),
            unit = UpsUnit(
                id = v.unit.id,
                nickname = v.unit.nickname,
                make = v.unit.make,
                series = v.unit.series,
                model = v.unit.model,
                serialNumber = v.unit.serialNumber,
            ),
            dropboxSourcePath = v.dropboxSourcePath,
            workOrderPath = v.workOrderPath,
            laborHours = v.laborHours,
            workOrder = VisitFactory.isWorkOrder(v),
            testedToday = v.stringTests.any {
                // Both sides are cut to their first 10 characters, the date part of an ISO
                // timestamp, so "2024-03-05T09:12" and "2024-03-05T16:40" count as the same day. A
                // test with no jars never counts, even when it is dated that day.
                it.testedAt.take(10) == v.startedAt.take(10) && it.jars.isNotEmpty()
            },
            hasPhotoFiles = v.photos.isNotEmpty() || v.deletedPhotoIds.isNotEmpty() ||
                v.generexCapture.files.isNotEmpty(),
            jarPrints = v.stringTests.map { jarsPrint(it) },
            reportPath = v.dropboxReportPath,
            ownWork = VisitFactory.hasOwnWork(v),
            officeSent = v.officeSent,
        )

        /** Order-sensitive hash of a string test's jar numbers, impedances and voltages. */
        fun jarsPrint(t: StringTest): Long =
            t.jars.fold(17L) { acc, j -> ((acc * 31 + j.jar) * 31 + java.lang.Double.doubleToLongBits(j.impedanceMilliOhm)) * 31 + java.lang.Double.doubleToLongBits(j.voltage) }
    }
}
