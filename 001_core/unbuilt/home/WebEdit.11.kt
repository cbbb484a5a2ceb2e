/*
 * Defines a kotlinx-serializable battery health and outlook section whose defaults give an empty
 * instance turned off, toned GREEN, with "None" for the warning and replace texts and empty lists
 * elsewhere.
 */
package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

/**
 * WebEdit has no state or methods, so code outside it names the section as WebEdit.OutlookView.
 */
class WebEdit {

    /** Battery health and outlook section. */
    @Serializable
    data class OutlookView(
        val on: Boolean = false,
        val lithium: Boolean = false,
        val replaceNow: List<OutlookNotice> = emptyList(),
        val value: String = "", val basis: String = "", val tone: String = "GREEN",
        val none: String = "",
        val warning: String = "None", val warningSub: String = "",
        val replace: String = "None", val replaceSub: String = "",
        val overWarning: String = "", val overReplace: String = "",
        val charts: List<OutlookChart> = emptyList(),
        val sparks: List<OutlookSpark> = emptyList(),
        // The plain outlook body.
        val text: String = "",
        val trendLines: List<String> = emptyList(),
        // Last-known previous battery set.
        val previousSet: String = "",
    )

}
