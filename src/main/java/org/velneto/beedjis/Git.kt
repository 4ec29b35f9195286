/*
 * Exposes native git operations from the beedjis-git library, which loads when the object is first
 * used; every call takes a local repository directory.
 */
package org.velneto.beedjis

object Git {
    @JvmStatic external fun clone(url: String, dir: String)

    @JvmStatic external fun update(dir: String): Boolean

    @JvmStatic external fun log(dir: String, rev: String, max: Int): Array<String>

    @JvmStatic external fun signature(dir: String, rev: String): Array<ByteArray>

    /**
     * Can return null, which callers must handle.
     */
    @JvmStatic external fun read(dir: String, rev: String, path: String): ByteArray?

    @JvmStatic external fun entry(dir: String, rev: String, path: String): String?

    @JvmStatic external fun resolve(dir: String, spec: String): String?

    init { System.loadLibrary("beedjis-git") }
}
