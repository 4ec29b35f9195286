/*
 * Runs Foodjis against the Keyring provider inside Robolectric, with install playing the host: it
 * signs the app and the provider package, registers the OpenPGP service and the Directory, and
 * gives bindService a KeyringService binder. The tests then check that only a provider signed like
 * the app is used, that asks share one binding and come back as Done, Ask or Failed, and that
 * certificates and address groups are read from the provider. Keyring is one shared object, so it
 * is reset before each test.
 */
package org.velneto.beedjis

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.velneto.foodjis.Directory
import org.velneto.foodjis.Keyring
import org.velneto.foodjis.KeyringService

@RunWith(RobolectricTestRunner::class)
class FoodjisTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val provider = ComponentName("org.velneto.foodjis", KeyringService::class.java.name)
    private val alex = Foodjis.Cert("3A1F5C09E2B74D68A0C31E9F7B25D4C6E8019A2B", "Alex Martin", null,
        "2027-12-31", false, listOf("Alex Martin <alex@authors.example>"), emptyList())
    // Sam moved: the old address was revoked at the end of 2025.
    private val sam = Foodjis.Cert("C2D94E7A1B3F60852E7DA49C0F1B36E5A7D28C41", "Sam Durand", "u0000",
        "2027-12-31", true, listOf("Sam Durand <sam@new.example>"),
        listOf("2025-12-31 Sam Durand <sam@authors.example>"))

    @Before
    fun keyring() {
        // Keyring outlives each test, so its keys and signing key are set afresh; a test that set
        // signKeyId would otherwise change the next one's answers.
        Keyring.certs.clear()
        Keyring.certs += listOf(alex, sam)
        Keyring.signKeyId = null
    }

    /** Installs the stand-in provider as the host would, signed by [signer]; the app is signed by 0a0b. */
    private fun install(signer: String) {
        val packages = shadowOf(app.packageManager)
        // The app's own signature, which a provider must match to be chosen.
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        packages.installPackage(PackageInfo().apply {
            packageName = provider.packageName
            signatures = arrayOf(Signature(signer))
        })
        packages.addServiceIfNotPresent(provider)
        packages.addIntentFilterForService(provider, IntentFilter(Foodjis.SERVICE))
        // Binding to the provider connects to this in-process KeyringService's binder, so asks are
        // answered without a second process.
        shadowOf(app).setComponentNameAndServiceForBindService(provider,
            Robolectric.setupService(KeyringService::class.java).onBind(Intent(Foodjis.SERVICE)))
        // The Directory is reached under this authority.
        Robolectric.setupContentProvider(Directory::class.java, "org.velneto.foodjis.directory")
    }

    /** Asks and runs the main looper until the answer arrives. */
    private fun answer(foodjis: Foodjis, request: Intent): Foodjis.Answer {
        // told is set by the callback; the loop idles the main looper, where the answer may be
        // posted, and gives up after 500 rounds of 10 ms, about five seconds.
        var told: Foodjis.Answer? = null
        foodjis.ask(request) { told = it }
        repeat(500) {
            if (told != null) return told!!
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("no answer")
    }

    @Test
    fun findsTheProviderSignedLikeTheApp() {
        install("0a0b")
        assertEquals(provider, Foodjis.whom(app))
        assertTrue(Foodjis(app).there)
    }

    @Test
    fun refusesAProviderSignedOtherwiseAndSeesNoneWithoutOne() {
        val none = Foodjis(app)
        assertFalse(none.there)
        // Without a provider an ask still ends, as Failed with the foodjis_silent text, instead of
        // never calling back.
        assertEquals(app.getString(R.string.foodjis_silent),
            (answer(none, Intent(Foodjis.CHECK_PERMISSION)) as Foodjis.Answer.Failed).says)
        install("0c0d")
        // Signer 0c0d differs from the app's 0a0b, so the provider is not chosen though it is
        // installed.
        assertNull(Foodjis.whom(app))
        assertFalse(Foodjis(app).there)
    }

    @Test
    fun asksTheProviderAndHandsBackOneAnswer() {
        install("0a0b")
        val foodjis = Foodjis(app)
        // Asked again before the binding connects: both wait for the same one.
        var early: Foodjis.Answer? = null
        foodjis.ask(Intent(Foodjis.CHECK_PERMISSION)) { early = it }
        val found = answer(foodjis, Intent(Foodjis.GET_KEY_IDS).putExtra(Foodjis.EXTRA_USER_IDS, arrayOf("sam@new.example")))
        assertArrayEquals(longArrayOf(Keyring.id(sam)), (found as Foodjis.Answer.Done).says.getLongArrayExtra(Foodjis.EXTRA_KEY_IDS))
        // No signing key yet: the provider wants the user.
        assertTrue(answer(foodjis, Intent(Foodjis.GET_SIGN_KEY_ID)) is Foodjis.Answer.Ask)
        // The provider names an unknown id in 16 hex digits.
        val refused = answer(foodjis, Intent(Foodjis.GET_KEY).putExtra(Foodjis.EXTRA_KEY_ID, 0x1234L))
        assertEquals("no key 0000000000001234", (refused as Foodjis.Answer.Failed).says)
        assertTrue(early is Foodjis.Answer.Done)
        // One binding served all four, and close lets it go.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        foodjis.close()
        assertEquals(0, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun readsACertificateFromTheDirectory() {
        install("0a0b")
        // Keyring.id takes the last 16 hex digits of the fingerprint, the id that the directory is
        // asked by.
        val cert = Foodjis(app).cert(Keyring.id(sam))!!
        // The holder carries the fingerprint, eid, name, user ids and revoked ids of the
        // directory's row.
        assertEquals(Count.Holder(sam.fingerprint, "u0000", "Sam Durand", sam.userIds, sam.revoked), cert.holder)
        assertTrue(cert.self)
        assertNull(Foodjis(app).cert(0x1234L))
    }

    @Test
    fun groupsAskedAddressesByCertifiedHolder() {
        install("0a0b")
        val foodjis = Foodjis(app)
        val carried = Carried.of(app)
        val holders = listOf(alex, sam).map { foodjis.cert(Keyring.id(it))!!.holder }
        val groups = Count.groups(carried.journal!!,
            listOf("alex@authors.example", "SAM@authors.example", "robin@members.example"), holders, carried.certified)
        // Groups follow the holders' order, and the addresses with no holder come last under null.
        assertEquals(listOf(alex.fingerprint, sam.fingerprint, null), groups.map { it.holder?.fingerprint })
        assertEquals(listOf("2025-11-04", "2025-12-02"), groups[0].held.map { it.line.date })
        // The revoked address counts up to its revocation.
        assertEquals(listOf("2025-11-18", "2025-12-30"), groups[1].held.map { it.line.date })
        assertEquals(listOf("robin@members.example"), groups[2].addresses)
        assertEquals(listOf("2025-12-09"), groups[2].held.map { it.line.date })
    }
}
