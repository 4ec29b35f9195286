package org.velneto.beedjis

import android.app.Activity
import android.graphics.drawable.ColorDrawable

/** paint the action bar and the status bar violet */
fun violetBars(activity: Activity) {
    // One color for both bars, so they read as one band.
    val violet = activity.getColor(R.color.launcher_ground)
    activity.actionBar?.setBackgroundDrawable(ColorDrawable(violet))
    activity.window.statusBarColor = violet
}
