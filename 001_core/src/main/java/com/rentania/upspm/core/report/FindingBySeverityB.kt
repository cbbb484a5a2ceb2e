/*
 * Ranks findings with the lowest severity ordinal first; findings sharing a severity compare as
 * equal.
 */
package com.rentania.upspm.core.report

class FindingBySeverityB : Comparator<ReportCheck.Finding> {
        override fun compare(a: ReportCheck.Finding, b: ReportCheck.Finding) =
            compareValues(a.severity.ordinal, b.severity.ordinal)
    }
