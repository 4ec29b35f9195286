/*
 * Draws the release-notes page: a title, then each release's notes, newest first.
 */
package org.velneto.beedjis

/**
 * Release notes, newest first.
 */
class NewsActivity : Page() {
    override fun draw() {
        setTitle(getString(R.string.news_title))
        text(getString(R.string.news_0_0_2))
        text(getString(R.string.news_0_0_1))
    }
}
