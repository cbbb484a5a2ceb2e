package com.rentania.upspm.core.visit

import com.rentania.upspm.core.report.ParameterLayouts
import java.math.BigDecimal

/**
 * Maps a visit's parameter readings to known quantities and sides, and builds
 * the measured narrative from them.
 *
 * A reading is placed by the layout's ID. Where the device's printed label or
 * unit disagrees with what the ID implies, the reading is left out rather than
 * guessed.
 */
object NarrativeReadings {

  /** What a reading IS — one quantity, whatever device printed it. */
  enum class Q { VLL, VLN, V, AMPS, HZ, KW, KW_TOTAL, W, KVA, VA, LOAD, PF, DC_BUS, RIPPLE, RUNTIME, CHARGER }

  /** Which side of the unit a reading belongs to. */
  enum class Side { INPUT, BYPASS, OUTPUT, BATTERY }

  /** One reading from today: its normalized number, parsed value and the trimmed raw text. */
  data class Reading(val id: String, val side: Side, val q: Q, val num: String, val value: Double, val raw: String)

  /** The generated status placed into Section 3's split narrative columns. */
  data class Measured(
    /** Sentences that name a finding: a phase-to-phase voltage far from the
     *  nameplate, and the load. */
    val sentences: List<String>,
    /** Plain measured facts and nameplate context for the right-hand column. */
    val facts: List<String>,
    /** At least one reading other than a charger status was taken today. */
    val anyToday: Boolean,
    /** A phase-to-phase voltage sits far from the nameplate. */
    val offNameplate: Boolean = false,
    /** The sides with at least one reading today, runtime and charger status aside. */
    val sides: List<String> = emptyList(),
    /** A load percentage was read this visit. */
    val loadRead: Boolean = false,
  )

  fun today(visit: Visit, previous: Visit?, carriedFrom: Visit? = null): List<Reading> {
    val parsed = visit.parameters.mapNotNull { (id, raw) ->
      if (!fresh(visit, previous, id, carriedFrom)) return@mapNotNull null
      val (side, q) = kind(visit.unit.parameterLayout, id) ?: return@mapNotNull null
      // The device's printed text must not name a different quantity than the ID does.
      val printedAs = visit.parameterLabels[id].orEmpty()
      // The label is checked before the value is parsed, so a value printed beside a mismatched
      // label is never adopted. A blank label never disagrees.
      if (labelDisagrees(q, printedAs)) return@mapNotNull null
      val text = raw.trim()
      if (q == Q.CHARGER) {
        // a status word ("Charging") — keep it only when it is genuinely a word,
        // not a number wearing a word's label
        val word = text.takeIf { it.isNotBlank() && it.any(Char::isLetter) && it.none(Char::isDigit) && it.length <= 30 }
          ?: return@mapNotNull null
        // Charger status carries no number. num is empty and value is 0.0, so it never feeds a sum
        // or a threshold.
        return@mapNotNull Reading(id, side, q, "", 0.0, word)
      }
      // a value that cannot be read must not be adopted merely because its ID is known
      val found = figure.matchEntire(text) ?: return@mapNotNull null
      // An empty unit is accepted for every quantity except runtime, which must name minutes. A
      // charger reading never passes here.
      if (!unitFits(q, found.groupValues[2])) return@mapNotNull null
      val number = found.groupValues[1].toDoubleOrNull() ?: return@mapNotNull null
      Reading(id, side, q, plainNum(found.groupValues[1]), number, text)
    }
    // layout field order, then id
    val layout = ParameterLayouts.fields(visit.unit.parameterLayout).withIndex().associate { it.value.id to it.index }
    /**
     * Ids unknown to the layout sort after all known fields, then by id, so the order is stable.
     */
    val ordered = parsed.sortedWith(compareBy({ layout[it.id] ?: Int.MAX_VALUE }, { it.id }))
    // A plain voltage is dropped when the same side also has a phase-to-phase or
    // phase-to-neutral voltage.
    val polyphase = ordered.filterNot { r ->
      r.q == Q.V && r.side != Side.BATTERY && ordered.any { it.side == r.side && (it.q == Q.VLL || it.q == Q.VLN) }
    }
    // If per-phase currents were read, the single output current is dropped.
    val oneCurrent = polyphase.filterNot { it.id == "output_amps" && polyphase.any { r -> r.id.startsWith("current_") } }
    // A kW (or kVA) figure cannot exceed the unit's rating. A unitless reading
    // past the rating but plausible in kilowatts is taken to be in watts, but only
    // while a rating exists to judge it by. A reading that cannot be brought within
    // the rating drops every reading of its side and quantity with it.
    return powerInRating(visit.unit, oneCurrent)
  }

  /** The captured figure with leading zeros stripped, keeping one before a point. */
  internal fun plainNum(raw: String): String {
    val negative = raw.startsWith("-")
    // Zeros are stripped but one is kept before a point and for an all-zero figure. For example
    // "007.5" becomes "7.5", "-.5" becomes "-0.5", and "000" becomes "0".
    val unsigned = raw.removePrefix("-").trimStart('0').let { if (it.isEmpty() || it.startsWith(".")) "0$it" else it }
    return (if (negative) "-" else "") + unsigned
  }

  private fun powerInRating(unit: UpsUnit, readings: List<Reading>): List<Reading> =
    readings.map { r ->
      if (r.q !in setOf(Q.KW, Q.KW_TOTAL, Q.KVA)) return@map r
      // kVA is held to the kVA rating; kW to the kW rating, else the kVA rating
      val rating = (if (r.q == Q.KVA) unit.kva else unit.kw ?: unit.kva)?.takeIf { it > 0 }
        ?: return@map r
      // Each reading of the same side and quantity is taken as one phase's share of the rating,
      // capped at three phases. Three output kW readings against a 30 kW rating allow 10 kW each;
      // a total figure is held to the whole rating.
      val phases = if (r.q == Q.KW_TOTAL) 1 else readings.count { it.side == r.side && it.q == r.q }.coerceIn(1, 3)
      val perPhaseLimit = rating / phases
      // a figure printed without any unit may be in watts
      val scaled = if (r.raw.none(Char::isLetter)) r.value / 1000 else null
      // A reading past the limit is kept rescaled only if it lands between 1% and 100% of the
      // per-phase limit. Otherwise its num is blanked so the step below can find it.
      if (r.value <= perPhaseLimit) r
      else scaled?.takeIf { it <= perPhaseLimit && it >= perPhaseLimit * 0.01 }
        ?.let { r.copy(value = it, num = fmtPlain(it)) }
        ?: r.copy(num = "")
    }.let { out ->
      // a reading without a credible scale takes its whole side and quantity with it
      val bad = out.filter { it.num.isEmpty() && it.q in setOf(Q.KW, Q.KW_TOTAL, Q.KVA) }.map { it.side to it.q }.toSet()
      // When one phase's power figure cannot be trusted, every figure of that side and quantity
      // goes with it. Otherwise a sum of the remaining phases would understate the load.
      out.filter { (it.side to it.q) !in bad }
    }

  fun carriedCount(visit: Visit, previous: Visit?, carriedFrom: Visit? = null): Int =
    visit.parameters.count { (id, v) -> v.isNotBlank() && !fresh(visit, previous, id, carriedFrom) && kind(visit.unit.parameterLayout, id) != null }

  // ── The map: canonical id → meaning. Anything not named here stays meter
  //    text only. ───────────────────────────────────────────────────────────────

  /** A number with an optional unit and trailing period: "241.0 V", "60.1 Hz", "0". */
  private val figure = Regex("""^\s*(-?\d+(?:\.\d+)?)\s*([A-Za-z%]*)\s*\.?\s*$""")

  /**
   * The Liebert STS layout maps only load percentages and output kW. Every other id there stays
   * unmapped, even one GENERIC would know.
   */
  fun kind(layout: String, id: String): Pair<Side, Q>? = when (layout) {
    "liebert-sts" -> when {
      // only load percentages and output kW, with the phase suffix removed
      id.startsWith("load_pct") || id.startsWith("out_kw") ->
        GENERIC[id.replace(phase, "")]
      else -> null
    }
    "toshiba-4400" -> T4400[id]
    "toshiba-g9000" -> G9000[id]
    "toshiba-1600" -> T1600[id]
    else -> GENERIC[id.replace(phase, "").replace(module, "")]
  }

  /** A figure's unit must be one we know for the quantity it is taken to be:
   *  "240 kW" under an apparent-power label is not a reading we can fabricate. */
  private fun unitFits(q: Q, unit: String): Boolean {
    val u = unit.lowercase()
    val set = when (q) {
      Q.VLL, Q.VLN, Q.V, Q.DC_BUS -> setOf("", "v", "vac", "vdc", "volts", "volt")
      Q.AMPS, Q.RIPPLE -> setOf("", "a", "amps", "amp", "adc", "aac")
      Q.HZ -> setOf("", "hz")
      Q.KW, Q.KW_TOTAL -> setOf("", "kw")
      Q.W -> setOf("", "w")
      Q.KVA -> setOf("", "kva")
      Q.VA -> setOf("", "va")
      Q.LOAD -> setOf("", "%")
      Q.PF -> setOf("", "pf")
      Q.RUNTIME -> setOf("min", "mins", "minutes")
      Q.CHARGER -> return false
    }
    return u in set
  }

  /** The printed text beside an address disagrees with what the address implies. */
  private fun labelDisagrees(q: Q, label: String): Boolean {
    val l = label.lowercase()
    if (l.isBlank()) return false
    // Words for rated, limit, configured or peak values mark a setting rather than a live reading,
    // so these labels are rejected for every quantity.
    if (Regex("peak|crest|rated|config|level|limit|setting").containsMatchIn(l)) return true
    return when (q) {
      Q.VLL, Q.VLN, Q.V -> l.contains("current") || l.contains("amp") || l.contains("%") || l.contains("power")
      Q.AMPS -> l.contains("%") || l.contains("volt")
      Q.KW, Q.KW_TOTAL, Q.KVA -> l.contains("volt") || l.contains("current") || l.contains("%")
      // A load reading must have a label that mentions load, percent or power. Every other
      // quantity is only rejected for naming a conflicting one.
      Q.LOAD -> !l.contains("load") && !l.contains("%") && !l.contains("power")
      else -> false
    }
  }

  private val phase = Regex("""_[abc]$""")
  private val module = Regex("""_m\d$""")

  private val GENERIC = mapOf(
    "in_vll" to (Side.INPUT to Q.VLL), "in_vln" to (Side.INPUT to Q.VLN), "in_v" to (Side.INPUT to Q.V),
    "in_amps" to (Side.INPUT to Q.AMPS), "in_kw" to (Side.INPUT to Q.KW), "in_kva" to (Side.INPUT to Q.KVA),
    "in_hz" to (Side.INPUT to Q.HZ), "in_pf" to (Side.INPUT to Q.PF),
    "byp_vll" to (Side.BYPASS to Q.VLL), "byp_vln" to (Side.BYPASS to Q.VLN), "byp_in_v" to (Side.BYPASS to Q.V),
    "byp_hz" to (Side.BYPASS to Q.HZ), "in_byp_hz" to (Side.BYPASS to Q.HZ),
    "out_vll" to (Side.OUTPUT to Q.VLL), "out_vln" to (Side.OUTPUT to Q.VLN), "out_v" to (Side.OUTPUT to Q.V),
    "out_amps" to (Side.OUTPUT to Q.AMPS), "out_kw" to (Side.OUTPUT to Q.KW), "out_kva" to (Side.OUTPUT to Q.KVA),
    "out_hz" to (Side.OUTPUT to Q.HZ), "out_pf" to (Side.OUTPUT to Q.PF),
    "out_load_percent" to (Side.OUTPUT to Q.LOAD), "load_pct" to (Side.OUTPUT to Q.LOAD), "load_p_pct" to (Side.OUTPUT to Q.LOAD),
    "load_kva_pct" to (Side.OUTPUT to Q.LOAD),
    "load_vll" to (Side.OUTPUT to Q.VLL), "p_total_kw" to (Side.OUTPUT to Q.KW_TOTAL), "load_vln" to (Side.OUTPUT to Q.VLN),
    "load_amps" to (Side.OUTPUT to Q.AMPS), "load_kw" to (Side.OUTPUT to Q.KW), "load_kva" to (Side.OUTPUT to Q.KVA),
    "batt_volts" to (Side.BATTERY to Q.V), "batt_v" to (Side.BATTERY to Q.V),
    "batt_v_chg" to (Side.BATTERY to Q.V), "batt_amps" to (Side.BATTERY to Q.AMPS),
    "batt_idc" to (Side.BATTERY to Q.AMPS), "dc_bus" to (Side.BATTERY to Q.DC_BUS),
    "ripple" to (Side.BATTERY to Q.RIPPLE), "batt_min" to (Side.BATTERY to Q.RUNTIME),
    "batt_runtime" to (Side.BATTERY to Q.RUNTIME),
  )

  private val G9000 = mapOf(
    "input_ab" to (Side.INPUT to Q.VLL), "input_bc" to (Side.INPUT to Q.VLL), "input_ca" to (Side.INPUT to Q.VLL),
    "input_volts" to (Side.INPUT to Q.V), "input_hz" to (Side.INPUT to Q.HZ),
    "bypass_ab" to (Side.BYPASS to Q.VLL), "bypass_bc" to (Side.BYPASS to Q.VLL), "bypass_ca" to (Side.BYPASS to Q.VLL),
    "bypass_volts" to (Side.BYPASS to Q.V), "bypass_hz" to (Side.BYPASS to Q.HZ),
    "output_ab" to (Side.OUTPUT to Q.VLL), "output_bc" to (Side.OUTPUT to Q.VLL), "output_ca" to (Side.OUTPUT to Q.VLL),
    "output_volts" to (Side.OUTPUT to Q.V), "output_ab_hz" to (Side.OUTPUT to Q.HZ),
    "current_a" to (Side.OUTPUT to Q.AMPS), "current_b" to (Side.OUTPUT to Q.AMPS), "current_c" to (Side.OUTPUT to Q.AMPS),
    "output_amps" to (Side.OUTPUT to Q.AMPS), "output_kw" to (Side.OUTPUT to Q.KW),
    "output_load_percent" to (Side.OUTPUT to Q.LOAD), "pf" to (Side.OUTPUT to Q.PF),
    "battery_volts" to (Side.BATTERY to Q.V), "battery_amps" to (Side.BATTERY to Q.AMPS),
    "dc_pc" to (Side.BATTERY to Q.DC_BUS), "dc_cn" to (Side.BATTERY to Q.DC_BUS),
  )

  private val T4400: Map<String, Pair<Side, Q>> = buildMap {
    // Consecutive codes are the three phases of one quantity. For example m101 to m103 are the
    // input phase-to-phase voltages.
    for (code in 101..103) put("m$code", Side.INPUT to Q.VLL)
    for (code in 104..106) put("m$code", Side.INPUT to Q.VLN)
    for (code in 124..126) put("m$code", Side.INPUT to Q.AMPS)
    put("m110", Side.INPUT to Q.HZ)
    for (code in 201..203) put("m$code", Side.OUTPUT to Q.VLL)
    for (code in 204..206) put("m$code", Side.OUTPUT to Q.VLN)
    for (code in 207..209) put("m$code", Side.OUTPUT to Q.AMPS)
    put("m210", Side.OUTPUT to Q.HZ)
    put("m213", Side.OUTPUT to Q.KW)
    put("m228", Side.OUTPUT to Q.LOAD)
    put("m236", Side.OUTPUT to Q.PF)
    for (code in 301..303) put("m$code", Side.BYPASS to Q.VLL)
    put("m310", Side.BYPASS to Q.HZ)
    put("m401", Side.BATTERY to Q.DC_BUS)
    put("m501", Side.BATTERY to Q.V)
    put("m502", Side.BATTERY to Q.AMPS)
    put("m506", Side.BATTERY to Q.CHARGER)
  }

  private val T1600: Map<String, Pair<Side, Q>> = buildMap {
    put("m103", Side.INPUT to Q.V)
    put("m104", Side.INPUT to Q.AMPS)
    put("m105", Side.INPUT to Q.HZ)
    put("m106", Side.INPUT to Q.W)
    put("m203", Side.OUTPUT to Q.V)
    put("m204", Side.OUTPUT to Q.AMPS)
    put("m205", Side.OUTPUT to Q.HZ)
    put("m206", Side.OUTPUT to Q.W)
    put("m207", Side.OUTPUT to Q.VA)
    put("m209", Side.OUTPUT to Q.LOAD)
    put("m303", Side.BYPASS to Q.V)
    put("m305", Side.BYPASS to Q.HZ)
    put("m401", Side.BATTERY to Q.DC_BUS)
    put("m501", Side.BATTERY to Q.V)
    put("m503", Side.BATTERY to Q.AMPS)
    put("m505", Side.BATTERY to Q.RUNTIME)
    put("m506", Side.BATTERY to Q.CHARGER)
  }

  // ── Formatting ───────────────────────────────────────────────────────────────

  private fun fmtPlain(d: Double): String = BigDecimal(d.toString()).stripTrailingZeros().toPlainString()

  /** Split narrative reading for Section 3. */
  fun measured(visit: Visit, previous: Visit?, carriedFrom: Visit? = null): Measured {
    val rs = today(visit, previous, carriedFrom)
    val u = visit.unit
    val out = mutableListOf<String>()

    // Phase-to-phase voltage against the nameplate, per side.
    val nameplateSides = listOf(
      Side.INPUT to "input",
      Side.BYPASS to "bypass",
      Side.OUTPUT to "output",
    )
    for ((side, name) in nameplateSides) {
      // Output falls back to the input nameplate when no output voltage is given. Bypass is always
      // judged against the input nameplate.
      val plate = (if (side == Side.OUTPUT) u.outputVoltage.ifBlank { u.inputVoltage } else u.inputVoltage)
      // A slash range such as "480/277" is judged by its first figure only. An empty plate text
      // parses to null, and then no side is flagged.
      val nominal = nameplateText(plate).substringBefore('/').toDoubleOrNull()
      val ll = measuredOf(rs, side, Q.VLL)
      // A side is flagged only when some but not all of its phase-to-phase readings are far off.
      // When every reading is far off, the list stays empty and no sentence is written. A nominal
      // of null never counts as far, so nominal is non-null whenever vs is non-empty.
      val vs = if (ll.isEmpty() || ll.all { measuredFar(nominal, it) }) emptyList() else ll.filter { measuredFar(nominal, it) }
      when {
        vs.isNotEmpty() -> out += "The $name's phase-to-phase reading of ${list(vs.map { it.num })} V is far from the ${fmt(nominal!!)} V nameplate and should be checked."
      }
    }
    val offPlate = out.isNotEmpty()

    // Sides actually sampled: runtime and charger status are not battery readings.
    val sides = listOf(Side.INPUT to "input", Side.BYPASS to "bypass", Side.OUTPUT to "output", Side.BATTERY to "battery")
      .filter { (side, _) -> rs.any { it.side == side && it.q !in setOf(Q.RUNTIME, Q.CHARGER) } }
      .map { it.second }

    // Load facts already present in the readings.
    val load = measuredOf(rs, Side.OUTPUT, Q.LOAD)
    // When a total kW figure was read, only the first one is used and per-phase kW is ignored, so
    // the power is never counted twice.
    val kwDirect = measuredOf(rs, Side.OUTPUT, Q.KW_TOTAL).take(1).ifEmpty { measuredOf(rs, Side.OUTPUT, Q.KW) }.filter { it.num.isNotEmpty() }
    val watts = measuredOf(rs, Side.OUTPUT, Q.W)
    val kvaDirect = measuredOf(rs, Side.OUTPUT, Q.KVA).filter { it.num.isNotEmpty() }
      .ifEmpty { measuredOf(rs, Side.OUTPUT, Q.VA).map { it.copy(value = it.value / 1000) } }
    // the power is the SUM of its kW figures; W only stands in when no kW was read
    val kw = when {
      kwDirect.isNotEmpty() -> kwDirect.sumOf { it.value }
      watts.isNotEmpty() -> watts.sumOf { it.value / 1000 }
      else -> null
    }
    val kva = kvaDirect.takeIf { it.isNotEmpty() }?.sumOf { it.value }
    // A read load percentage wins, taking the highest phase. Failing that, the load comes from kW
    // over the kW rating, then kVA over the kVA rating. Either rating must be above zero.
    val pct = load.takeIf { it.isNotEmpty() }?.maxOf { it.value }
      ?: kw?.takeIf { (u.kw ?: 0.0) > 0 }?.let { it / u.kw!! * 100 }
      ?: kva?.takeIf { (u.kva ?: 0.0) > 0 }?.let { it / u.kva!! * 100 }
    val loadFacts = mutableListOf<String>()
    // A percentage outside 0 to 150 is not stated. The kW figure, rounded to one decimal, is used
    // instead when it exists.
    if (pct != null && pct in 0.0..150.0) {
      out += "The load is about ${Math.round(pct)} percent of the unit's rating."
      loadFacts += "Load today: about ${Math.round(pct)} percent of the unit's rating"
    } else if (kw != null) {
      out += "The load is about ${fmtPlain(Math.round(kw * 10) / 10.0)} kW."
      loadFacts += "Load today: about ${fmtPlain(Math.round(kw * 10) / 10.0)} kW"
    }

    val runtime = measuredOf(rs, Side.BATTERY, Q.RUNTIME).firstOrNull()
    // Every measured value the unit reported today — never an estimate, never carried.
    val measured = rs.map {
      val where = it.side.name.lowercase()
      "Reading today ($where): ${ParameterLayouts.label(u.parameterLayout, it.id, visit.parameterLabels)} = ${measuredWithUnit(it)}"
    }
    val facts = measured + loadFacts + listOfNotNull(
      runtime?.let { "Runtime shown by the UPS today: ${it.raw}" },
      u.kva?.let { "Unit rating: ${fmt(it)} kVA" + (u.kw?.let { k -> ", ${fmt(k)} kW" } ?: "") },
      u.inputVoltage.takeIf(String::isNotBlank)?.let { "Nameplate input voltage: $it" },
      u.outputVoltage.takeIf(String::isNotBlank)?.let { "Nameplate output voltage: $it" },
    )
    // anyToday ignores charger status, so a visit with only a charger word counts as having no
    // readings.
    return Measured(out, facts, rs.any { it.q != Q.CHARGER }, offNameplate = offPlate, sides = sides, loadRead = load.isNotEmpty())
  }

  /** Phrases a set of readings: one shared figure, a list of up to three, or a range. */
  private fun figures(rs: List<Reading>, unit: String, each: String = " on each phase") = when {
    rs.size > 1 && same(rs) -> "${rs[0].num}$unit$each"
    rs.size <= 3 -> "${list(rs.map { figuresNum(rs, it) })}$unit"
    // more than three: the lowest and the highest
    else -> "from ${figuresNum(rs, rs.minBy { it.value })} to ${figuresNum(rs, rs.maxBy { it.value })}$unit"
  }
  /**
   * Among readings of equal value, the first one's text is used, so repeated values print
   * consistently.
   */
  private fun figuresNum(rs: List<Reading>, r: Reading) = rs.first { it.value == r.value }.num

  /**
   * The nameplate rating in a plate description: the first figure of 100 or
   * more (optionally a slash range) that is not followed by a phase, wire,
   * power or frequency word. A plate with no such figure returns "".
   */
  internal fun nameplateText(text: String): String {
    val plate = Regex("""(?<![\d.])(\d+(?:\.\d+)?)(?:\s*/\s*\d+(?:\.\d+)?)?""")
    for (hit in plate.findAll(text)) {
      // Spaces and hyphens after the figure are skipped, so "3-phase" and "60 Hz" are both
      // recognised as non-ratings.
      val after = text.substring(hit.range.last + 1).trimStart(' ', '-').lowercase()
      // phase, frequency and power figures are not the rating
      if (Regex("""^(?:ph|phase|p\b|wire|w\b|kw|hz)""").containsMatchIn(after)) continue
      val v = hit.groupValues[1].toDoubleOrNull() ?: continue
      // a plate RATING is 100 and up
      if (v < 100) continue
      // Internal spaces are removed, so "480 / 277" becomes "480/277".
      return hit.value.replace(" ", "")
    }
    return ""
  }

  private fun fmt(v: Double) = if (v == kotlin.math.floor(v)) "${v.toLong()}" else "$v"

  /**
   * A single reading counts as same, but figures() requires more than one before it uses the
   * shared form.
   */
  private fun same(rs: List<Reading>) = rs.all { it.value == rs[0].value }

  private fun measuredOf(rs: List<Reading>, side: Side, q: Q): List<Reading> = rs.filter { it.side == side && it.q == q }

  /**
   * Far means more than 20% from nominal. Against 480 V, any reading below 384 or above 576 is
   * far.
   */
  private fun measuredFar(nominal: Double?, r: Reading) = nominal != null && kotlin.math.abs(r.value - nominal) > nominal * 0.20

  private fun list(values: List<String>) = when (values.size) {
    0 -> ""
    1 -> values[0]
    else -> "${values.dropLast(1).joinToString(", ")} and ${values.last()}"
  }

  private fun measuredWithUnit(r: Reading): String {
    val unit = when (r.q) {
      Q.VLL, Q.VLN, Q.V, Q.DC_BUS -> " V"
      Q.AMPS, Q.RIPPLE -> " A"
      Q.HZ -> " Hz"
      Q.KW, Q.KW_TOTAL -> " kW"
      Q.W -> " W"
      Q.KVA -> " kVA"
      Q.VA -> " VA"
      Q.LOAD -> "%"
      else -> ""
    }
    return if (r.q == Q.CHARGER || r.q == Q.RUNTIME) r.raw else "${r.num}$unit"
  }

  /**
   * The shared carried-forward test: a reading is fresh unless it was carried
   * forward and still equals the value in the visit it came from.
   */
  fun fresh(visit: Visit, previous: Visit?, id: String, carriedFrom: Visit? = null): Boolean {
    // Only readings marked "carried" are tested. Anything else counts as fresh.
    if (visit.parameterSources[id] != VisitFactory.CARRIED) return true
    // A blank carried value is never fresh.
    val today = visit.parameters[id]?.takeIf { it.isNotBlank() } ?: return false
    // The visit this one was carried over from, else the previous visit.
    val source = listOfNotNull(carriedFrom, previous)
      .firstOrNull { it.id.isNotBlank() && it.id == visit.carriedOverFromVisitId }
      ?: previous
    val sourceValue = source?.parameters?.get(id)?.takeIf { it.isNotBlank() } ?: return false
    // A carried value counts as fresh only if it differs from its source, as judged by
    // ReadingReview.same.
    return !ReadingReview.same(today, sourceValue)
  }
}
