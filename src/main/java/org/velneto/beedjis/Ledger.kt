package org.velneto.beedjis

import android.graphics.Typeface
import android.view.Gravity
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import java.math.BigDecimal

/**
 * A table: the first column left-aligned and stretched, the others right-aligned. The first
 * row is bold when [head], the last row when [total]; the columns in [mono] are monospace.
 */
fun table(
        page: Page,
        rows: List<List<String>>,
        head: Boolean = true,
        total: Boolean = false,
        mono: Set<Int> = emptySet(),
): TableLayout = TableLayout(page).apply {
    // Column 0 takes the spare width, which pushes the other columns to the right edge.
    setColumnStretchable(0, true)
    setPadding(0, page.dp(4), 0, page.dp(8))
    for ((i, r) in rows.withIndex()) {
        val row = TableRow(context)
        r.forEachIndexed { j, c ->
            row.addView(TextView(row.context).apply {
                text = c; textSize = 15f; gravity = if (j == 0) Gravity.START else Gravity.END
                // Bold for the head and total rows, otherwise monospace for the [mono] columns.
                typeface = when {
                    (head && i == 0) || (total && i == rows.lastIndex) -> Typeface.DEFAULT_BOLD
                    // A bold row wins over a monospace column.
                    j in mono -> Typeface.MONOSPACE
                    else -> Typeface.DEFAULT
                }
                // Every column but the first gets 14dp on its left, which keeps right-aligned
                // values apart.
                setPadding(if (j == 0) 0 else page.dp(14), page.dp(2), 0, page.dp(2))
            })
        }
        addView(row)
    }
}

/** Two-decimal amount rendering, thousands-separated. */
fun euros(sum: BigDecimal): String = "%,.2f".format(sum)
