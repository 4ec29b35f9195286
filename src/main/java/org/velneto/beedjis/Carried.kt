package org.velneto.beedjis

import android.content.Context
import java.io.IOException

/**
 * The registry carried in the application's assets. The journal and the
 * certified set are loaded lazily.
 */
class Carried private constructor(context: Context) {
    val tree: Registry.Tree = Registry.Tree { path ->
        try {
            context.assets.open(path).use {
                it.readBytes().toString(Charsets.UTF_8)
            }
        } catch (e: IOException) {
            // A missing asset reads as null rather than throwing.
            null
        }
    }

    /** The journal read from the carried tree. */
    val journal: Journal? by lazy { Journal.of(tree) }

    /** The fingerprints of the Certified council, read from `journal/certified`. */
    val certified: Set<String> by lazy {
        Count.fingerprints(tree.read("journal/certified"))
    }

    companion object {
        @Volatile
        private var registry: Carried? = null

        fun of(context: Context): Carried = registry ?: synchronized(this) {
            // Holding the application context keeps this process-wide instance from pinning an
            // activity.
            registry ?: Carried(context.applicationContext).also { registry = it }
        }
    }
}
