package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.legacy.ChartImport
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Kinds of service visit, each with a display label and the summary text written for it. */
enum class JobType(val label: String, val summary: String) {
    PM("Preventive maintenance", "Preventative Maintenance"),
    BATTERY_REPLACEMENT("Battery replacement", "Battery Replacement"),
    REPLACE_INDIVIDUAL("Replace individual batteries", "Replace Individual Batteries"),
    STARTUP("Start-up", "Start-up"),
    EMERGENCY("Emergency service", "Emergency Service"),
    REPAIR("Equipment repair / service", "Equipment Repair");

    /** Start-up installs a new battery set, like a battery replacement. */
    val newBatteries get() = this == BATTERY_REPLACEMENT || this == STARTUP
    val newUnit get() = this == STARTUP
    /** Types that change batteries. */
    val positive get() = newBatteries || this == REPLACE_INDIVIDUAL
    /** Types whose battery notes come only from what the tech typed. */
    val typedNotesOnly get() = this == BATTERY_REPLACEMENT || this == REPLACE_INDIVIDUAL
    val repair get() = this == REPAIR

    /** The type's name on reports; replacing individual batteries is reported as a
     *  battery replacement. */
    val reportLabel get() = if (this == REPLACE_INDIVIDUAL) "Battery replacement" else label

    companion object {
        private val STARTUP_RX = Regex("""(?i)\bstart[ -]?up\b|\bcommission\w*\b""")
        /** An action word before or after a battery word, or an action followed by a
         *  quantity of batteries that is not an age. */
        private val REPLACEMENT_RX =
            Regex("""(?i)\b(rplc|replac\w*|new|swap\w*|chang\w*|chng)\b.{0,16}\b(?:batt|jars?\b|cells?\b|blocks?\b)|\b(?:batt\w*|jars?|cells?|blocks?)\b.{0,16}\b(rplc|replac\w*|swap\w*|chang\w*|chng|install\w*)|\b(?:rplc|replac\w*|swap\w*|chang\w*|chng)\s+\(?(?:\d+|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)\)?(?![\s-]*(?:years?|yrs?|months?|mos?)\b)\s+(?:(?!(?:rplc|replac\w*|swap\w*|chang\w*|chng|install\w*|and|or|with|to|in|on|at|for|from|of|per)\b)[\w-]+\s+){0,3}(?:batt|jars?\b|cells?\b|blocks?\b)""")
        private val ONE_JAR_RX = Regex("""(?i)\(?\b(1|one|2|two|3|three)\)?\s*(batt|jar)""")
        private val POSITION_RX = Regex("""(?i)\b(batt\w*|jars?)\s*(#|no\.|number|position|pos\.)\s*\d+|\bjar\s+\d+\b(?!\s*(v|ah|w|vdc)\b)""")
        private val WARRANTY_RX = Regex("""(?i)\bwarrant\w*""")
        private val WHOLE_RX = Regex("""(?i)\ball\s+(?:(?:of|the|its|these|those|\d+|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|old|existing|new|failed|failing|bad|weak|warranty|remaining|original|ups|vrla)\s+){0,3}(?:batt\w*|jars?\b|cells?\b|blocks?\b|sets?\b|strings?\b|banks?\b)\b(?!\s+(?:connections?|terminals?|cables?|straps?|posts?|lugs?|hardware|jumpers?|links?|bolts?|breakers?)\b)|\b(?:full|complete|whole|entire)\s+(?:(?:battery|batteries|new|ups)\s+)?(?:batt\w*|jars?\b|cells?\b|blocks?\b|sets?\b|strings?\b|banks?\b|replacement\b)\b(?!\s+(?:tests?|testing|checks?|inspections?|readings?)\b)""")
        /** A battery quantity that is not a voltage, capacity or age, with up to three
         *  words between it and the battery word. */
        private val COUNT_RX =
            Regex("""(?i)(?<![-/.\d])\(?\b(\d+|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)\b\)?(?!\s*(v|ah|w|vdc|kw)\b)(?![\s-]*(?:years?|yrs?|months?|mos?)\b)\s*(?:(?!(?:rplc|replac\w*|swap\w*|chang\w*|chng|install\w*|and|or|with|to|in|on|at|for|from|of|per)\b)[\w-]+\s+){0,3}(batt|jar|cell|block)""")
        private val OF_RX =
            Regex("""(?i)(?<![-/.\d])\b(\d+|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)\s+of\s+(?:the\s+)?(\d+|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)\s+(?:(?!(?:rplc|replac\w*|swap\w*|chang\w*|chng|install\w*|and|or|with|to|in|on|at|for|from|of|per)\b)[\w-]+\s+){0,2}(batt|jar|cell|block)""")
        private val AFTER_RX =
            Regex("""(?i)\b(?:batt\w*|jars?)\s*\(\s*(\d+|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)\s*\)""")
        private val COUNT_WORDS = mapOf(
            "two" to 2, "three" to 3, "four" to 4, "five" to 5, "six" to 6, "seven" to 7,
            "eight" to 8, "nine" to 9, "ten" to 10, "eleven" to 11, "twelve" to 12)
        private val EMERGENCY_RX =
            Regex("""(?i)\bemergency\b|\btrouble ?call\b|\bems\b|\bcall[ -]?outs?\b|\bservice ?calls?\b|\btroubleshoot\w*|\bre-?start\w*""")
        private val RESTART_RX = Regex("""(?i)\bre-?start(?:[ -]?up\b)?""")
        private val PM_RX = Regex("""(?i)\bpm\b|prevent\w*|maintenance""")
        private val REPAIR_RX =
            Regex("""(?i)\brepair\w*|\bdiagnos\w*|\b(?:rplc|replac\w*|swap\w*|chang\w*|chng|install\w*|new)\b.{0,24}?\b(?:contactors?|fans?|capacitors?|caps|boards?|pcbs?|displays?|screens?|lcds?|breakers?|fuses?|harness(?:es)?|controllers?|power supply|power supplies|psus?|relays?|static switch(?:es)?|scrs?|igbts?|inverters?|rectifiers?|chargers?|transformers?|thermostats?|sensors?|blowers?)\b|\b(?:contactors?|fans?|capacitors?|caps|boards?|pcbs?|displays?|screens?|lcds?|breakers?|fuses?|harness(?:es)?|controllers?|power supply|power supplies|psus?|relays?|static switch(?:es)?|scrs?|igbts?|inverters?|rectifiers?|chargers?|transformers?|thermostats?|sensors?|blowers?)\b.{0,16}?\b(?:rplc|replac\w*|swap\w*|chang\w*|install\w*|repair\w*)""")
        private val BATTERY_WORD_RX = Regex("""(?i)\bbatt\w*|\bjars?\b|\bcells?\b""")
        private val INDIVIDUAL_RX = Regex("""(?i)\bindividual(?:ly)?\b""")
        private val DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy")
        private val NAMED_RX =
            Regex("""(?i)\b(?:batt\w*|jars?)\s*(?:#|no\.|number|position|pos\.)\s*(\d+(?:\s*(?:,|&|and)\s*#?\s*\d+)*)""")
        private val JAR_NAMED_RX =
            Regex("""(?i)\bjars?\s+(\d+(?:\s*(?:,|&|and)\s*#?\s*\d+)*)\b(?!\s*(?:v|ah|w|vdc)\b)""")

        /** Whether the text names a replacement of fewer batteries than the whole set:
         *  a numbered position, an "N of M" count below the set, a quantity below the set
         *  size, or, when no quantity is given, a warranty mention. */
        fun partial(text: String, setSize: Int = 0): Boolean {
            // Text with no replacement wording is never partial, whatever count or position it
            // names.
            if (!REPLACEMENT_RX.containsMatchIn(text)) return false
            // A whole-set phrase such as "all 4 batteries" or "complete replacement" wins over any
            // count or position found below it.
            if (WHOLE_RX.containsMatchIn(text)) return false
            // A numbered position ("battery #3", "jar 5") is partial even when no set size is
            // known. Voltages like "jar 12v" are not read as positions.
            if (POSITION_RX.containsMatchIn(text)) return true
            OF_RX.find(text)?.let { m ->
                val of = countOf(m.groupValues[2])
                val whole = if (setSize > 0) setSize else of
                val n = countOf(m.groupValues[1])
                // With setSize 0 the stated total is the whole: "2 of 4 batteries" is partial (2 <
                // 4), while "4 of 4" is not. A known set size replaces the stated total, so "4 of
                // 4" on a set of 8 is partial.
                if (n != null && whole != null) return n < whole
            }
            // A count before the battery word is tried first, then a count in brackets after it,
            // as in "batteries (2)".
            val n = (COUNT_RX.find(text) ?: AFTER_RX.find(text))
                ?.let { countOf(it.groupValues[1]) }
            // A quantity decides only against a known set size: "replaced 2 batteries" is partial
            // on a set of 8 but not when setSize is 0. With no quantity at all, a warranty mention
            // alone makes it partial.
            return n?.let { setSize > 0 && it < setSize } ?: WARRANTY_RX.containsMatchIn(text)
        }

        /** Battery positions the job's notes name ("battery #3", "Battery numbers 3 & 7",
         *  "jar 5") - only on a partial job. */
        fun namedPositions(text: String): Set<Int> {
            // Called with setSize 0, so only positions, "N of M" counts, or a warranty mention
            // with no count can make the text partial here.
            if (!partial(text)) return emptySet()
            val out = sortedSetOf<Int>()
            // Both patterns may match the same number; the set drops the duplicate and keeps
            // positions in ascending order.
            listOf(NAMED_RX, JAR_NAMED_RX).forEach { rx ->
                rx.findAll(text).forEach { m ->
                    Regex("""\d+""").findAll(m.groupValues[1])
                        .mapNotNull { it.value.toIntOrNull() }
                        .filter { it in 1..999 }.forEach { out.add(it) }
                }
            }
            return out
        }

        /** Size of the unit's battery set: the stored strings x jars count when both are
         *  set, otherwise the number of real strings in the last test times the largest
         *  battery count found in any one of them. */
        fun batteryCount(unit: UpsUnit, lastTest: List<StringTest> = emptyList()): Int {
            val b = unit.battery
            val designStored = b.strings > 0 && b.jarsPerString > 0
            // A stored design of strings x jars always wins over counts taken from readings.
            if (designStored) return b.strings * b.jarsPerString
            val real = ChartImport.realStrings(lastTest)
            // No real strings in the last test and no stored design give 0, which the partial
            // checks treat as an unknown set size.
            if (real.isEmpty()) return 0
            val volts = ReadingSpans.blockVolts(b)
            val design = ReadingSpans.lithiumByRecord(b)
            // Batteries per string are its jar count times the batteries detected in each jar; the
            // largest string sets the figure. For example, 2 real strings with at most 10 jars of
            // 2 batteries each give 2 x 20 = 40.
            val observed = real.maxOf { it.jars.size * ReadingSpans.detect(it, volts, design).batteries }
            return real.size * observed
        }

        /** The job type named by free text, or null when it names none. */
        fun fromText(text: String, setSize: Int = 0): JobType? =
            fromText(text, setSize, allowRepair = true)

        private fun fromText(text: String, setSize: Int, allowRepair: Boolean): JobType? {
            val t = text.trim()
            if (t.isBlank()) return null
            // A restart is not a start-up.
            val tNoRestart = t.replace(RESTART_RX, " ")
            // Order matters: start-up wins over any battery wording, and battery wording wins over
            // repair, emergency and PM.
            return when {
                STARTUP_RX.containsMatchIn(tNoRestart) -> STARTUP
                // A partial replacement, or individual batteries replaced without the whole
                // set, is a replace-individual job unless the text also names a PM.
                partial(t, setSize) || (INDIVIDUAL_RX.containsMatchIn(t) &&
                    REPLACEMENT_RX.containsMatchIn(t) && !WHOLE_RX.containsMatchIn(t)) ->
                    if (namesPm(t)) PM else REPLACE_INDIVIDUAL
                // A replacement naming one to three batteries is not a whole-set replacement.
                REPLACEMENT_RX.containsMatchIn(t) && !ONE_JAR_RX.containsMatchIn(t) -> BATTERY_REPLACEMENT
                // The repair summary typed exactly is a repair even when repairs are otherwise not
                // allowed.
                t.equals(REPAIR.summary, ignoreCase = true) -> REPAIR
                // This check is skipped on the second read of a visit, so that read falls through
                // to emergency or PM.
                allowRepair && namesRepair(t) -> REPAIR
                EMERGENCY_RX.containsMatchIn(t) -> EMERGENCY
                PM_RX.containsMatchIn(t) -> PM
                else -> null
            }
        }

        /**
         * Text that also names batteries, a PM or an emergency is not a repair, so a fan swap
         * mentioned beside a PM stays a PM.
         */
        fun namesRepair(text: String): Boolean =
            REPAIR_RX.containsMatchIn(text) && !BATTERY_WORD_RX.containsMatchIn(text) &&
                !namesPm(text) && !EMERGENCY_RX.containsMatchIn(text)

        /** Whether the text names a preventive maintenance visit. */
        fun namesPm(text: String): Boolean = PM_NAME_RX.containsMatchIn(text) || PM_RX.containsMatchIn(text)

        /**
         * Runs the same text rules on a file or folder name, then drops battery-installing types
         * for names that mention a PM.
         */
        fun fromName(name: String, setSize: Int = 0): JobType? =
            fromName(name, setSize, allowRepair = true)

        private fun fromName(name: String, setSize: Int, allowRepair: Boolean): JobType? {
            val type = fromText(name, setSize, allowRepair) ?: return null
            // A name that mentions a PM does not name a battery replacement or start-up.
            return if (type.newBatteries && PM_NAME_RX.containsMatchIn(name)) null else type
        }

        private val PM_NAME_RX = Regex("""(?i)\bpms?\b|\bprevent\w*""")

        /** The name of the folder holding the path's last entry. */
        fun folderName(path: String): String = path.trim().trimEnd('/')
            .substringBeforeLast('/', "").substringAfterLast('/')

        /**
         * The summary is tried first, then the work order folder and file name, then the same for
         * the source path. With none of them matching the result is PM, never null.
         */
        fun of(jobSummary: String, workOrderPath: String = "", dropboxSourcePath: String = "", setSize: Int = 0): JobType =
            of(jobSummary, workOrderPath, dropboxSourcePath, setSize, allowRepair = true)

        private fun of(
            jobSummary: String,
            workOrderPath: String,
            dropboxSourcePath: String,
            setSize: Int,
            allowRepair: Boolean,
        ): JobType = fromText(jobSummary, setSize, allowRepair)
            ?: fromName(folderName(workOrderPath), setSize, allowRepair)
            ?: fromName(workOrderPath.substringAfterLast('/'), setSize, allowRepair)
            ?: fromName(folderName(dropboxSourcePath), setSize, allowRepair)
            ?: fromName(dropboxSourcePath.substringAfterLast('/'), setSize, allowRepair)
            ?: PM

        /** The visit's job type, judged against the unit's battery set size. A repair
         *  that the summary does not name outright is read again without repairs when the
         *  visit has PM notes and no repair notes. */
        fun of(visit: Visit): JobType {
            val setSize = batteryCount(visit.unit, visit.stringTests)
            val summary = of(visit.jobSummary, visit.workOrderPath, visit.dropboxSourcePath, setSize)
            // A repair that the summary names exactly is kept without a second read.
            if (summary != REPAIR || visit.jobSummary.trim().equals(REPAIR.summary, ignoreCase = true)) return summary
            // A repair inferred only from wording gives way when there are PM notes and no repair
            // notes. The second read disallows repair and so yields another type or PM.
            return if (pmNotes(visit) && !RepairNotes.any(visit))
                of(visit.jobSummary, visit.workOrderPath, visit.dropboxSourcePath, setSize, allowRepair = false)
            else summary
        }

        /** For a job that installs batteries, stamps the visit day as the battery installed
         *  date when the recorded one is missing, over a month old or in the future, and
         *  does the same for the unit's installed date on a start-up. */
        fun prepareUnit(unit: UpsUnit, job: JobType, day: LocalDate): UpsUnit {
            // Only battery replacement and start-up touch the dates; the unit comes back unchanged
            // otherwise.
            if (!job.newBatteries) return unit
            val installed = day.format(DAY)
            val battery = unit.battery.let { old ->
                val oldInstall = outdated(day, old.installedOn, 1)
                old.copy(
                    // A date code that is missing, over a year old or in the future is cleared.
                    dateCode = if (outdated(day, old.dateCode, 12)) "" else old.dateCode,
                    installedOn = if (oldInstall) installed else old.installedOn,
                )
            }
            return unit.copy(
                installedOn = if (job.newUnit && outdated(day, unit.installedOn, 1))
                    installed else unit.installedOn,
                battery = battery,
            )
        }

        /** Puts back the dates [prepareUnit] stamped when the job changes to a type that
         *  no longer installs batteries or a unit; a date other than the visit day's stamp
         *  is kept. */
        fun restoreUnit(unit: UpsUnit, before: UpsUnit, day: LocalDate, from: JobType, to: JobType): UpsUnit {
            val installed = day.format(DAY)
            var out = unit
            // A date code cleared by prepareUnit is blank, so it takes the earlier value back; a
            // code typed since then is kept.
            if (from.newBatteries && !to.newBatteries) out = out.copy(battery = out.battery.copy(
                dateCode = unit.battery.dateCode.ifBlank { before.battery.dateCode },
                installedOn = if (unit.battery.installedOn == installed) before.battery.installedOn else unit.battery.installedOn,
            ))
            if (from.newUnit && !to.newUnit && unit.installedOn == installed) out = out.copy(installedOn = before.installedOn)
            return out
        }

        /** Whether the battery installed date lies within three months either side of
         *  the visit start. */
        fun installedAtVisit(v: Visit): Boolean {
            // An unreadable visit start means the install cannot be placed at the visit, so the
            // answer is false rather than an error.
            val day = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull() ?: return false
            val installed = BatteryForecast.parseDate(v.unit.battery.installedOn) ?: return false
            return !installed.isBefore(day.minusMonths(3)) && !installed.isAfter(day.plusMonths(3))
        }

        /** Whether the visit has any inspection, measurement or checklist notes. */
        fun pmNotes(v: Visit): Boolean = with(v.serviceNotes) {
            inspection.isNotBlank() || measurements.isNotBlank() || checklist.isNotBlank()
        }

        /** Whether the record shows a set new at this visit: an installed date near the
         *  visit or a recent date code. */
        fun newSetOnRecord(v: Visit): Boolean =
            installedAtVisit(v) || dateCodeRecent(v) == true

        /** Whether the date code falls between a year before and three months after the
         *  visit. Null when either date can't be read. */
        fun dateCodeRecent(v: Visit): Boolean? {
            val day = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull() ?: return null
            val code = BatteryForecast.parseDate(v.unit.battery.dateCode) ?: return null
            return !code.isBefore(day.minusMonths(12)) && !code.isAfter(day.plusMonths(3))
        }

        /** Whether the record shows a set older than this visit: an old date code or an
         *  installed date not near the visit. */
        fun oldSetOnRecord(v: Visit): Boolean {
            // A new set on record is never also an old one.
            if (newSetOnRecord(v)) return false
            val installed = BatteryForecast.parseDate(v.unit.battery.installedOn)
            // For a start-up, only a missing installed date with an old date code shows an old set.
            if (of(v) == STARTUP) return installed == null && dateCodeRecent(v) == false
            val oldDateCode = dateCodeRecent(v) == false
            // Any readable installed date not near the visit counts as an old set, as does a date
            // code more than a year old.
            return oldDateCode || installed != null
        }

        /** The job type for a draft: a job that installs batteries over an old set on
         *  record is drafted as a PM. */
        fun forDraft(v: Visit): JobType {
            val job = of(v)
            return if (job.newBatteries && oldSetOnRecord(v)) PM else job
        }

        /** The job type for a report: a job that installs batteries is reported as a PM
         *  over an old set on record, or when the visit has PM notes, no new set is on
         *  record and it is not a start-up with an installed date. */
        fun forReport(v: Visit): JobType {
            val job = of(v)
            if (!job.newBatteries) return job
            if (oldSetOnRecord(v)) return PM
            // A start-up with any readable installed date keeps its type even when there are PM
            // notes.
            val technicianDeclared = job == STARTUP && BatteryForecast.parseDate(v.unit.battery.installedOn) != null
            return if (pmNotes(v) && !newSetOnRecord(v) && !technicianDeclared) PM else job
        }

        /** The battery note for a job that changes batteries. */
        fun positiveBatteriesNote(v: Visit, job: JobType): String = when {
            // Battery and individual replacements use only what the tech typed. A start-up with PM
            // notes gets a generated new-set sentence instead.
            job.typedNotesOnly -> typedNotes(v)
            pmNotes(v) -> Narrative.newSetSentence(v, job).trim()
            else -> v.serviceNotes.batteries
        }

        /** The battery notes as typed this visit: blank when untyped notes only repeat the
         *  written ones or sit beside PM notes. */
        fun typedNotes(v: Visit): String {
            val notes = v.serviceNotes.batteries.trim()
            // Notes marked as typed this visit are kept as they stand.
            if (notes.isBlank() || "batteries" in v.notesTyped)
                return notes
            // Untyped notes that equal the written ones, or that sit beside PM notes, give a blank
            // result.
            return if (v.notesWritten["batteries"]?.trim() == notes) "" else
                if (pmNotes(v)) "" else notes
        }

        /**
         * Digits or the words two to twelve; "one" and other words give null.
         */
        private fun countOf(s: String): Int? =
            s.toIntOrNull() ?: COUNT_WORDS[s.lowercase(Locale.ROOT)]

        /** Whether a date is missing, older than [months] before [day], or in the future. */
        private fun outdated(day: LocalDate, date: String, months: Long): Boolean {
            val parsed = BatteryForecast.parseDate(date)
            // The future check goes by the raw string, not by the parsed date.
            return parsed == null || parsed.isBefore(day.minusMonths(months)) || BatteryDates.future(date, day)
        }
    }
}
