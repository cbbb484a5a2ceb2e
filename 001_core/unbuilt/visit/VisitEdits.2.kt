package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Holds the serializable edit operation type; an Op carries every argument any op might need, so
 * each op reads only its own fields and leaves the rest at their defaults, such as index at -1 and
 * flagged at null.
 */
object VisitEdits {

    /**
     * One edit operation. It is serializable, and every field except [op] has a default, so an
     * absent field decodes to that default.
     *
     * [path] = the target path, "" when the op has none. [value] = the new string value;
     * [id]/[label]/[second]/[to]/[link]/[group] = per-op ids/text; [jar]/[index]/[count] = integer
     * arguments ([index] defaults to -1); [impedance]/[voltage]/[reference] = Double values;
     * [flagged] = a tri-state flag (null by default); [on] = a boolean flag (default false).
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
