package org.velneto.beedjis

/** The about screen: what Beedjis is, the authors, and the source. */
class AboutActivity : Page() {
    override fun draw() {
        setTitle(getString(R.string.about_version, version()))
        text(getString(R.string.about_what))
        heading(getString(R.string.about_copyright))
        // Names and addresses are literal text, not string resources, so they read the same in
        // every language.
        text(
            "Alex Martin (u0000000000000000000000000_00.00-000.00) " +
                "<alex@authors.example>\n" +
                "Sam Durand (u0000000000000.000e_00.00_000.00) <sam@authors.example>")
        heading(getString(R.string.about_licence))
        text(getString(R.string.about_licence_body))
        text(getString(R.string.about_source), link = true)
    }
}
