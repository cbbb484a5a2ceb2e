package com.rentania.upspm.core.report

import kotlin.text.Regex
import kotlin.text.RegexOption

object ReportSetup {

    class Office(
        val header: String,
        val labels: Set<String>,
        val rows: Int,
        val styles: String,
        val scope: List<String>,
        /** True when the Service Checklist comes before the first readings table. */
        val checklistFirst: Boolean?,
        /** Header values per field key. */
        val values: Map<String, List<String>>,
        /** The Service Checklist table. */
        val checklist: String? = null,
    ) {
        companion object {
            fun read(docx: ByteArray): Office? {
                val pkg = OpcPackage.read(docx)
                // Returns null rather than failing when the package has no main document part.
                if (!pkg.has("word/document.xml")) return null
                val doc = pkg.text("word/document.xml")

                val tables = topTables(doc)
                if (tables.isEmpty()) return null
                // The header table opens with a "customer" cell and carries at
                // least six known labels.
                val top = doc.substring(tables[0].first, tables[0].last + 1)
                val head = cellTexts(top).map { norm(it) }
                // Both checks run on normalized cell texts; a document that fails either is not
                // treated as this office's report.
                if (head.firstOrNull() != "customer" || head.count { it in KNOWN } < 6) return null
                val header = movable(top) ?: return null
                val tableTexts = tables.map { doc.substring(it.first, it.last + 1) }
                val scopeTable = tableTexts.indexOfFirst { textOf(it).contains("Scope of Work", true) }
                val scope = if (scopeTable < 0) emptyList() else scopeLines(tableTexts[scopeTable])
                val checklist = tableTexts.indexOfFirst { textOf(it).contains("Service Checklist", true) }
                // Readings tables start after the scope table, or after index 0 when there is
                // none; the header table (0) and the checklist are skipped.
                val firstReadings = (scopeTable.coerceAtLeast(0) + 1 until tableTexts.size)
                    .firstOrNull { it != checklist && it != 0 }
                // Null when either table is absent; otherwise true if the checklist table's index
                // comes before the first readings table.
                val checklistFirst = if (checklist >= 0 && firstReadings != null) checklist < firstReadings else null
                val styles = if (pkg.has("word/styles.xml")) pkg.text("word/styles.xml") else ""

                return Office(
                    header, head.filter { it.isNotBlank() }.toSet(), rowCount(header),
                    styles, scope, checklistFirst, headerValues(header),
                    tableTexts.getOrNull(checklist)?.takeIf { checklist > 0 }?.let(::movable),
                )
            }

            /**
             * The scope-of-work lines, from the first non-blank cell that follows
             * the "Scope of Work" header cell: one line per paragraph, with its
             * whitespace collapsed to single spaces, blank lines dropped.
             */
            private fun scopeLines(table: String): List<String> {
                val cells = Regex("<w:tc>.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
                    .findAll(table).map { it.value }.toList()
                val header = cells.indexOfFirst { textOf(it).trim().equals("Scope of Work", true) }
                if (header < 0) return emptyList()
                // Cells after the header are scanned for the first one holding a non-blank
                // paragraph, skipping empty spacer cells.
                val cell = cells.drop(header + 1)
                    .firstOrNull { paragraphs(it).any { p -> textOf(p).isNotBlank() } } ?: return emptyList()
                // For example, a paragraph reading "  Replace   battery " becomes "Replace
                // battery".
                return paragraphs(cell).map { textOf(it).replace(Regex("\\s+"), " ").trim() }
                    .filter { it.isNotBlank() }
            }
        }
    }
}
