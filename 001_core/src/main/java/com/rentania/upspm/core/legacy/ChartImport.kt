package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest

/**
 * Helpers for imported charts: deriving a battery quantity from label text, grouping jar rows
 * under their strings, and recognising + stripping a template "sample".
 */
object ChartImport {

    data class Row(val label: String, val impedance: Double, val voltage: Double, val reference: Double)

    private val product = Regex("""(\d+)\s*\(?\s*(?:x|×|\*)\s*(\d+)\s*\)?""", RegexOption.IGNORE_CASE)
    private val stringsOf = Regex("""(\d+)\s*strings?\s*(?:of|x|@)\s*(\d+)""", RegexOption.IGNORE_CASE)

    private val number = Regex("""\d+""")
    private val sum = Regex("""\d+(?:\s*\+\s*\d+)+""")
    private val stringsEach = Regex("""(\d+)\s*strings?\W+(\d+)\s*(?:jars?|batt\w*)?\s*each""", RegexOption.IGNORE_CASE)
    // Leading "(N) M": N = string count, M = jars per string.
    private val stringsLead = Regex("""^\s*\(\s*([1-9])\s*\)\s*(\d+)""")
    // Electrical units and bank spares that are removed before looking for the battery size.
    private val unitNumber = Regex("""\d+(?:\.\d+)?\s*(?:v|vdc|vac|ah|w|kw|kva)\b""", RegexOption.IGNORE_CASE)
    private val spares = Regex("""(?:[+,&]|\bplus\b|\band\b)?\s*\(?\s*\d+\s*spares?\b\)?""", RegexOption.IGNORE_CASE)

    /**
     * Infer the tested battery quantity from a label/title: the largest value between 1 and 100000
     * among its plain numbers, sums ("a + b") and products ("60x2", "2 strings of 30",
     * "2 strings, 40 jars each", "(2) 40"), after unit values and spares are dropped. 0 if none.
     */
    fun quantity(text: String): Int {
        /**
         * Spares and unit values are removed first so "48V" or "2 spares" never become candidates;
         * text that is empty after trimming yields 0.
         */
        val t = text
            .replace(spares, " ")
            .replace(unitNumber, " ")
            .trim()
            .ifEmpty { return 0 }
        val candidates = buildList {
            number.findAll(t).forEach { r -> r.value.toLongOrNull()?.let { add(it) } }
            sum.findAll(t).forEach { m ->
                add(number.findAll(m.value).sumOf { it.value.toLong() })
            }
            (product.findAll(t) + stringsOf.findAll(t) + stringsEach.findAll(t) + stringsLead.findAll(t)).forEach { m ->
                val a = m.groupValues[1].toLongOrNull()
                val b = m.groupValues[2].toLongOrNull()
                // Example: "60x2" adds 120 next to the plain numbers 60 and 2, and the largest in
                // range wins.
                if (a != null && b != null) add(a * b)
            }
        }
        /**
         * Candidates are Long so large digit runs or products are dropped by this range rather
         * than overflowing Int.
         */
        return candidates.filter { it in 1..100_000 }.maxOrNull()?.toInt() ?: 0
    }

    /** Rebuild strings from stored jar rows (labels encode the string + jar number). */
    fun strings(rows: List<Row>, label: String): List<StringTest> {
        data class Parsed(val nums: List<Int>, val row: Row)
        data class Jar(val n: Int, val prefix: Int?, val ranged: Boolean, val row: Row)

        val parsed = rows.mapNotNull { r ->
            val nums = number.findAll(r.label).mapNotNull { it.value.toIntOrNull() }.toList()
            /**
             * Rows whose label has no digits are skipped entirely, so they never become jars.
             */
            if (nums.isEmpty()) null else Parsed(nums, r)
        }
        if (parsed.isEmpty()) return emptyList()

        // Rows with two or more numbers are read as string prefix + jar number only when at least
        // half the rows have them and their leading numbers repeat; otherwise the first number is
        // the jar and a pair is treated as a jar range.
        val multi = parsed.filter { it.nums.size >= 2 }
        // Example: labels "1-1","1-2","2-1","2-2" give four multi rows with two distinct leading
        // numbers, 2*2 <= 4, so they are read as prefixed.
        val prefixed = multi.size >= 2 && multi.size * 2 >= parsed.size &&
            multi.map { it.nums.first() }.distinct().size * 2 <= multi.size

        val jars = parsed.map { p ->
            if (prefixed && p.nums.size >= 2) Jar(p.nums.last(), p.nums.first(), false, p.row)
            else {
                val m = range.find(p.row.label.trim())
                val a = m?.groupValues?.get(1)?.toIntOrNull()
                val b = m?.groupValues?.get(2)?.toIntOrNull()
                // A range such as "3-4" needs its second number larger; "4-3" is treated as a
                // plain jar 4.
                Jar(p.nums.first(), null, a != null && b != null && b > a, p.row)
            }
        }
        // A new string starts when the prefix changes or the jar number does not increase.
        val runs = buildList<MutableList<Jar>> {
            for (j in jars) {
                val cur = lastOrNull()
                // A prefix change only splits a run when both rows carry a prefix; a jar number
                // equal to or below the previous one always starts a new string, so duplicates
                // split too.
                val restart = cur == null || (prefixed && j.prefix != null && cur.last().prefix != null && j.prefix != cur.last().prefix) || j.n <= cur.last().n
                if (restart) add(mutableListOf(j)) else cur!!.add(j)
            }
        }
        return runs.mapIndexed { i, run ->
            // Renumber 1..n only when a label in the run is a range; otherwise keep the printed number.
            val sequential = run.any { it.ranged }
            // Example: "1-2","3-4","5-6" in one run become jars 1, 2, 3.
            val out = run.mapIndexed { k, p ->
                JarResult(if (sequential) k + 1 else p.n, p.row.impedance, p.row.voltage)
            }
            // Falls back to the first positive reference anywhere in the rows, then 0.0 when none
            // is positive.
            val reference = (run.firstOrNull { it.row.reference > 0 } ?: jars.firstOrNull { it.row.reference > 0 })?.row?.reference ?: 0.0
            // Only the first string receives the given label; the rest stay blank for later
            // naming.
            StringTest(if (i == 0) label else "", 0, referenceImpedanceMilliOhm = reference, jars = out)
        }
    }

    private val range = Regex("""^\D*(\d+)\s*(?:-|–|to|&|/)\s*(\d+)""")

    // The template sample printout: 40 jars at 13.53 V with the impedances below.
    val TEMPLATE_SAMPLE = listOf(
        2.71, 2.53, 2.44, 2.71, 2.61, 2.46, 2.52, 2.61, 2.45, 2.46,
        2.52, 2.56, 2.62, 2.62, 2.62, 2.43, 2.63, 2.63, 2.60, 2.60,
        2.67, 2.71, 2.65, 2.55, 2.63, 2.63, 2.40, 2.54, 2.52, 2.42,
        2.73, 2.63, 2.43, 2.53, 2.61, 2.55, 2.51, 2.61, 2.55, 2.55,
    )
    private const val SAMPLE_VOLTS = 13.53
    // Shortest run of consecutive matching jars treated as the template sample.
    private const val MIN_SAMPLE_RUN = 3
    // Minimum number of rows matching the sample at their own position.
    private const val MIN_SAMPLE_ROWS = 8

    /**
     * Returns false for k outside the sample, so negative or too large offsets never match.
     */
    private fun sampleRowsAt(j: List<JarResult>, i: Int, k: Int): Boolean =
        k in TEMPLATE_SAMPLE.indices &&
            kotlin.math.abs(j[i].voltage - SAMPLE_VOLTS) < 0.0005 &&
            kotlin.math.abs(j[i].impedanceMilliOhm - TEMPLATE_SAMPLE[k]) < 0.0005

    /** Indices of jars matching the template sample: runs of consecutive matches at any offset,
     *  plus rows matching the sample at their own index when there are enough of them.
     *  Empty when none found. */
    fun sampleRows(t: StringTest): Set<Int> {
        val j = t.jars
        val out = HashSet<Int>()
        // Offsets span the full sample length both ways, so a sample shifted by missing or extra
        // rows can still be found.
        for (offset in -TEMPLATE_SAMPLE.size..TEMPLATE_SAMPLE.size) {
            var run = ArrayList<Int>()
            // Runs one past the end so a run that reaches the last jar is still flushed into the
            // result.
            for (i in 0..j.size) {
                if (i < j.size && sampleRowsAt(j, i, i + offset)) run.add(i) else {
                    if (run.size >= MIN_SAMPLE_RUN) out.addAll(run)
                    run = ArrayList()
                }
            }
        }

        // Rows matching the sample at their own index, with a looser tolerance.
        j.indices
            .filter { it < TEMPLATE_SAMPLE.size &&
                kotlin.math.abs(j[it].impedanceMilliOhm - TEMPLATE_SAMPLE[it]) < 0.005 &&
                kotlin.math.abs(j[it].voltage - SAMPLE_VOLTS) < 0.005
            }
            .takeIf { it.size >= MIN_SAMPLE_ROWS }
            ?.let(out::addAll)
        return out
    }

    fun isTemplateSample(t: StringTest): Boolean {
        // At least 20 leading jars following the sample impedances mark the whole string as sample.
        val n = minOf(t.jars.size, TEMPLATE_SAMPLE.size)
        // This check ignores voltage, unlike the run and own-index checks in sampleRows.
        if (n >= 20 && (0 until n).all { kotlin.math.abs(t.jars[it].impedanceMilliOhm - TEMPLATE_SAMPLE[it]) < 0.005 }) return true
        return t.jars.isNotEmpty() && sampleRows(t).size == t.jars.size
    }

    /** Copy with template-sample jars removed. Untouched if nothing matched. */
    fun withoutSample(t: StringTest): StringTest {
        // A whole-sample string is emptied here, so realStrings then drops it.
        if (isTemplateSample(t)) return t.copy(jars = emptyList())
        val rows = sampleRows(t)
        if (rows.isEmpty()) return t
        return t.copy(jars = t.jars.filterIndexed { i, _ -> i !in rows })
    }

    fun realStrings(strings: List<StringTest>): List<StringTest> =
        strings.map(::withoutSample).filter { it.jars.isNotEmpty() }

    /**
     * Blank or repeated labels are cleared, then given the first unused letter A to Z, or "S" plus
     * the count of labels used so far once letters run out.
     */
    fun uniqueLabels(strings: List<StringTest>): List<StringTest> {
        val used = HashSet<String>()
        return strings
            .map { if (it.label.isNotBlank() && used.add(it.label)) it else it.copy(label = "") }
            .map { s ->
                if (s.label.isBlank()) s.copy(label = generateSequence('A') { it + 1 }.take(26).map(Char::toString).firstOrNull { used.add(it) } ?: "S${used.size + 1}".also(used::add))
                else s
            }
    }
}
