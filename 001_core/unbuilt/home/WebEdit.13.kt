/*
 * Holds a flat, serializable record of strings, flags, lists, a map and a count, nested inside an
 * object that only groups it.
 */
package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

object WebEdit {
    /**
     * Every property has a default, so the class can be built with no arguments, and decoding
     * fills any field missing from the input with that default.
     */
    @Serializable
    data class OverviewView(
        val runtimeLine: String = "",
        val runtimeNone: String = "",
        val chartLine: String = "",
        val installedNeeds: Boolean = false,
        val installedCarried: Boolean = false,
        val monitorPick: String = "",
        val monitorOptions: List<String> = emptyList(),
        val newUnit: Boolean = false,
        val newBatteries: Boolean = false,
        val positive: Boolean = false,
        val kinds: List<String> = emptyList(),
        val kindLost: Map<String, Int> = emptyMap(),
        val pdus: Int = 0,
    )

}
