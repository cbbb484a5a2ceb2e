package com.rentania.upspm.desktop

import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.UnitRepair
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import java.io.File
import java.time.LocalDateTime

/**
 * Splits unit folders that mix more than one machine, moves the affected visits, fills blank job
 * numbers from the file name and rewrites unit records. Also lists reports saved twice.
 *
 * Dry run unless `--apply` is given. `--apply` writes an undo journal under [FileStore.root];
 * `--undo <file>` puts everything back from it. `--show <unit>` lists the visits of that unit's split.
 */
private fun cmdRepairUnits(store: FileStore, args: List<String>) {
    // Undo returns before any planning, so it restores from the journal alone, whatever the
    // current folders hold.
    val undo = option(args, "--undo")
    if (undo != null) {
        val visits = UnitRepair.undo(store, File(undo))
        println("Undone: $visits visit(s) put back, unit files restored")
        return
    }

    // A missing state file becomes an empty string, so planning still runs and reports no state
    // references.
    val stateFile = File(store.root, "dropbox-state.json")
    val plan = UnitRepair.plan(
        units = store.listUnits(),
        visits = UnitRepair.loadLight(store),
        dropboxState = if (stateFile.isFile) stateFile.readText() else "",
    )

    // Removing "--apply" first stops it from being taken as a unit id when it follows "--show"; a
    // trailing "--show" with nothing after it is dropped.
    val show = args.filter { it != "--apply" }.let { a ->
        a.indices.filter { a[it] == "--show" }.mapNotNull { i -> a.getOrNull(i + 1) }
    }.toSet()

    for (s in plan.splits) {
        if (show.isNotEmpty() && s.unitId !in show) continue
        println("SPLIT ${s.unitId} into ${s.groups.size}:")
        for (g in s.groups) {
            val uids = g.visits.map { it.unit.serialNumber }.distinct().joinToString()
            val offices = g.visits.mapNotNull { VisitJson.officeName(it) }.distinct().joinToString(" | ")
            println("  ${if (g.keeps) "keeps" else "new  "} ${g.unitId}  ${g.visits.size} visit(s)  SN $uids  ${g.visits.map { it.site.customerName }.distinct().joinToString(" | ")}  [$offices]")
            // Per-visit lines appear only for units named with "--show", sorted by start time.
            if (s.unitId in show) g.visits.sortedBy { it.startedAt }.forEach { v ->
                println("      ${v.startedAt.take(10)} ${v.id} job ${v.jobNumber}")
            }
        }
    }
    val workOrders = plan.moves.filter { it.workOrder }
    println()
    println("Units split: ${plan.splits.size}; new units: ${plan.splits.sumOf { s -> s.groups.count { !it.keeps } }}; visits moved: ${plan.moves.size} (work orders ${workOrders.size}, not completed ${workOrders.count { !it.completed }})")
    workOrders.forEach { m -> println("  work order ${m.visitId} ${m.startedAt.take(10)} ${m.from} -> ${m.to}${if (m.completed) "" else " (open)"}  ${m.label}") }
    println("Blank job numbers read from the file name: ${plan.jobs.size}")
    // Groups records by the reason text up to " of" or " from", so "moved from X" and "moved from
    // Y" count as one kind.
    println("Unit records written: ${plan.records.size} (${plan.records.groupingBy { it.why.substringBefore(" of").substringBefore(" from") }.eachCount().entries.joinToString { "${it.value} ${it.key}" }})")
    println("dropbox-state.json entries keyed by a split unit: ${plan.stateRefs.size}${if (plan.stateRefs.isEmpty()) " (it maps paths to visit ids; nothing follows)" else ": ${plan.stateRefs.joinToString()}"}")
    val dups = UnitRepair.duplicates(store)
    // Each group keeps one visit, so extras are size minus one.
    println("One report saved twice (same unit, day and readings; listed, not removed): ${dups.size} group(s), ${dups.sumOf { it.size - 1 }} extra visit(s)")
    dups.forEach { g -> println("  ${g.first().unitId} ${g.first().startedAt.take(10)}  ${g.joinToString { it.id }}") }

    // The dry run checks for "--apply" before the empty-plan check, so both paths print the plan
    // and duplicates but write nothing.
    if ("--apply" !in args) { println(if (plan.empty) "Nothing to do." else "Dry run: nothing changed. Add --apply to carry it out."); return }
    if (plan.empty) { println("Nothing to do."); return }
    // Colons are removed so the timestamp can sit in a file name; nanos are cut so the name stays
    // short and second-precise.
    val stamp = LocalDateTime.now().withNano(0).toString().replace(":", "")
    val journal = File(store.root, "repair-units-$stamp.json")
    UnitRepair.apply(store, plan, journal, now = LocalDateTime.now().withNano(0).toString())
    println("Applied. Undo journal: ${journal.path} (pmtool repair-units --undo \"${journal.path}\")")
}
