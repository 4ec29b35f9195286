package org.velneto.beedjis

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import kotlin.math.abs

/**
 * The row: the screens shown side by side under one bar, reached by its menu or by a
 * horizontal flick.
 */
object Row {
    private val screens = listOf(
        JournalActivity::class.java to R.string.row_journal,
        StatsActivity::class.java to R.string.row_stats,
        ConfActivity::class.java to R.string.conf_title,
    )

    /** the title in white, for the violet bar */
    @Suppress("UNUSED_PARAMETER")
    fun title(activity: Activity, title: CharSequence): CharSequence = SpannableString(title).apply {
        setSpan(ForegroundColorSpan(Color.WHITE), 0, length, 0)
    }

    fun bar(activity: Activity, title: CharSequence) {
        activity.actionBar?.title = title
    }

    /** one item per row screen, in the row's order */
    fun menu(activity: Activity, menu: Menu) {
        screens.forEachIndexed { i, (_, name) -> menu.add(Menu.NONE, Menu.FIRST + i, i, activity.getString(name)) }
    }

    /** opens the picked row screen; false for an item that is not one */
    fun picked(activity: Activity, item: MenuItem): Boolean {
        val (screen, _) = screens.getOrNull(item.itemId - Menu.FIRST) ?: return false
        open(activity, screen)
        return true
    }

    // A row screen is brought back to the front rather than stacked again.
    private fun open(activity: Activity, screen: Class<out Activity>) =
        activity.startActivity(Intent(activity, screen).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))

    /**
     * Watches the touches of a row screen: a horizontal flick to the left opens the next
     * screen, to the right the one before, and nothing past either end.
     */
    class Flicks(private val activity: Activity) {
        private val far = 80 * activity.resources.displayMetrics.density
        private var x = 0f
        private var y = 0f

        /** true for the event that ends a flick */
        fun feed(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { x = event.x; y = event.y }
                MotionEvent.ACTION_UP -> {
                    val dx = event.x - x
                    // Short or mostly vertical moves are taps and scrolls, not flicks.
                    if (abs(dx) < far || abs(dx) < 2 * abs(event.y - y)) return false
                    val here = screens.indexOfFirst { it.first == activity.javaClass }
                    screens.getOrNull(if (dx < 0) here + 1 else here - 1)?.let { open(activity, it.first) }
                    return true
                }
            }
            return false
        }
    }
}
