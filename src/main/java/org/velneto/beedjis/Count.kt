package org.velneto.beedjis

import java.io.IOException
import java.security.NoSuchAlgorithmException

object Count {
    // Email address in a uid: either "Name <a@b>" or a bare addr-spec; anything else yields none.
    private val BRACKETED = Regex("""<([^<>\s]+@[^<>\s]+)>\s*$""")
    private val BARE = Regex("""^[^<>@\s]+@[^<>@\s]+$""")

    fun address(userId: String): String? {
        // Trimmed first so trailing spaces don't stop the bracketed pattern from anchoring at the
        // end of the line.
        val t = userId.trim()
        return (BRACKETED.find(t)?.groupValues?.get(1)
            ?: t.takeIf { BARE.matches(it) })?.lowercase()
    }

    data class Holder(
        val fingerprint: String,
        val eid: String?,
        val name: String?,
        val userIds: List<String>,
        val revoked: List<String> = emptyList(),
    ) {
        // Order kept so renderers can mark the first (conventionally the primary) line.
        val addresses: List<String> get() = userIds.mapNotNull { address(it) }.distinct()
        // Each address this key names: revoked lines ("<first word> <uid>") map to their greatest
        // first word; current addresses map to null and take precedence.
        val stated: Map<String, String?>
            get() = revoked
                .mapNotNull { line -> address(line.substringAfter(' '))?.to(line.substringBefore(' ')) }
                .groupBy({ it.first }, { it.second })
                .mapValues { (_, times) -> times.max() } +
                addresses.associateWith { null }
    }

    data class Group(
        val holder: Holder?,            // null = no certified holder covers these addresses
        val addresses: List<String>,
        val held: List<Journal.Held>,
    ) {
        val certified: Boolean get() = holder != null
    }

    // Fingerprints of 40 hex digits, one per line; text after '#' is ignored.
    fun fingerprints(text: String?): Set<String> = (text ?: "").lines()
        .map { it.substringBefore('#').trim().uppercase() }
        .filter { it.length == 40 && it.all { c -> c in "0123456789ABCDEF" } }
        .toSet()

    // Holders are the distinct certified keys out of `found` that state a wanted address; each
    // gets a group with its journal entries. Wanted addresses covered by no holder form one
    // further group without a holder.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun groups(journal: Journal, asked: List<String>, found: List<Holder>,
               certified: Set<String>): List<Group> {
        val wanted = asked.map { it.trim().lowercase() }.distinct()
        // Only the first holder per fingerprint is kept. The certified check uppercases because
        // fingerprints() stores uppercase.
        val holders = found.distinctBy { it.fingerprint }
            .filter { it.fingerprint.uppercase() in certified && it.stated.keys.any(wanted::contains) }
        val groups = holders.map { holder ->
            val held = journal.held(holder.stated)
            // A group's addresses also take those of its journal entries, so they count as covered
            // below.
            Group(holder, (holder.addresses + held.map { it.address }).distinct(), held)
        }
        // These are wanted addresses left out of every group. Subtracting a set keeps the asked
        // order.
        val loose = wanted - groups.flatMap { it.addresses }.toSet()
        return groups + if (loose.isEmpty()) emptyList() else listOf(Group(null, loose, journal.held(loose)))
    }
}
