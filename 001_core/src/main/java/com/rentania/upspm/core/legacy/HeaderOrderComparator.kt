package com.rentania.upspm.core.legacy

/**
 * Orders (value, label) pairs by where the label sits in the header's label
 * row; labels not found there sort first.
 */
class HeaderOrderComparator(
    private val header: List<List<String>>,
    private val labelRow: Int,
) : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        // The two labels are compared after the same norm, so case or spacing that norm evens out
        // does not affect the order.
        val ia = header[labelRow].indexOfFirst { ReportImporter.norm(it) == ReportImporter.norm(a.second) }
        val ib = header[labelRow].indexOfFirst { ReportImporter.norm(it) == ReportImporter.norm(b.second) }
        // A label that is not found gives -1, which sorts it before every label that is found.
        return compareValues(ia, ib)
    }
}
