/*
 * Stand-in for the Foodjis app, the OpenPGP provider that org.velneto.beedjis.Foodjis talks to,
 * which can't be had here: a keyring that whoever installs the stand-in fills, the bound service
 * that answers from it, and the directory that serves its certificates.
 */
package org.velneto.foodjis

import android.app.PendingIntent
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.IBinder
import android.os.ParcelFileDescriptor
import org.openintents.openpgp.IOpenPgpService2
import org.openintents.openpgp.OpenPgpError
import org.velneto.beedjis.Foodjis
import org.velneto.beedjis.Foodjis.Companion.RESULT_CODE
import org.velneto.beedjis.Foodjis.Companion.RESULT_CODE_ERROR
import org.velneto.beedjis.Foodjis.Companion.RESULT_CODE_SUCCESS
import org.velneto.beedjis.Foodjis.Companion.RESULT_CODE_USER_INTERACTION_REQUIRED

object Keyring {
    /** the keys that the provider holds */
    val certs = mutableListOf<Foodjis.Cert>()

    /** the key that signs; null until the user picks one */
    var signKeyId: Long? = null

    /** a key's id: the last 16 hex digits of its fingerprint */
    fun id(cert: Foodjis.Cert): Long = cert.fingerprint.takeLast(16).toULong(16).toLong()

    fun find(keyId: Long) = certs.find { id(it) == keyId }
}

/** The provider's OpenPGP service, answering from the [Keyring]. */
class KeyringService : Service() {
    override fun onBind(intent: Intent): IBinder = object : IOpenPgpService2.Stub() {
        override fun execute(data: Intent, input: ParcelFileDescriptor?, pipeId: Int) = answer(data)
    }

    private fun answer(data: Intent): Intent {
        val done = Intent().putExtra(RESULT_CODE, RESULT_CODE_SUCCESS)
        return when (data.action) {
            Foodjis.CHECK_PERMISSION -> done
            Foodjis.GET_KEY_IDS -> {
                val asked = data.getStringArrayExtra(Foodjis.EXTRA_USER_IDS).orEmpty()
                val ids = Keyring.certs.filter { cert ->
                    cert.userIds.any { uid -> asked.any { uid.contains(it, ignoreCase = true) } }
                }.map(Keyring::id)
                if (ids.isEmpty()) failed("no key for ${asked.joinToString()}")
                else done.putExtra(Foodjis.EXTRA_KEY_IDS, ids.toLongArray())
            }
            Foodjis.GET_KEY -> data.getLongExtra(Foodjis.EXTRA_KEY_ID, 0).let {
                if (Keyring.find(it) == null) failed("no key %016X".format(it)) else done
            }
            // Without a signing key, the user is asked to pick one.
            Foodjis.GET_SIGN_KEY_ID -> Keyring.signKeyId?.let { done.putExtra(Foodjis.EXTRA_SIGN_KEY_ID, it) }
                ?: Intent().putExtra(RESULT_CODE, RESULT_CODE_USER_INTERACTION_REQUIRED)
                    .putExtra(Foodjis.RESULT_INTENT, PendingIntent.getActivity(this, 0,
                        Intent(data.action).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE))
            else -> failed("not served: ${data.action}")
        }
    }

    private fun failed(why: String) = Intent()
        .putExtra(RESULT_CODE, RESULT_CODE_ERROR).putExtra(Foodjis.RESULT_ERROR, OpenPgpError(why))
}

/** The provider's directory: `cert/<key id in 16 hex digits>` gives that key's one row. */
class Directory : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val rows = MatrixCursor(arrayOf("fingerprint", "name", "eid", "validity", "self", "user_ids", "revoked"))
        val id = uri.pathSegments.takeIf { it.size == 2 && it[0] == "cert" && it[1].length == 16 }
            ?.get(1)?.toULongOrNull(16)?.toLong()
        id?.let(Keyring::find)?.let {
            rows.addRow(arrayOf<Any?>(it.fingerprint, it.name, it.eid, it.validity, if (it.self) 1 else 0,
                it.userIds.joinToString("\n"), it.revoked.joinToString("\n")))
        }
        return rows
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
