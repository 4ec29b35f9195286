/*
 * Draws the journal page from the journal carried by the page. With no journal it shows only a
 * note. Otherwise it shows an intro and the newest date, then each month as a heading with a line
 * count and a euro total, above a table of its lines.
 */
package org.velneto.beedjis

import java.math.BigDecimal

/**
 * The journal page: every journal line, grouped by month, newest month first.
 */
class JournalActivity : Page() {
    override val inRow = true

    override fun draw() {
        setTitle(getString(R.string.row_journal))
        val journal = Carried.of(this).journal
        if (journal == null) {
            text(getString(R.string.journal_none)); return
        }
        text(getString(R.string.journal_intro))
        text(getString(R.string.journal_held, journal.until ?: "-"), mono = true)
        // The month is the part of each id before '#', and months are listed in descending string
        // order.
        journal.lines.groupBy { it.id.substringBefore('#') }.toSortedMap(compareByDescending { it }).forEach { (month, rows) ->
            val sum = rows.fold(BigDecimal.ZERO) { s, l -> s + BigDecimal(l.euros) }
            heading(getString(R.string.journal_month, month, resources
                    .getQuantityString(R.plurals.total, rows.size, rows.size), euros(sum)))
            // Each row holds the in-month number and date, the hash cut to 12 characters in
            // monospace, and the amount.
            column.addView(table(this, rows.map { l ->
                listOf("#" + l.id.substringAfter('#') + "  " + l.date,
                    l.hash.take(12) + "…",
                    euros(BigDecimal(l.euros)))
            }, head = false, mono = setOf(1)))
        }
    }
}
