package com.rentania.upspm.core.visit

import com.rentania.upspm.core.home.VisitSummary
import com.rentania.upspm.core.report.ReportTokens
import java.time.LocalDateTime

/**
 * The Start-visit orchestration, kept free of Android, with the current time passed in.
 *
 * It decides how a visit is seeded, in particular that an already-running visit is opened
 * rather than duplicated. [start] produces the whole outcome (which visit to open, whether it
 * already existed, and the note to show) in one call.
 */
object VisitStart {

  /**
   * The visit slice that could be this unit's visit: anything for the unit, plus any work order
   * document from the same office even under a different unit row. When there is no order to
   * place, only this unit's own visits qualify. Loading is passed in as [load].
   */
  fun candidates(
    unitId: String,
    workOrder: Visit?,
    all: List<VisitSummary>,
    load: (List<VisitSummary>) -> List<Visit>,
  ): List<Visit> {
    // With no work order there is no office to match, so documents from other unit rows are never
    // pulled in.
    if (workOrder == null) return load(all.filter { it.unitId == unitId })
    // Office names are trimmed and lowercased on both sides, so "Sac " and "sac" count as one
    // office.
    val offices = (all.filter { it.unitId == unitId }.mapNotNull { it.officeName } +
      listOfNotNull(VisitJson.officeName(workOrder)))
      .map { it.trim().lowercase() }.toHashSet()
    return load(
      all.filter { s ->
        s.unitId == unitId ||
          (s.isDoc && s.officeName?.trim()?.lowercase()?.let { it in offices } == true)
      },
    )
  }

  /**
   * The visit Start should open instead of creating one, if any. Without a work order, the job
   * a fresh visit would be filed under is looked up first.
   */
  fun existing(
    unitId: String,
    unitVisits: List<Visit>,
    workOrder: Visit?,
    today: String,
  ): Visit? = VisitFactory.existingFor(
    unitId, unitVisits, workOrder,
    job = if (workOrder != null) "" else VisitFactory.startFor(unitId, unitVisits).header?.jobNumber.orEmpty(),
    today = today,
  )

  /** The wording when Start opens a visit that already exists rather than starting a new one. */
  fun existingNote(v: Visit): String {
    // The same date is used for both wordings; only a finished visit mentions its job, and only
    // when the job number is not blank.
    val date = ReportTokens.formatDate(v.startedAt)
    return if (!v.completed) "Opening the visit already under way for this unit (started $date)."
    else "This unit's visit" + (if (v.jobNumber.isNotBlank()) " for job ${v.jobNumber}" else "") +
      " is finished ($date); opening it instead of starting a second copy. Mark it not finished to change it."
  }

  /** The unit and site a new (never resumed) visit is seeded with, from a placed work order. */
  fun unitAndSite(recordUnit: UpsUnit, recordSite: Site, workOrder: Visit?): Pair<UpsUnit, Site> =
    if (workOrder == null) recordUnit to recordSite
    else VisitFactory.unitFromWorkOrder(recordUnit, workOrder.unit) to
      VisitFactory.siteFromWorkOrder(recordSite, workOrder.site)

  /** Build a fresh visit, with the work order's facts placed over it and its device history carried. */
  fun newVisit(
    unit: UpsUnit,
    site: Site,
    candidates: List<Visit>,
    workOrder: Visit? = null,
    now: LocalDateTime = LocalDateTime.now(),
  ): Visit {
    val start = VisitFactory.startFor(unit.id, candidates, workOrder, now)
    return VisitFactory.newVisit(
      unit, site, start.previous, start.header, now, carriedHistory = start.history,
    )
  }

  /** The outcome of a Start-visit request: the visit to open, whether it already existed, and the notice that explains it. */
  data class Outcome(val visit: Visit, val existing: Boolean, val note: String = "")

  /**
   * Resolve a Start-visit request end to end. [now] and [candidates] are passed in, so the whole
   * decision runs with no Android dependency.
   */
  fun start(
    recordUnit: UpsUnit,
    recordSite: Site,
    workOrder: Visit?,
    unitVisits: List<Visit>,
    candidates: () -> List<Visit>,
    now: LocalDateTime,
  ): Outcome {
    /**
     * The date is in ISO form, for example 2024-03-05, as the existing-visit check expects.
     */
    val today = now.toLocalDate().toString()
    /**
     * An existing visit wins before any seeding, so a second Start on the same unit opens the
     * first visit rather than creating a copy.
     */
    existing(recordUnit.id, unitVisits, workOrder, today)?.let {
      return Outcome(it, existing = true, note = existingNote(it))
    }
    /**
     * The work order's unit and site are only applied to a brand-new visit; a resumed visit keeps
     * what it already holds.
     */
    val (unit, site) = unitAndSite(recordUnit, recordSite, workOrder)
    /**
     * Candidates are loaded only here, so the lookup is skipped whenever an existing visit is
     * opened.
     */
    return Outcome(newVisit(unit, site, candidates(), workOrder, now), existing = false)
  }
}
