/*
 * Builds the preferences page: the language name with a note, then a row of theme buttons, then
 * links to the about and news pages. The Night mode is read once per draw, and a tapped button
 * stores its mode and recreates the activity.
 */
package org.velneto.beedjis

import android.content.res.ColorStateList
import android.widget.Button
import android.widget.LinearLayout

/** Preferences: language (read-only) and the night theme. */
class ConfActivity : Page() {
    override val inRow = true

    override fun draw() {
        setTitle(getString(R.string.conf_title))
        heading(getString(R.string.conf_language))
        text(getString(R.string.language_name))
        text(getString(R.string.conf_language_note), link = true)

        heading(getString(R.string.conf_theme))
        val current = Night.mode(this)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // List order sets the buttons' left-to-right order; each gets zero width with weight 1, so
        // the three share the row equally.
        listOf(
            Night.Mode.DARK to R.string.theme_dark,
            Night.Mode.SYSTEM to R.string.theme_system,
            Night.Mode.LIGHT to R.string.theme_light
        ).forEach { (mode, label) ->
            row.addView(Button(this).apply {
                text = getString(label)
                isAllCaps = false
                // Only the button for the mode read above is tinted, so the highlight moves on the
                // redraw after recreate().
                if (mode == current) {
                    backgroundTintList = ColorStateList.valueOf(getColor(R.color.token_orange))
                    setTextColor(getColor(R.color.launcher_ground))
                }
                setOnClickListener {
                    Night.mode(this@ConfActivity, mode)
                    recreate()
                }
            }.rounded(), LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginEnd = dp(6) })
        }
        column.addView(row)
        link(getString(R.string.about_version, version()), AboutActivity::class.java)
        link(getString(R.string.news_title), NewsActivity::class.java)
    }
}
