package com.rentania.upspm.core.home

import com.rentania.upspm.core.visit.InventoryLayout
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.PduLayout
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.PduTable
import com.rentania.upspm.core.visit.RppLayout
import com.rentania.upspm.core.visit.Visit

object WebEdit {

    /** One form per PDU, with the groups of cells its table calls for, plus the table choices. */
    fun pdus(v: Visit): PdusView {
        // Only a visit that is not a PDU visit and has no PDUs gets the empty view; a PDU visit
        // with no PDUs still returns its table choices.
        if (!v.isPdu && v.pdus.isEmpty()) return PdusView()
        val pduForms = v.pdus.mapIndexed { i, s ->
            val table = PduTable.of(s, v.unit)
            // No else branch, so a new table kind needs its own case here.
            val sections = when (table) {
                PduTable.MONITORED -> PduLayout.groups.map { g ->
                    val gRows = g.rows.filter { it != PduLayout.PANEL_HEAD }.map { r ->
                        val headers = if (r.panels) listOf("1", "2", "", "") else listOf("A", "B", "C", "N")
                        PduRow(
                            label = r.label,
                            cells = r.cells.mapIndexed { j, id ->
                                pduCell(s, id, r.hints.getOrNull(j) ?: headers[j])
                            },
                        )
                    }
                    PduGroup(g.title, listOf("A", "B", "C", "N"), gRows, pduFilled(gRows))
                }
                PduTable.RPP -> {
                    val info = PduRow(
                        "Nameplate",
                        RppLayout.info.map { it.id?.let { id -> pduCell(s, id, it.label, text = true) } },
                    )
                    val measures = RppLayout.measures.map { m ->
                        val cols = listOf("A", "B", "C") + m.extras
                        PduRow(
                            label = m.label,
                            cells = m.cells.mapIndexed { j, id -> pduCell(s, id, cols[j]) },
                        )
                    }
                    val halves = RppLayout.halves.map { h ->
                        PduRow(
                            h.label,
                            listOf(
                                pduCell(s, h.first, "1", text = true),
                                pduCell(s, h.second, "2", text = true),
                            ),
                        )
                    }
                    val tail = PduRow(
                        "Other",
                        RppLayout.tail.map { pduCell(s, it.id, it.label, text = true) },
                    )
                    // The tail row shares the "1"/"2" column headers of the halves group.
                    listOf(
                        PduGroup("Nameplate", emptyList(), listOf(info), pduFilled(listOf(info))),
                        PduGroup(
                            "Measurements",
                            listOf("A", "B", "C", "", "", ""),
                            measures,
                            pduFilled(measures),
                        ),
                        PduGroup(
                            "Output crest and current THD",
                            listOf("1", "2"),
                            halves + tail,
                            pduFilled(halves + tail),
                        ),
                    )
                }
                PduTable.INVENTORY -> {
                    // Unlike the nameplate row in the RPP branch, columns without an id are
                    // dropped rather than left as gaps.
                    val cols = InventoryLayout.columns.mapNotNull { c ->
                        c.id?.let { pduCell(s, it, c.head, text = it in InventoryLayout.textIds) }
                    }
                    val row = PduRow("Nameplate", cols)
                    listOf(PduGroup("Nameplate", emptyList(), listOf(row), pduFilled(listOf(row))))
                }
            }
            // Readings whose source is "carried" and that hold a non-blank value.
            val carried = s.sources.count { (id, src) ->
                src == "carried" && !s.readings[id].orEmpty().isBlank()
            }
            // Missing load or imbalance shows as "-". filledCount includes carried readings, so it
            // is never less than carriedCount.
            PduForm(
                id = s.id,
                title = s.title(i),
                name = s.name,
                serial = s.serial,
                location = s.location,
                notes = s.notes,
                table = table.id,
                needsAttention = s.needsAttention,
                carriedCount = carried,
                loadPercent = Pdu.loadPercent(s)?.let { percent(it) } ?: "-",
                imbalancePercent = Pdu.imbalancePercent(s)?.let { percent(it) } ?: "-",
                filledCount = s.readings.count { it.value.isNotBlank() },
                sections = sections,
            )
        }
        val choices = PduTable.entries.map { TableChoice(it.id, it.label, it.hint) }
        return PdusView(pduForms, choices)
    }

}
