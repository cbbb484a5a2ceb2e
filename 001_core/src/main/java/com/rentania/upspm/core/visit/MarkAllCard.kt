package com.rentania.upspm.core.visit

/**
 * The wording and state of the "no items requiring attention" switch on the
 * checklist.
 *
 * The copy is pure: no Android type, no I/O, so it stands in the unit tests.
 */
internal object MarkAllCard {

    /** The card's title. */
    const val TITLE = "There are no items requiring attention."

    /**
     * @param typed         entries holding a comment typed for this visit; they stay.
     * @param blank         blank entries the switch would give their normal answer.
     * @param carried       entries carried from the last report that the switch
     *                      would give their normal answer.
     * @param markedBlank   blank entries already marked normal by the switch.
     * @param markedCarried carried entries already marked normal by the switch.
     * @param noNormal      items that have no normal answer to give.
     * @param on            the switch as the visit now holds it.
     */
    fun words(
        typed: Int,
        blank: Int,
        carried: Int,
        markedBlank: Int,
        markedCarried: Int,
        noNormal: Int,
        on: Boolean = false,
    ): Words {
        val still = blank + carried
        val began = markedBlank + markedCarried
        // Order matters: entries still to fill come before ones already filled, then the on state,
        // so one note covers the most pressing case. With 2 blank, 1 carried and 3 typed, the
        // first branch reads "3 items left get their normal answer".
        val note = when {
            still > 0 && typed > 0 ->
                "$still item${if (still == 1) " left gets its" else "s left get their"} " +
                    "normal answer (Good, Yes, No, None). The $typed you typed " +
                    "${if (typed == 1) "stays" else "stay"}."
            still > 0 ->
                "${counts(blank, carried)}" +
                    "${if (still == 1) " gets its" else " get their"} normal answer: Good, Yes, No, " +
                    "None. Anything typed today or flagged stays."
            began > 0 && typed > 0 ->
                "Filled $began as normal; your $typed ${if (typed == 1) "stays" else "stay"}. " +
                    "Off puts ${if (began == 1) "it" else "them"} back."
            began > 0 ->
                "${counts(markedBlank, markedCarried)} marked normal by the switch; read them " +
                    "once. Off puts back what they held."
            on ->
                "On: the notes say there were no items requiring attention. Your typed answers stay."
            noNormal > 0 ->
                "$noNormal item${if (noNormal == 1) " has" else "s have"} no normal answer to " +
                    "give; type ${if (noNormal == 1) "it" else "them"}."
            else ->
                "Every item has a comment. On, the notes say there were no items requiring " +
                    "attention; your answers stay."
        }
        return Words(title = TITLE, note = note)
    }

    /** Joins the non-zero blank and carried counts into one phrase. */
    fun counts(blank: Int, carried: Int): String = listOfNotNull(
        "$blank blank item${if (blank == 1) "" else "s"}".takeIf { blank > 0 },
        "$carried carried from the last report".takeIf { carried > 0 },
    ).joinToString(" and ")

    /**
     * The switch state, the card's words, how many entries the switch would
     * still fill ([Checklist.markAllNormal]) and how many typed entries stay.
     */
    data class State(
        val on: Boolean,
        val words: Words,
        val pending: Int,
        val typed: Int,
    )

    data class Words(val title: String, val note: String)

    fun state(v: Visit, earlier: Checklist.Earlier): State {
        val items = Checklist.itemsFor(v.unit)
        val entries = v.checklist.associateBy { it.itemId }
        // Items with no entry, or a blank comment, count as silent: 5 items with 2 comments gives
        // 3.
        val silent = items.size - items.count { entries[it.id]?.comment?.isNotBlank() == true }
        val mark = Checklist.markAllNormal(v.checklist, v.unit, earlier)
        // An entry with beforeNormal set was filled by the switch; beforeNormal holds what it had
        // before, blank for a blank entry.
        val began = v.checklist.filter { it.beforeNormal != null }
        val nothingToFill = mark.count == 0
        // The switch reads on while the visit flag is set or while any entry still holds a
        // switch-filled answer.
        val done = v.checklistAllNormal || began.isNotEmpty()
        val carried = v.checklist.any { it.carriedComment.isNotBlank() }
        // An entry counts as typed only if the switch did not fill it and it was typed for this
        // visit: kept as typed, or no longer matching the carried text. When any entry already
        // holds carried text, an empty Earlier is passed to stillCarried in place of the earlier
        // report.
        val typed = v.checklist.count { me ->
            me.comment.isNotBlank() && me.beforeNormal == null &&
                (me.keptComment == me.comment ||
                    !Checklist.stillCarried(me, if (carried) Checklist.Earlier() else earlier))
        }
        return State(
            on = done,
            words = words(
                typed = typed,
                blank = mark.blank,
                carried = mark.carried,
                markedBlank = began.count { it.beforeNormal.isNullOrBlank() },
                markedCarried = began.count { !it.beforeNormal.isNullOrBlank() },
                noNormal = if (nothingToFill && began.isEmpty()) silent else 0,
                on = done,
            ),
            pending = mark.count,
            typed = typed,
        )
    }
}
