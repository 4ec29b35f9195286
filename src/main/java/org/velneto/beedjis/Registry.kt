package org.velneto.beedjis

/** A registry of journal files. */
object Registry {
    /** Reads a file of the registry by its path; null when there is none. */
    fun interface Tree {
        fun read(path: String): String?
    }
}
