/*
 * Draws a statistics page from the carried journal: contribution lines grouped by year into a
 * table of count and euro sum, closed by a row over all lines, then the number of certified
 * members. Without a journal only a notice is shown.
 */
package org.velneto.beedjis

import java.math.BigDecimal

// Contributions per year from the journal, and the count of certified members.
class StatsActivity : Page() {
    override val inRow: Boolean get() = true

    override fun draw() {
        setTitle(getString(R.string.row_stats))
        val carried = Carried.of(this)
        val journal = carried.journal
        if (journal == null) {
            text(getString(R.string.journal_none))
            return
        }
        text(getString(R.string.journal_held, journal.until ?: "-"), margin = true)
        heading(getString(R.string.stats_contributions))
        // Groups by the first four characters of each date, so "2024-03-01" falls under "2024";
        // the sorted map puts the years in rising order.
        val byYear = journal.lines.groupBy { it.date.take(4) }.toSortedMap()
        val rows = mutableListOf(
            listOf(getString(R.string.column_year), getString(R.string.column_count),
                getString(R.string.column_euros)),
        )
        for ((year, lines) in byYear) {
            val euros = lines.fold(BigDecimal.ZERO) { t, l -> t + BigDecimal(l.euros) }
            rows.add(listOf(year, "${lines.size}", euros(euros)))
        }
        // Summed again over all lines; with no lines the table holds just the header and an all
        // row with a count of 0.
        val total = journal.lines.fold(BigDecimal.ZERO) { t, l -> t + BigDecimal(l.euros) }
        rows.add(listOf(getString(R.string.stats_all), "${journal.lines.size}", euros(total)))
        column.addView(table(this, rows, total = true))
        heading(getString(R.string.stats_members))
        text(resources.getQuantityString(R.plurals.stats_certified, carried.certified.size,
            carried.certified.size))
        text(getString(R.string.stats_to_come), margin = true)
    }
}
