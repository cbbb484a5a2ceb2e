package com.rentania.upspm.core.home

/**
 * Ids of listed units, marked with a prefix so they can be told apart from other rows' ids.
 */
object ListedUnits {
    /** What a listed unit's id is prefixed with. */
    const val PREFIX = "idx-"

    /**
     * Tells a listed unit's id from another row's id by the prefix alone.
     */
    fun isIndexed(id: String) = id.startsWith(PREFIX)

    /** The unit a listed id stands for. */
    fun unitOf(id: String) = id.removePrefix(PREFIX)
}
