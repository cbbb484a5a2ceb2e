/*
 * Declares kotlinx-serializable data classes that nest into one view: OutlookView carries flags,
 * text fields and lists of OutlookSpark, OutlookNotice and OutlookChart.
 */
package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

object WebEdit {

    @Serializable data class OutlookSpark(val label: String, val points: List<String>)
    @Serializable data class OutlookNotice(val title: String, val text: String)
    /**
     * The svg markup is held as a plain String.
     */
    @Serializable data class OutlookChart(val label: String, val named: Boolean, val svg: String, val caption: String)
    /**
     * No property has a default, so decoding fails unless every key is present.
     */
    @Serializable data class OutlookView(
        val on: Boolean,
        val lithium: Boolean,
        val basis: List<String>,
        val status: String,
        val notice: String,
        val headline: String,
        val deficit: String,
        val being: String,
        val action: String,
        val sparks: List<OutlookSpark>,
        val records: List<String>,
        val replaceNow: List<OutlookNotice>,
        val monitor: List<OutlookNotice>,
        val charts: List<OutlookChart>,
        val chartNote: String,
        val incumbent: String,
    )

}
