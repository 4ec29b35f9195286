package org.velneto.beedjis

import android.app.Activity
import android.content.Context
import android.content.res.Configuration

import java.util.WeakHashMap

/**
 * The dark-mode choice, kept in the app's preferences rather than taken
 * from the system. Each activity records the mode it was laid out under,
 * so it can be recreated when the choice changes while it is away.
 */
object Night {
    enum class Mode { DARK, SYSTEM, LIGHT }

    private const val KEY = "theme"
    /**
     * Weak keys, so a finished activity drops out of the map without being removed here.
     */
    private val under = WeakHashMap<Activity, Mode>()

    fun mode(context: Context): Mode = try {
        // A missing or unknown stored name makes valueOf throw, and the catch falls back to
        // SYSTEM.
        Mode.valueOf(prefs(context).getString(KEY, null) ?: "")
    } catch (t: Throwable) {
        Mode.SYSTEM
    }

    fun mode(context: Context, mode: Mode) {
        prefs(context).edit().putString(KEY, mode.name).apply()
    }

    private fun prefs(c: Context) = c.getSharedPreferences("conf", Context.MODE_PRIVATE)

    /** call from attachBaseContext, before the activity's resources are used */
    fun apply(activity: Activity) {
        val mode = mode(activity)
        // Recorded even for SYSTEM, so check can spot a later change either way.
        under[activity] = mode
        val ui = when (mode) {
            Mode.DARK -> Configuration.UI_MODE_NIGHT_YES
            Mode.LIGHT -> Configuration.UI_MODE_NIGHT_NO
            Mode.SYSTEM -> return
        }
        val conf = Configuration()
        val now = activity.baseContext.resources.configuration.uiMode
        // Only the night bits are replaced; the other uiMode bits are kept from the base context.
        conf.uiMode = now and Configuration.UI_MODE_NIGHT_MASK.inv() or ui
        activity.applyOverrideConfiguration(conf)
    }

    /** call when an activity returns to the top; recreates it if the mode changed while it was away */
    fun check(activity: Activity) {
        // An activity that never went through apply has no record and is never recreated.
        val was = under[activity] ?: return
        if (was != mode(activity)) activity.recreate()
    }
}
