package com.rentania.upspm.core.report

/**
 * Text escaping for the OOXML parts: element text, attribute values, and the text of a Word
 * run, where line breaks and tabs become their own elements.
 */
object Xml {
    private val ENTITY = Regex("&(amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);")

    /** Escapes the five XML specials, so the result fits element text and attribute values. */
    fun escape(s: String): String {
        if (s.none { it == '&' || it == '<' || it == '>' || it == '"' || it == '\'' }) return s
        val out = StringBuilder(s.length + 16)
        for (c in s) when (c) {
            '&' -> out.append("&amp;")
            '<' -> out.append("&lt;")
            '>' -> out.append("&gt;")
            '"' -> out.append("&quot;")
            '\'' -> out.append("&apos;")
            else -> out.append(c)
        }
        return out.toString()
    }

    /** Reverses [escape], and resolves numeric character references too. */
    fun unescape(s: String): String {
        if ('&' !in s) return s
        return ENTITY.replace(s) { m ->
            when (val e = m.groupValues[1]) {
                "amp" -> "&"
                "lt" -> "<"
                "gt" -> ">"
                "quot" -> "\""
                "apos" -> "'"
                else -> {
                    val code = if (e[1] == 'x' || e[1] == 'X') e.substring(2).toIntOrNull(16)
                        else e.substring(1).toIntOrNull()
                    // A reference outside the code-point range is kept as written.
                    if (code == null || code !in 0..0x10FFFF) m.value
                    else String(Character.toChars(code))
                }
            }
        }
    }

    /**
     * Text for the inside of a `<w:t xml:space="preserve">` run: escaped, with each line break
     * closing the text and adding a `<w:br/>`, and each tab a `<w:tab/>`.
     */
    fun wordText(s: String): String {
        val esc = escape(s.replace("\r\n", "\n").replace('\r', '\n'))
        if ('\n' !in esc && '\t' !in esc) return esc
        return esc
            .replace("\n", "</w:t><w:br/><w:t xml:space=\"preserve\">")
            .replace("\t", "</w:t><w:tab/><w:t xml:space=\"preserve\">")
    }
}
