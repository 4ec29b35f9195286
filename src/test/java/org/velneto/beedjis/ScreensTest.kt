/*
 * Opens each screen with Robolectric and checks what it shows against the journal carried in the
 * build: the journal by month, the yearly statistics, the theme preference and the recreation of
 * pages, the About and News pages, and the row's menu and flicks. The top-level views and shown
 * flatten a screen's view tree depth first, each parent before its children, and collect the text
 * views' texts in that order. started reads the next intent from the page's shadow, which consumes
 * it, so a later call sees only what was started after.
 */
package org.velneto.beedjis

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem

/** The views of a screen, in the order it shows them. */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** The views of a screen's content. */
fun views(page: Activity): List<View> = views(page.findViewById<View>(android.R.id.content)!!)

/** The texts that a screen shows, in order. */
fun shown(page: Activity): List<String> = views(page).filterIsInstance<TextView>().map { it.text.toString() }

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup runs the activity through create, start and resume, so its views are laid out.
     */
    private inline fun <reified A : Activity> open() = Robolectric.buildActivity(A::class.java).setup()

    /** The screen that [page] started last, and how. */
    private fun started(page: Activity): Intent? = shadowOf(page).nextStartedActivity

    @Test
    fun journalShowsEveryLineByMonthNewestFirst() {
        val texts = shown(open<JournalActivity>().get())
        assertEquals("Journal held up to 2026-01-06", texts[1])
        // Totals are summed per month with thousands commas and two decimals, newest month first.
        assertEquals(listOf("2026-01: 1 contribution, 30.00 €", "2025-12: 3 contributions, 1,019.25 €",
            "2025-11: 2 contributions, 25.50 €"), texts.filter { Regex("^\\d{4}-\\d\\d: ").containsMatchIn(it) })
        // Lines are numbered from #1 within their month and listed oldest first inside it.
        assertEquals(listOf("#1  2026-01-06", "#1  2025-12-02", "#2  2025-12-09", "#3  2025-12-30",
            "#1  2025-11-04", "#2  2025-11-18"), texts.filter { it.startsWith("#") })
        assertTrue("ef1918d1052b…" in texts && "1,000.00" in texts)
    }

    @Test
    fun journalWithoutMonthsShowsOnlyTheNote() {
        // A registry whose tree holds no journal/MONTHS, as a build without a journal carries.
        val none = Carried::class.java.getDeclaredConstructor(android.content.Context::class.java)
            .apply { isAccessible = true }
            .newInstance(object : ContextWrapper(app) {
                override fun getAssets() = Resources.getSystem().assets
            })
        val registry = Carried::class.java.getDeclaredField("registry").apply { isAccessible = true }
        // registry is static, hence the null receiver; the finally sets it back to null so that
        // later tests don't get the empty one.
        registry.set(null, none)
        try {
            assertEquals(listOf("No journal is carried in this build."), shown(open<JournalActivity>().get()))
        } finally {
            registry.set(null, null)
        }
    }

    @Test
    fun statsCountYearsAndCertifiedMembers() {
        val texts = shown(open<StatsActivity>().get())
        val table = texts.indexOf("Year")
        // Twelve cells from the Year header: 2025 holds 2 + 3 = 5 lines and 25.50 + 1,019.25 =
        // 1,044.75 €, and all years add 2026's one line of 30.00 for 6 and 1,074.75.
        assertEquals(listOf("Year", "Count", "Euros", "2025", "5", "1,044.75", "2026", "1", "30.00",
            "All years", "6", "1,074.75"), texts.subList(table, table + 12))
        assertTrue("2 certified members" in texts)
    }

    @Test
    fun preferencesStoreTheThemeAndLeadToAboutAndNews() {
        val screen = open<ConfActivity>()
        val page = screen.get()
        assertTrue("English" in shown(page))
        assertEquals(listOf("Dark", "System", "Light"), buttons(page).map { it.text.toString() })
        // Nothing stored: SYSTEM's button is the tinted one.
        assertEquals(listOf(false, true, false), tinted(page))
        // The click's effect runs on the main looper; afterwards the controller holds a new page,
        // with Dark tinted.
        buttons(page)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Night.Mode.DARK, Night.mode(app))
        val again = screen.get()
        assertNotSame(page, again)
        assertEquals(listOf(true, false, false), tinted(again))

        views(again).first { (it as? TextView)?.text == "News  ›" }.performClick()
        assertEquals(NewsActivity::class.java.name, started(again)?.component?.className)
        views(again).first { (it as? TextView)?.text == "Beedjis 0.0.2  ›" }.performClick()
        assertEquals(AboutActivity::class.java.name, started(again)?.component?.className)
    }

    private fun buttons(page: Activity) = views(page).filterIsInstance<Button>()

    /**
     * The tinted button, the one whose background tint is token_orange, marks the stored mode.
     */
    private fun tinted(page: Activity) =
        buttons(page).map { it.backgroundTintList?.defaultColor == page.getColor(R.color.token_orange) }

    @Test
    fun nightModeLaysPagesOutAndRecreatesThemOnReturn() {
        // Only the night bits of uiMode.
        fun night(page: Activity) = page.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        Night.mode(app, Night.Mode.DARK)
        val screen = open<NewsActivity>()
        val left = screen.get()
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night(left))
        // The mode changes while the page is stopped; coming back, the page is recreated with the
        // light configuration.
        screen.pause().stop()
        Night.mode(app, Night.Mode.LIGHT)
        screen.restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(left, screen.get())
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night(screen.get()))
    }

    @Test
    fun aboutAndNewsTellVersionSourceAndNews() {
        val about = open<AboutActivity>().get()
        assertEquals("Beedjis 0.0.2", about.title.toString())
        val source = views(about).filterIsInstance<TextView>()
            .first { it.text.startsWith("Source") }.text as Spanned
        assertEquals(listOf("https://velneto.example/beedjis"),
            source.getSpans(0, source.length, URLSpan::class.java).map { it.url })
        val news = shown(open<NewsActivity>().get())
        // Each news entry starts with its version before a colon, newest first.
        assertEquals(listOf("0.0.2", "0.0.1"), news.map { it.substringBefore(':') })
        // The up arrow closes a page outside the row.
        assertTrue(about.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(about.isFinishing)
    }

    @Test
    fun rowMenuOpensItsScreensAndFlicksOpenNeighbours() {
        val journal = open<JournalActivity>().get()
        val menu = RoboMenu(journal)
        journal.onCreateOptionsMenu(menu)
        assertEquals(listOf("Journal", "Statistics", "Preferences"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertTrue(journal.onOptionsItemSelected(menu.getItem(2)))
        val picked = started(journal)!!
        assertEquals(ConfActivity::class.java.name, picked.component?.className)
        // Brought back to the front rather than stacked again.
        assertTrue(picked.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        // Id 99 falls past the three row items, so no screen opens and the item is refused.
        assertFalse(journal.onOptionsItemSelected(RoboMenuItem(99)))

        // To the left: the next screen.
        assertTrue(flick(journal, 300f, 50f))
        assertEquals(StatsActivity::class.java.name, started(journal)?.component?.className)
        // To the right from the first screen: nothing.
        assertTrue(flick(journal, 50f, 300f))
        assertNull(started(journal))
        // A tap is no flick.
        flick(journal, 100f, 100f)
        assertNull(started(journal))
        // To the right from the second screen: the one before.
        val stats = open<StatsActivity>().get()
        assertTrue(flick(stats, 50f, 300f))
        assertEquals(JournalActivity::class.java.name, started(stats)?.component?.className)
    }

    /** A touch from [from] to [to] across the page; what the page made of its end. */
    private fun flick(page: Activity, from: Float, to: Float): Boolean {
        // Both events share y = 200 and a down time of 0; the up event comes 50 ms later.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 200f, 0))
        return page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to, 200f, 0))
    }
}
