/*
 * Serializable page of strings, keyed cells, flags and lines; every derived property is recomputed
 * from those on each access.
 */
package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

@Serializable
public data class BacsPage(
    val strings: List<BacsMergedString> = emptyList(),
    val info: Map<String, BacsCell> = emptyMap(),
    val flags: List<BacsFlag> = emptyList(),
    val lines: List<BacsLine> = emptyList(),
) {
    /**
     * True when no flag has review set, so an empty flag list counts as ok.
     */
    public val ok: Boolean get() = flags.none { it.review }

    /**
     * Sums rows over all strings: strings with 3 and 4 rows give 7.
     */
    public val batteryCount: Int get() = strings.sumOf { it.rows.size }

    /**
     * Maps each cell to its value before BacsInfo.find, so the lookup sees plain strings.
     */
    public fun info(key: BacsInfo.Key): String = BacsInfo.find(info.mapValues { it.value.value }, key)
}
