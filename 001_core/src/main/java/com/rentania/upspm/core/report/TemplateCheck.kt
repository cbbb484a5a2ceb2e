package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit

/**
 * Проверка docx-шаблона на соответствие токенам.
 *
 * Эвристика по буквальному тексту. Проверяем три вещи:
 *  - неизвестные токены (опечатка в имени);
 *  - неиспользованные токены (допустимы, на [Result.ok] не влияют);
 *  - разрезанные токены: встречаются в очищенном от разметки тексте, но
 *    отсутствуют в OOXML буквально (например, `{{budget_u` + `sed}}` в разных runs).
 */
object TemplateCheck {

    data class Result(
        val used: Set<String>,        // буквально в XML
        val unknown: Set<String>,     // есть в XML, нет в наборе — опечатка
        val unused: Set<String>,      // в наборе, но не в текущем docx
        val split: Set<String>,       // есть в очищ. тексте, но нет в XML — разрезан runs
        val parts: List<String>,      // какие части XML просмотрены
    ) {
        /** Нет опечаток и разрезов. unused не учитывается. */
        val ok: Boolean get() = unknown.isEmpty() && split.isEmpty()
    }

    private val TOKEN = Regex("""\{\{([a-z0-9_.]+)\}\}""")

    /** Полный набор известных токенов (включая «ручные» плейсхолдеры и структурные). */
    fun knownTokens(): Set<String> {
        // The keys come from a throwaway visit, so only key names are used and the values are
        // ignored.
        val base = ReportTokens.from(
            Visit("template-check", "u", unit = UpsUnit("u")),
        ).keys
        val structural = setOf(
            "ck.left.text", "ck.left.comment", "ck.right.text", "ck.right.comment",
            "chart.begin", "chart.end", "chart.label", "chart.reference",
            "notes.outlook", "notes.events",
            // Блоки фото отчёта.
            "photo.begin", "photo.end",
        )
        val manual = ReportGenerator.MANUAL_TOKENS.map { it.removePrefix("{{").removeSuffix("}}") }
        return base + manual + structural
    }

    /** Динамические токены показаний (`p.<id>` или `p.mNNN`) — не в каталоге. */
    private fun isReading(token: String) = token.startsWith("p.") && token.length > 2

    /**
     * Показания из [used], которых не знает ни один layout. Токены вида
     * `p.mNNN` и `p.layout_title` не учитываются.
     */
    fun readingsNoLayoutKnows(used: Set<String>): Set<String> {
        // layout_title is added to the known ids by hand; ids of the form mNNN (three digits) are
        // skipped below.
        val known = ParameterLayouts.layoutKeys()
            .flatMap { ParameterLayouts.fields(it) }
            .map { it.id }.toSet() + "layout_title"
        return used
            .filter {
                isReading(it) && it.removePrefix("p.") !in known &&
                    !it.removePrefix("p.").matches(Regex("m\\d{3}"))
            }
            .toSortedSet()
    }

    fun check(docx: ByteArray): Result {
        val pkg = OpcPackage.read(docx)
        // Only the body, header, footer and footnote parts are scanned; token names are matched by
        // the lowercase pattern in TOKEN only.
        val parts = pkg.parts.keys.filter {
            it.startsWith("word/") && it.endsWith(".xml") &&
            (it == "word/document.xml" || it.contains("header") || it.contains("footer") || it.contains("footnotes"))
        }
        val inXml = HashSet<String>()
        val inText = HashSet<String>()
        for (p in parts) {
            val xml = pkg.text(p)
            TOKEN.findAll(xml).forEach { inXml += it.groupValues[1] }
            // Tags are removed before unescaping, so an escaped angle bracket in the text is not
            // mistaken for markup.
            val text = Xml.unescape(xml.replace(Regex("<[^>]+>"), ""))
            TOKEN.findAll(text).forEach { inText += it.groupValues[1] }
        }
        val known = knownTokens()
        // Reading tokens (p.*) are built at run time, so they are never reported as unknown or
        // unused.
        val unknown = inXml.filter { it !in known && !isReading(it) }.toSortedSet()
        val unused = known.filter { it !in inXml && it !in inText && !isReading(it) }.toSortedSet()
        // A token that is in the stripped text but absent from the raw XML was split across runs,
        // so it is flagged even if the name itself is known.
        val split = inText.filter { it !in inXml }.toSortedSet()
        return Result(inXml, unknown, unused, split, parts)
    }
}
