package org.velneto.beedjis

import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button

/**
 * Rounds a button to the app's corner radius by a custom outline provider.
 */
fun Button.rounded(): Button {
    val radius = resources.getDimension(R.dimen.radius_box)
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val rect = Rect()
            // Start from the outline of a fresh copy of the background, sized to the view.
            val bg = view.background?.constantState
                ?.newDrawable(view.resources, view.context.theme)
                ?.mutate()?.also { it.setBounds(0, 0, view.width, view.height) }
            if (bg != null) {
                bg.getOutline(outline)
            }
            // Without a background, or when its outline is not a plain rectangle, round the whole
            // view bounds instead.
            if (!outline.getRect(rect)) rect.set(0, 0, view.width, view.height)
            outline.setRoundRect(rect, radius)
        }
    }
    // Clipping makes the button's drawn content follow the rounded corners as well.
    clipToOutline = true
    return this
}
