package com.rentania.upspm.core.ibex

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Parser for the IBEX tester's tab-separated text export.
 *
 * Layout, after the title line:
 * ```
 *  Time   <yyyy/MM/dd HH:mm:ss>
 *  NAME   <name> * 10 banks
 *  DATE   <date> * 10 banks
 *  PLACE  <place>* 10 banks
 *  MAKER  <maker>* 10 banks
 *  MODEL  <model>* 10 banks
 *  CAPA   <capa> * 10 banks
 *  MEMO   <memo> * 10 banks               -> 3 columns per bank
 *  Cell   Impedance  Voltage  Temp  ×10
 *  Cell 1 3.619      14.677   -----  ...
 *  ...
 * ```
 */
object IbexExport {

    class FormatException(message: String) : IllegalArgumentException(message)

    private val timeFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")

    private const val BANK_COUNT = 10
    private const val EMPTY = "-----"

    /** Parses [text] into a [IbexDataset]. */
    fun parse(text: String): IbexDataset {
        val lines = text.split("\r\n", "\n")

        // The title may be on any line, not only the first.
        if (lines.none { "IBEX Impedance Data" in it }) {
            throw FormatException("Not an IBEX Impedance Data export")
        }

        var exportedAt: LocalDateTime? = null
        val meta = HashMap<String, List<String>>()  // label -> values, three columns per bank
        val cells = ArrayList<List<String>>()       // each row split into columns

        for (line in lines) {
            val cols = line.split('\t')
            val key = cols[0].trim()

            when {
                "Time " in line && exportedAt == null -> {
                    Regex("""Time (\d{4}/\d{2}/\d{2} \d{2}:\d{2}:\d{2})""")
                        .find(line)?.let { exportedAt = LocalDateTime.parse(it.groupValues[1], timeFormat) }
                }
                key in META_KEYS -> {
                    // A repeated label replaces its earlier row. Index 0 of the stored list is the
                    // first bank's first column.
                    meta[key] = cols.drop(1)
                }
                key.startsWith("Cell ") -> cells += cols
            }
        }

        if (cells.isEmpty()) throw FormatException("No Cell rows found")

        val banks = (0 until BANK_COUNT).map { bi ->
            val readings = cells.mapNotNull { cols ->
                val number = cols[0].trim().removePrefix("Cell ").trim().toIntOrNull()
                    ?: return@mapNotNull null
                // Bank bi has its impedance, voltage and temperature in columns 1 + 3*bi through 3
                // + 3*bi; for bank 2 these are columns 7, 8 and 9. Missing columns read as the
                // empty marker.
                val imp = cols.getOrNull(1 + bi * 3)?.trim() ?: EMPTY
                val volt = cols.getOrNull(2 + bi * 3)?.trim() ?: EMPTY
                val temp = cols.getOrNull(3 + bi * 3)?.trim() ?: EMPTY

                if (imp == EMPTY || imp.isEmpty()) return@mapNotNull null

                JarReading(
                    index = number,
                    impedanceMilliOhm = imp.toDouble(),
                    voltage = volt.toDoubleOrNull() ?: 0.0,
                    temperatureRaw = if (temp == EMPTY || temp.isEmpty()) IbexDump.TEMP_NONE else null,
                )
            }

            Bank(
                number = bi + 1,
                name = metaField(meta, bi, "NAME"),
                date = metaField(meta, bi, "DATE"),
                place = metaField(meta, bi, "PLACE"),
                maker = metaField(meta, bi, "MAKER"),
                model = metaField(meta, bi, "MODEL"),
                capacity = metaField(meta, bi, "CAPA"),
                memo = metaField(meta, bi, "MEMO"),
                alarm = null,
                testedAt = null,
                readings = readings,
            )
        }

        return IbexDataset(exportedAt = exportedAt, alarms = emptyList(), banks = banks)
    }

    /** Reads one field of a txt-format meta row at a given bank position. */
    private fun metaField(meta: HashMap<String, List<String>>, bi: Int, name: String): String =
        meta[name]?.getOrNull(bi * 3)?.trim().orEmpty()

    /** Labels that carry per-bank value columns rather than being `Cell N` jar rows. */
    private val META_KEYS = setOf("NAME", "DATE", "PLACE", "MAKER", "MODEL", "CAPA", "MEMO")
}
