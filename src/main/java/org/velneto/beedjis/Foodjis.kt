/*
 * Talks to an installed OpenPGP provider app through its bound IOpenPgpService2, and reads
 * certificates from its content provider. The companion's whom picks the provider service once per
 * instance. It accepts only preferred packages whose signers match this app or the PUBLISHED
 * digests. ask queues each request through bound, which shares one ServiceConnection and hands the
 * connected service to every waiting request. exchange then runs the blocking call on a worker
 * thread and maps the result Intent to an Answer, which reaches the caller on the main thread.
 */
package org.velneto.beedjis

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.openintents.openpgp.IOpenPgpService2
import org.openintents.openpgp.OpenPgpError

class Foodjis(private val context: Context) {

    /**
     * Outcome of one request: Done carries the provider's result Intent, Ask carries the
     * PendingIntent the user must go through, and Failed carries a message.
     */
    sealed interface Answer {
        class Done(val says: Intent) : Answer
        class Ask(val screen: PendingIntent) : Answer
        class Failed(val says: String) : Answer
    }

    /**
     * Every answer is posted through this, so the caller's callback and the told flag are only
     * touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Resolved once at construction, so a provider installed or removed later is only seen by a
     * new instance; there and readKey both depend on it.
     */
    private val whom = Companion.whom(context)

    val there get() = whom != null

    /**
     * Intent for the provider's READ_KEY activity, or null when there is no provider or it has no
     * activity for that action.
     */
    val readKey: Intent?
        get() = whom?.let {
            Intent(READ_KEY).setPackage(it.packageName).takeIf { i -> i.resolveActivity(context.packageManager) != null }
        }

    /**
     * The one connection in use; it stays set from bindService until forget, including while the
     * service is disconnected and waiting to be reconnected.
     */
    private var held: ServiceConnection? = null
    /**
     * Set on connect and cleared on disconnect, so a non-null value lets bound answer at once.
     */
    private var door: IOpenPgpService2? = null
    /** Requests waiting for the held binding to connect; each is answered once. */
    private val waiting = mutableListOf<(IOpenPgpService2?) -> Unit>()

    fun ask(request: Intent, then: (Answer) -> Unit) {
        // This writes into the caller's own Intent, so the extra stays on it afterwards.
        request.putExtra(EXTRA_API_VERSION, API_VERSION)
        // Only the first answer (real or timeout) reaches the caller.
        var told = false
        fun tell(answer: Answer) {
            main.post {
                if (!told) { told = true; then(answer) }
            }
        }
        // This fires even after a real answer, where told makes it a no-op; a request dropped
        // before binding gets only this answer, after TIMEOUT.
        main.postDelayed({ tell(Answer.Failed(context.getString(R.string.foodjis_silent))) }, TIMEOUT)
        bound { door ->
            if (door == null) {
                tell(Answer.Failed(context.getString(R.string.foodjis_silent)))
                return@bound
            }
            // execute is a blocking binder call, so it runs on its own thread rather than on the
            // main thread, where the connection callbacks arrive.
            thread {
                val answer = runCatching { exchange(door, request) }.getOrElse { e ->
                    forget()
                    Answer.Failed(e.message ?: e.toString())
                }
                tell(answer)
            }
        }
    }

    private fun bound(then: (IOpenPgpService2?) -> Unit) {
        // Already connected: the callback runs at once on the caller's thread.
        door?.let { then(it); return }
        // No provider was found, so the request is answered with null right away, which ask turns
        // into Failed.
        val to = whom ?: return then(null)
        waiting += then
        // A binding already held (connecting, or to be reconnected by the system) serves this one too.
        if (held != null) return
        val link = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // Connecting hands the service to every request queued meanwhile.
                door = IOpenPgpService2.Stub.asInterface(binder); hand(door)
            }
            override fun onServiceDisconnected(name: ComponentName) { door = null }
            override fun onBindingDied(name: ComponentName) { forget() }
            // The provider returned no binder, so queued requests get null and the binding is
            // released.
            override fun onNullBinding(name: ComponentName) { hand(null); forget() }
        }
        held = link
        // If binding cannot start, the connection is dropped and queued requests get null at once.
        if (!context.bindService(Intent(SERVICE).setComponent(to), link, Context.BIND_AUTO_CREATE))
            { held = null; hand(null) }
    }

    private fun hand(door: IOpenPgpService2?) {
        // The list is copied and cleared before any callback runs, so a callback that re-enters
        // bound queues afresh instead of being called twice.
        val all = waiting.toList(); waiting.clear(); all.forEach { it(door) }
    }

    private fun forget() {
        // Errors from unbinding, such as when nothing is bound, are ignored.
        held?.runCatching { context.unbindService(this) }
        // Clearing waiting drops requests still queued, and their ask callers receive only the
        // timeout answer.
        held = null; door = null; waiting.clear()
    }

    fun close() = forget()

    private fun exchange(door: IOpenPgpService2, request: Intent): Answer {
        // No input stream is passed; the reply comes back only as the result Intent.
        val says = door.execute(request, null, 0)
        // Without this class loader, the OpenPgpError parcel in the extras could not be unpacked.
        says.setExtrasClassLoader(OpenPgpError::class.java.classLoader)
        // A missing result code counts as RESULT_CODE_ERROR and falls to the else branch.
        return when (says.getIntExtra(RESULT_CODE, RESULT_CODE_ERROR)) {
            RESULT_CODE_SUCCESS ->
                Answer.Done(says)
            RESULT_CODE_USER_INTERACTION_REQUIRED ->
                says.getParcelableExtra<PendingIntent>(RESULT_INTENT)?.let { Answer.Ask(it) }
                    ?: Answer.Failed("a screen was announced and none was given")
            else -> Answer.Failed(says.getParcelableExtra<OpenPgpError>(RESULT_ERROR)?.message ?: "refused")
        }
    }

    /**
     * Returns null when there is no provider, no matching row, or any failure while querying or
     * reading the row.
     */
    fun cert(keyId: Long): Cert? {
        val packageName = whom?.packageName ?: return null
        return runCatching {
            // Certificates are served by the provider's content directory.
            val uri = "content://${packageName}.directory"
            // The key id becomes 16 zero-padded upper-case hex digits, so 26L gives
            // cert/000000000000001A. Columns are read by position, and userIds and the optional
            // seventh column, revoked, are newline-separated with blank entries dropped.
            context.contentResolver.query(Uri.parse("$uri/cert/%016X".format(keyId)),
                null, null, null, null)?.use { c ->
                if (!c.moveToFirst()) null else Cert(
                    fingerprint = c.getString(0),
                    name = c.getString(1),
                    eid = c.getString(2),
                    validity = c.getString(3),
                    self = c.getInt(4) == 1,
                    userIds = (c.getString(5) ?: "").split("\n").filter { it.isNotEmpty() },
                    revoked = if (c.columnCount > 6) (c.getString(6) ?: "")
                        .split("\n").filter { it.isNotEmpty() } else emptyList()
                )
            }
        }.getOrNull()
    }

    class Cert(
        val fingerprint: String, val name: String, val eid: String?,
        val validity: String, val self: Boolean, val userIds: List<String>,
        val revoked: List<String>
    ) {
        /**
         * A new Holder is built from the certificate's fields on each access.
         */
        val holder get() = Count.Holder(fingerprint, eid, name, userIds, revoked)
    }

    companion object {
        /**
         * Used both as the intent action to find provider services and to bind to the chosen one.
         */
        const val SERVICE = "org.openintents.openpgp.IOpenPgpService2"
        /**
         * Milliseconds that ask waits before answering Failed.
         */
        private const val TIMEOUT = 20_000L
        const val CHECK_PERMISSION = "org.openintents.openpgp.action.CHECK_PERMISSION"
        const val GET_KEY = "org.openintents.openpgp.action.GET_KEY"
        const val GET_KEY_IDS = "org.openintents.openpgp.action.GET_KEY_IDS"
        const val GET_SIGN_KEY_ID = "org.openintents.openpgp.action.GET_SIGN_KEY_ID"

        const val EXTRA_API_VERSION = "api_version"
        const val EXTRA_KEY_IDS = "key_ids"
        const val EXTRA_KEY_ID = "key_id"
        const val EXTRA_SIGN_KEY_ID = "sign_key_id"
        const val EXTRA_USER_IDS = "user_ids"
        const val EXTRA_FINGERPRINT = "fingerprint"

        /**
         * Sent with every request under EXTRA_API_VERSION.
         */
        const val API_VERSION = 12

        /**
         * Extra in the provider's result Intent that holds one of the RESULT_CODE_ values.
         */
        const val RESULT_CODE = "result_code"
        const val RESULT_INTENT = "intent"
        const val RESULT_ERROR = "error"
        const val RESULT_CODE_ERROR = 0
        const val RESULT_CODE_SUCCESS = 1
        const val RESULT_CODE_USER_INTERACTION_REQUIRED = 2

        const val READ_KEY = "org.velneto.foodjis.action.READ_KEY"

        private const val FOODJIS = "org.velneto.foodjis"
        private const val FOODJIS_DEV = "org.velneto.foodjis.dev"

        /**
         * Lower-case hex SHA-256 digests, in the form signers returns, accepted for a provider not
         * signed like this app.
         */
        private val PUBLISHED = setOf(
            "e3e821b545c5a770092a646cead316248b98b87aa25a005f3c8c6d78ff0580eb"
        )

        /**
         * Returns the provider service, or null. A build whose package ends in .dev also accepts
         * the dev provider and ranks it first. With both installed and accepted, indexOf gives 0
         * for the dev one, so minByOrNull picks it.
         */
        fun whom(context: Context): ComponentName? {
            val dev = context.packageName
                .endsWith(".dev")
            val preferred = if (dev) listOf(FOODJIS_DEV, FOODJIS) else listOf(FOODJIS)
            val pm = context.packageManager
            return pm.queryIntentServices(Intent(SERVICE), 0)
                .map { it.serviceInfo }
                .filter { it.packageName in preferred }
                .filter { info ->
                    if (pm.checkSignatures(context.packageName, info.packageName) ==
                        PackageManager.SIGNATURE_MATCH) return@filter true
                    // A provider not signed like this app needs a non-empty signer set wholly
                    // inside PUBLISHED, so the empty set from a failed lookup is rejected.
                    signers(pm, info.packageName)
                        .let { it.isNotEmpty() && it.all { s -> s in PUBLISHED } }
                }
                .minByOrNull { preferred.indexOf(it.packageName) }
                ?.let { ComponentName(it.packageName, it.name) }
        }

        /**
         * Gives the hex SHA-256 of each signing certificate of pkg, and an empty set if any lookup
         * step throws.
         */
        private fun signers(pm: PackageManager, pkg: String): Set<String> = runCatching {
            val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo ?: return emptySet()
                // With a single signer, the last history entry is the current certificate, so a
                // rotated key is judged by its newest certificate.
                if (info.hasMultipleSigners()) info.apkContentsSigners.toList()
                else info.signingCertificateHistory.lastOrNull()?.let { listOf(it) } ?: emptyList()
            } else {
                // Before Android P only the deprecated signatures list is available.
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures?.toList() ?: emptyList()
            }
            // Each 32-byte digest becomes 64 lower-case hex characters.
            sigs.map { sig ->
                MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            }.toSet()
        }.getOrDefault(emptySet<String>())
    }
}
