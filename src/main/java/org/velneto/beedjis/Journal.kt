package org.velneto.beedjis

import java.math.BigDecimal
import java.security.MessageDigest

/**
 * A contribution journal, read from `journal/<month>.tsv` files in the format
 * `djis-contributions 1`. Each line holds tab-separated `<date>`, `sha256:<hash>` and
 * `<euros>`. The hash is `sha256(<date> <address>)`, so a line can be matched to an
 * address but not traced back to one.
 *
 * [lines] keeps every non-blank line of every month, months in order, each numbered
 * within its month's file.
 */
class Journal {
    data class Line(val id: String, val date: String, val hash: String, val euros: String)

    val lines: List<Line>
    private val days: List<String>

    constructor(months: Map<String, String>) {
        val all = mutableListOf<Line>()
        // Sorting the month keys as strings puts every month's lines in order before any line of a
        // later month, whatever order the map came in.
        months.toSortedMap().forEach { (month, body) ->
            val rows = body.lines().filter { it.isNotBlank() }
            // An empty month passes with no lines. Otherwise the first non-blank row must be the
            // format header.
            if (rows.isNotEmpty() && rows.first() != FORMAT)
                throw IllegalArgumentException("$month: not in the format \"$FORMAT\": a newer beedjis may read it")
            // Numbering counts only non-blank rows after the header, so the first entry is #1.
            rows.drop(1).forEachIndexed { i, row ->
                val part = row.split('\t')
                // Each date must begin with its file's month, which keeps every line within its
                // month.
                if (part.size != 3 || !part[0].startsWith(month) || !part[1].startsWith(HASH))
                    throw IllegalArgumentException("$month#${i + 1}: not a line of the journal")
                all += Line("$month#${i + 1}", part[0], part[1].removePrefix(HASH), part[2])
            }
        }
        lines = all
        days = lines.map { it.date }.distinct()
    }

    /** The lines whose hash matches [address] on their date. */
    fun of(address: String): List<Line> {
        // Each distinct date is hashed once, not once per line.
        val hashes = days.associateWith { hash(it, address) }
        return lines.filter { it.hash == hashes[it.date] }
    }

    /** A held line: which line, which address holds it, what it's worth. */
    data class Held(val line: Line, val address: String, val djis: String)

    /** What [addresses] hold, with no date limit, folded through [Djis]. */
    fun held(addresses: Collection<String>): List<Held> = held(addresses.associateWith { null })

    /** [held] for several addresses at once. Each address counts the lines up to its own
     * `until` date, or all of them when that is null. */
    fun held(until: Map<String, String?>): List<Held> {
        // Addresses are trimmed and lowercased like in hash. Two keys that normalize alike
        // collapse into one, and a line matched twice keeps the later address.
        val own = until.mapKeys { it.key.trim().lowercase() }.flatMap { (addr, u) ->
            of(addr).filter { u == null || it.date <= u }.map { it to addr }
        }.toMap()
        // Lines stay in journal order, not address order. zip pairs each with the Djis.created
        // result at the same position and drops any surplus.
        val mine = lines.filter { it in own }
        return mine.zip(Djis.created(mine.map { it.date to BigDecimal(it.euros) })) { line, djis ->
            Held(line, own.getValue(line), djis)
        }
    }

    /** The newest journal date, or null when empty. */
    val until: String? get() = lines.maxOfOrNull { it.date }

    companion object {
        const val FORMAT = "# djis-contributions 1"
        private const val HASH = "sha256:"

        /** From the `journal/` paths of [tree], or null without `journal/MONTHS`. */
        fun of(tree: Registry.Tree): Journal? {
            // A month listed without a file reads as empty, so it yields no lines.
            val months = tree.read("journal/MONTHS")?.lines()?.filter { it.isNotBlank() } ?: return null
            return Journal(months.associateWith { tree.read("journal/$it.tsv") ?: "" })
        }

        /** `sha256(<date> <address>)`, lowercase hex -- what the file stores as `sha256:<hex>`. */
        fun hash(date: String, address: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest("$date ${address.trim().lowercase()}".toByteArray())
            // Each byte gives two hex digits, so the result is always 64 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
