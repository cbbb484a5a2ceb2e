/*
 * Declares two serializable state holders, one for an outlook screen and one for an overview
 * screen, and groups them under a single object. Every constructor property has a default, so
 * kotlinx.serialization treats each one as optional. Decoding input with missing keys still builds
 * an instance, and an empty JSON object yields all defaults. The classes only carry data; nothing
 * here reads or changes them.
 */
package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

/**
 * The object holds no state and only namespaces the classes, so callers refer to them as
 * WebEdit.OutlookView and WebEdit.OverviewView.
 */
object WebEdit {
    /** Outlook state; every field is optional and falls back to its default. */
    @Serializable
    data class OutlookView(
        private val on: Boolean = false, private val lithium: Boolean = false,
        private val replaceNow: List<OutlookNotice> = emptyList(),
        val value: String = "", private val basis: String = "",
        private val tone: String = "GREEN", private val none: String = "",
        private val warning: String = "None", private val warningSub: String = "",
        private val replace: String = "None", private val replaceSub: String = "",
        private val overWarning: String = "", private val overReplace: String = "",
        private val charts: List<OutlookChart> = emptyList(),
        private val sparks: List<OutlookSpark> = emptyList(), private val text: String = "",
        private val trendLines: List<String> = emptyList(),
        private val previousSet: String = "",
    )

    /** Overview state (what's-new flags, monitor offer, chart line). */
    @Serializable
    data class OverviewView(
        val runtimeLine: String = "", val runtimeNone: String = "", val chartLine: String = "",
        val installedNeeds: Boolean = false, val installedCarried: Boolean = false,
        val monitorPick: String = "", val monitorOptions: List<String> = emptyList(),
        val newUnit: Boolean = false, val newBatteries: Boolean = false,
        val positive: Boolean = false, val kinds: List<String> = emptyList(),
        val kindLost: Map<String, Int> = emptyMap(), val pdus: Int = 0,
    )
}
