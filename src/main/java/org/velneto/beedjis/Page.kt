package org.velneto.beedjis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Base for the secondary screens: a scrolling column filled by draw(),
 * under a title bar with an up arrow, or under the row's bar when inRow.
 */
abstract class Page : Activity() {

    protected lateinit var column: LinearLayout

    /**
     * True for screens shown in the row: the row's bar, menu and flicks
     * take the place of the up arrow.
     */
    protected open val inRow: Boolean = false

    /** apply the kept night mode before the resources are used */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Must follow super, because Night.apply reads baseContext, which super sets; the override
        // must also land before any resources are read.
        Night.apply(this)
    }

    /** set up the scroll and fill it with what draw() adds */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!inRow) actionBar?.setDisplayHomeAsUpEnabled(true)
        violetBars(this)
        // The column must exist before draw(), since the helpers add to it.
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(16))
        }
        setContentView(ScrollView(this).apply {
            addView(column)
            // Stretches a short column to the full height of the scroll view.
            isFillViewport = true
            // The system bar insets become the scroll view's padding, so content stays clear of
            // the bars; the insets are returned unconsumed.
            setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
                insets
            }
        })
        draw()
        if (inRow) {
            // the row's bar carries the title
            Row.bar(this, Row.title(this, title))
            // Row screens skip the white title and the up arrow below.
            return
        }
        // white title on the violet bar
        actionBar?.let {
            val words = SpannableString(title)
            words.setSpan(ForegroundColorSpan(Color.WHITE), 0, words.length, 0)
            it.title = words
        }
        actionBar?.setHomeAsUpIndicator(R.drawable.arrow_back)
    }

    // the row's flicks, caught on the way down
    private val flicks by lazy { Row.Flicks(this) }
    /**
     * When feed reports a flick, the event is kept from the child views.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        if (inRow && flicks.feed(event)) true else super.dispatchTouchEvent(event)

    /** the row's menu when in the row; no menu elsewhere */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (inRow) Row.menu(this, menu)
        // Returning false shows no menu outside the row.
        return inRow
    }

    /** recreate if the night mode changed while this was away */
    override fun onResume() {
        super.onResume()
        Night.check(this)
    }

    /** up closes this page */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        // Other items go to the row first, then to the default handling.
        return Row.picked(this, item) || super.onOptionsItemSelected(item)
    }

    protected abstract fun draw()

    protected fun heading(words: String) {
        column.addView(TextView(this).apply {
            text = words
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(20), 0, dp(6))
        })
    }

    /**
     * A line of text: [muted] smaller and faded, [link] with its web addresses opening,
     * [margin] with more room above and below, [mono] in a monospace face.
     */
    protected fun text(words: String, muted: Boolean = false, link: Boolean = false,
                       margin: Boolean = false, mono: Boolean = false) {
        column.addView(TextView(this).apply {
            text = words
            textSize = if (muted) 14f else 16f
            if (muted) alpha = 0.7f
            if (mono) typeface = Typeface.MONOSPACE
            if (link) Linkify.addLinks(this, Linkify.WEB_URLS)
            val room = dp(if (margin) 12 else 4)
            setPadding(0, room, 0, room)
        })
    }

    /** a line that opens another screen */
    protected fun link(words: String, to: Class<out Activity>) {
        column.addView(TextView(this).apply {
            text = "$words  ›"
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(getColor(R.color.token_orange))
            setPadding(0, dp(16), 0, dp(16))
            setOnClickListener { startActivity(Intent(this@Page, to)) }
        })
    }

    /**
     * Truncates toward zero: at density 2.625, dp(16) is 42.
     */
    fun dp(n: Int): Int = (n * resources.displayMetrics.density).toInt()

    protected fun version(): String =
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
}
