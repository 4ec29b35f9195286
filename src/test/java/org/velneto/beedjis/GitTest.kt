/*
 * Checks Git against repositories made with the git command in a temporary folder: a working
 * repository on branch main is cloned into a bare one, which is then read, resolved, logged and
 * fast-forwarded after new commits upstream. Signed commits are written by hand with git
 * hash-object. Failures must come as GitException with a code, while paths, refs and objects that
 * aren't there give null.
 */
package org.velneto.beedjis

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Git over the native library, on repositories that the git command makes. */
class GitTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Runs git -C dir with args, writes input to its stdin and gives its trimmed stdout; a nonzero
     * exit fails with git's stderr.
     */
    private fun git(dir: File, vararg args: String, input: String = ""): String {
        val run = ProcessBuilder(listOf("git", "-C", dir.path) + args).apply {
            // Author and committer name and email come from the environment, so commits need no
            // git configuration.
            environment() += listOf("NAME", "EMAIL").flatMap { field ->
                listOf("AUTHOR", "COMMITTER").map { "GIT_${it}_$field" to if (field == "NAME") "Alex" else "alex@authors.example" }
            }
        }.start()
        // Stdin is closed even when empty, so a command that reads it, as hash-object --stdin
        // does, sees its end.
        run.outputStream.use { it.write(input.toByteArray()) }
        val out = run.inputStream.readBytes().toString(Charsets.UTF_8).trim()
        check(run.waitFor() == 0) { "git ${args.toList()}: " + run.errorStream.readBytes().toString(Charsets.UTF_8) }
        return out
    }

    private fun upstream() = tmp.newFolder().also { git(it, "init", "-q", "-b", "main") }

    private fun commit(repo: File, path: String, text: String): String {
        File(repo, path).apply { parentFile.mkdirs() }.writeText(text)
        git(repo, "add", "-A")
        git(repo, "commit", "-q", "-m", "add $path")
        return git(repo, "rev-parse", "HEAD")
    }

    @Test
    fun clonesReadsAndUpdates() {
        val up = upstream()
        val first = commit(up, "journal/MONTHS", "2024-07\n")
        val bare = File(tmp.root, "bare.git").path
        Git.clone(up.path, bare)
        assertEquals("2024-07\n", Git.read(bare, "HEAD", "journal/MONTHS")!!.toString(Charsets.UTF_8))
        // entry gives the object id at a path of a branch, for a blob as for a tree, as rev-parse
        // HEAD:path does.
        assertEquals(git(up, "rev-parse", "HEAD:journal/MONTHS"), Git.entry(bare, "main", "journal/MONTHS"))
        assertEquals(git(up, "rev-parse", "HEAD:journal"), Git.entry(bare, "main", "journal"))
        assertEquals(first, Git.resolve(bare, "main"))
        val second = commit(up, "journal/2024-07.tsv", "${Journal.FORMAT}\n")
        // true when the fetch moved the branch, false when there was nothing new.
        assertTrue(Git.update(bare))
        assertFalse(Git.update(bare))
        assertEquals(second, Git.resolve(bare, "HEAD"))
        // Newest first, at most the given count.
        assertArrayEquals(arrayOf(second, first), Git.log(bare, "HEAD", 10))
        assertArrayEquals(arrayOf(second), Git.log(bare, "HEAD", 1))
    }

    @Test
    fun givesACommitsSignatureAndWhatItSigns() {
        val repo = upstream()
        val plain = commit(repo, "journal/MONTHS", "2024-07\n")
        val head = "tree ${git(repo, "rev-parse", "HEAD^{tree}")}\nparent $plain\n" +
            "author Alex <alex@authors.example> 1720000000 +0000\ncommitter Alex <alex@authors.example> 1720000000 +0000\n"
        val signature = "-----BEGIN PGP SIGNATURE-----\n\niQEzBAABCAAdFiEE\n-----END PGP SIGNATURE-----"
        // Continuation lines of the gpgsig header begin with a blank, hence the replace; the
        // commit is written as an object, not signed by git.
        val signed = git(repo, "hash-object", "-t", "commit", "-w", "--stdin",
            input = head + "gpgsig " + signature.replace("\n", "\n ") + "\n\nsigned\n")
        val (sig, data) = Git.signature(repo.path, signed).map { it.toString(Charsets.UTF_8) }
        assertEquals(signature, sig.trimEnd())
        // What is signed is the commit text with the gpgsig header taken out, the blank line and
        // the message kept.
        assertEquals(head + "\nsigned\n", data)
        assertEquals(0, Git.signature(repo.path, plain).size)
    }

    @Test
    fun failsWithGitExceptionAndGivesNullForWhatIsNotThere() {
        val missing = assertThrows(GitException::class.java) {
            Git.clone(File(tmp.root, "none").path, File(tmp.root, "clone.git").path)
        }
        assertTrue(missing.code < 0 && !missing.message.isNullOrEmpty())
        val up = upstream()
        commit(up, "journal/MONTHS", "2024-07\n")
        val bare = File(tmp.root, "bare.git").path
        Git.clone(up.path, bare)
        assertNull(Git.read(bare, "HEAD", "journal/none"))
        // journal is a tree, not a file, so read gives null, as for a missing path.
        assertNull(Git.read(bare, "HEAD", "journal"))
        assertNull(Git.entry(bare, "HEAD", "journal/none"))
        assertNull(Git.resolve(bare, "nothing"))
        // Upstream rewritten: HEAD's branch can't be fast-forwarded.
        git(up, "commit", "-q", "--amend", "-m", "rewritten")
        assertEquals(-11, assertThrows(GitException::class.java) { Git.update(bare) }.code)
    }
}
