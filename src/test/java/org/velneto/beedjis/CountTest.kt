/*
 * Checks the counting rules on texts built in memory: Journal matches lines to addresses by a hash
 * of date and address and cuts them off at an address's date, Stingynalty and Djis turn euros into
 * djis, and Journal, Stingynalty and Count refuse malformed input with IllegalArgumentException
 * and exact messages. A journal is a map from month to that month's text, which starts with the
 * format line.
 */
package org.velneto.beedjis

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CountTest {
    /**
     * A tab-separated journal line whose middle field is the sha256: hash of its date and address,
     * so the journal can match it to that address.
     */
    private fun line(date: String, address: String, euros: String) =
        "$date\tsha256:${Journal.hash(date, address)}\t$euros"

    private fun refused(make: () -> Unit): String? = assertThrows(IllegalArgumentException::class.java, make).message

    @Test
    fun heldMatchesLinesByHashUpToEachAddressDate() {
        val journal = Journal(mapOf(
            "2024-08" to "${Journal.FORMAT}\n${line("2024-08-01", "a@x.example", "1024")}\n",
            "2024-07" to "${Journal.FORMAT}\n${line("2024-07-02", "a@x.example", "1023")}\n\n" +
                "${line("2024-07-09", "b@x.example", "5")}\n"))
        val held = journal.held(mapOf(" A@x.example" to null, "b@x.example" to "2024-07-08"))
        assertEquals(listOf("2024-07#1", "2024-08#1"), held.map { it.line.id })
        assertEquals(listOf("a@x.example", "a@x.example"), held.map { it.address })
        // log2(1024) / 1.005, then log2(2048) / 1.005² less what came before
        assertEquals(listOf("9.950248", "0.940571"), held.map { it.djis })
        assertEquals("2024-07-09", journal.held(listOf("b@x.example")).single().line.date)
    }

    @Test
    fun stingynaltyAndDjisFollowTheirExamples() {
        assertEquals(1.0, Stingynalty.SINCE_2024.of("2024-06"), 1e-12)
        assertEquals(1.005, Djis.stingynalty("2024-07"), 1e-12)
        val raised = Stingynalty("${Stingynalty.FORMAT}  # rules\n2024-07 - 1.005\n2026-01 2.00 1.03\n")
        // After 2026-01 sets 2.00, each later month multiplies by 1.03: 2.06 in 2026-02, then 2.00
        // × 1.03² = 2.1218 in 2026-03.
        assertEquals(2.1218, raised.of("2026-03"), 1e-9)
        val one = Stingynalty("${Stingynalty.FORMAT}\n2000-01 1 1\n")
        // With a rate of 1 that never rises, 1023 € give log2(1023 + 1) = 10, and another 1024 €
        // give log2(2048) − 10 = 1.
        assertEquals(listOf("10.000000", "1.000000"),
            Djis.created(listOf("2024-01" to BigDecimal(1023), "2024-02" to BigDecimal(1024)), one))
    }

    @Test
    fun journalRefusesWhatIsNotItsFormat() {
        assertEquals("2024-07: not in the format \"${Journal.FORMAT}\": a newer beedjis may read it",
            refused { Journal(mapOf("2024-07" to "# djis-contributions 2\n")) })
        // a date outside its month, and a line without its hash
        assertEquals("2024-07#2: not a line of the journal", refused {
            Journal(mapOf("2024-07" to "${Journal.FORMAT}\n${line("2024-07-01", "a@x.example", "1")}\n" +
                line("2024-08-01", "a@x.example", "1")))
        })
        assertEquals("2024-07#1: not a line of the journal",
            refused { Journal(mapOf("2024-07" to "${Journal.FORMAT}\n2024-07-01\tabc\t1")) })
        assertNull(Journal.of { null })
    }

    @Test
    fun stingynaltyRefusesWhatIsNotItsFormat() {
        assertEquals("STINGYNALTY: not in the format \"velneto-stingynalty 1\": a newer beedjis may read it",
            refused { Stingynalty("velneto-stingynalty 2\n") })
        // A month past 12, a change of only two fields and a month that repeats the one before are
        // each refused.
        assertEquals("STINGYNALTY: not a change: 2024-13 - 1.005",
            refused { Stingynalty("${Stingynalty.FORMAT}\n2024-13 - 1.005\n") })
        assertEquals("STINGYNALTY: not a change: 2024-07 1.005",
            refused { Stingynalty("${Stingynalty.FORMAT}\n2024-07 1.005\n") })
        assertEquals("STINGYNALTY: the months do not rise",
            refused { Stingynalty("${Stingynalty.FORMAT}\n2024-07 - 1.005\n2024-07 2 1\n") })
    }

    @Test
    fun addressesAndFingerprintsAreReadStrictly() {
        assertEquals("alex@authors.example", Count.address("Alex Martin <Alex@Authors.example>  "))
        assertEquals("sam@authors.example", Count.address(" sam@authors.example"))
        assertNull(Count.address("Alex Martin (no address)"))
        assertNull(Count.address("Alex <not an address>"))
        // Of these lines only the lowercase 40-digit one is kept, in capitals, with its # comment
        // dropped; the short, non-hex and 42-digit ones are left out.
        assertEquals(setOf("3A1F5C09E2B74D68A0C31E9F7B25D4C6E8019A2B"), Count.fingerprints(
            "# the council\n3a1f5c09e2b74d68a0c31e9f7b25d4c6e8019a2b  # Alex\n3A1F\n" +
                "ZZ1F5C09E2B74D68A0C31E9F7B25D4C6E8019A2B\n3A1F5C09E2B74D68A0C31E9F7B25D4C6E8019A2B00\n"))
        assertEquals(emptySet<String>(), Count.fingerprints(null))
    }
}
