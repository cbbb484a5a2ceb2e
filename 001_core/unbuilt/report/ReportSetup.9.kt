package com.rentania.upspm.core.report

import com.rentania.upspm.core.home.VisitSummary
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.WorkOrderTime
import java.io.File

object ReportSetup {
    data class Outcome(
        val source: Source,
        val name: String = "",
        val note: String = "",
        val values: String = "",
    )

    enum class Source {
        PREVIOUS,
        WORK_ORDER,
        TEMPLATE,
        CUSTOMER,
    }

    /**
     * On-device fallbacks to fill a visit's report from, read without a network. A document that
     * is not on device is null.
     */
    class Sources(
        val previous: ByteArray? = null,
        val previousName: String = "",
        val workOrder: ByteArray? = null,
        /** File name of the work order visit's report, if any. */
        val workOrderName: String = "",
        /** True when a previous report or the work order exists but its document is not on this device. */
        val missing: Boolean = false,
        /** Another visit's usable report, to use as the layout. */
        val layout: ByteArray? = null,
        val layoutName: String = "",
        /** startedAt of the layout visit. */
        val layoutDate: String = "",
        val previousDate: String = "",
        /** True when any previous report's path is a customer-wide layout. */
        val customerWide: Boolean = false,
    ) {
        companion object {
            val NONE = Sources()

            /**
             * Gather the on-device fallbacks with no network. [dir] is the visit folder. [customer]
             * is this customer's other visits for the layout lookup. Reads non-empty source.docx
             * files from the folders beside [dir].
             */
            fun near(dir: File, v: Visit, history: List<Visit>, customer: List<VisitSummary> = emptyList()): Sources {
                // Without a parent folder there are no sibling visit folders to read from, so
                // every fallback is absent.
                val root = runCatching { dir.absoluteFile.parentFile }.getOrNull() ?: return NONE
                // A missing, empty or unreadable source.docx gives null rather than failing the
                // gather.
                fun bytes(id: String): ByteArray? = runCatching {
                    File(File(root, id), "source.docx").takeIf { it.isFile && it.length() > 0 }?.readBytes()
                }.getOrNull()

                val prevs = previousReports(v, history)
                // Takes the first previous report, in the order previousReports returns them,
                // whose document is on device and passes usable.
                val prev = prevs.firstNotNullOfOrNull { c -> bytes(c.id)?.takeIf { usable(it) }?.let { c to it } }
                val order = WorkOrderTime.orderOf(v, history)
                val wo = order?.let { bytes(it.id) }
                // Known previous reports or a work order whose documents are not on this device.
                val missing = (prev == null && prevs.isNotEmpty()) || (order != null && wo == null)
                val byu = prevs.any { customerWideLayout(it.dropboxSourcePath) }
                // A customer-wide previous report turns off the work order fallback, even when its
                // document is usable.
                val fromOrder = !byu && wo != null && usable(wo)
                // Look for another visit's layout only when the work order is not used and there is no
                // previous report or the previous reports are customer-wide.
                val wide = !fromOrder && (prev == null || byu)
                val lay = if (wide) {
                    layoutReports(v, history, customer)
                        .firstNotNullOfOrNull { c -> bytes(c.id)?.takeIf { usable(it) }?.let { c to it } }
                        ?.takeIf { (s, _) -> s.id != prev?.first?.id }
                } else null
                // Names and dates are empty strings rather than null when their source is absent.
                return Sources(
                    previous = prev?.second, previousName = prev?.first?.dropboxSourcePath?.let(::fileName).orEmpty(),
                    workOrder = wo, workOrderName = order?.dropboxSourcePath?.let(::fileName).orEmpty(),
                    missing = missing,
                    layout = lay?.second, layoutName = lay?.first?.dropboxSourcePath?.let(::fileName).orEmpty(),
                    layoutDate = lay?.first?.startedAt.orEmpty(),
                    previousDate = prev?.first?.startedAt.orEmpty(),
                    customerWide = byu,
                )
            }
        }
    }
}
