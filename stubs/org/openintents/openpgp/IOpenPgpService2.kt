/*
 * Stand-in for the OpenPGP API library's IOpenPgpService2, which no registry reachable here
 * serves: the one call that Foodjis makes, as a binder interface that works in one process
 * and across processes.
 */
package org.openintents.openpgp

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ParcelFileDescriptor

/**
 * Only execute is declared here, while the library's interface also has createOutputPipe; and the
 * request Intent is written and read bare, without the presence marker that AIDL-generated code
 * puts before a parcelable.
 */
interface IOpenPgpService2 : IInterface {
    fun execute(data: Intent, input: ParcelFileDescriptor?, pipeId: Int): Intent

    /** The provider's side: implement [execute]. */
    abstract class Stub : Binder(), IOpenPgpService2 {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != EXECUTE) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            val answer = execute(Intent.CREATOR.createFromParcel(data),
                data.readTypedObject(ParcelFileDescriptor.CREATOR), data.readInt())
            reply?.writeNoException()
            reply?.writeTypedObject(answer, 0)
            return true
        }

        /** The client's side of a provider in another process. */
        private class Proxy(private val remote: IBinder) : IOpenPgpService2 {
            override fun asBinder(): IBinder = remote

            override fun execute(data: Intent, input: ParcelFileDescriptor?, pipeId: Int): Intent {
                val out = Parcel.obtain()
                val back = Parcel.obtain()
                try {
                    out.writeInterfaceToken(DESCRIPTOR)
                    data.writeToParcel(out, 0)
                    out.writeTypedObject(input, 0)
                    out.writeInt(pipeId)
                    remote.transact(EXECUTE, out, back, 0)
                    back.readException()
                    return back.readTypedObject(Intent.CREATOR) ?: Intent()
                } finally {
                    back.recycle()
                    out.recycle()
                }
            }
        }

        companion object {
            const val DESCRIPTOR = "org.openintents.openpgp.IOpenPgpService2"
            private const val EXECUTE = IBinder.FIRST_CALL_TRANSACTION

            @JvmStatic
            fun asInterface(binder: IBinder?): IOpenPgpService2? = binder?.let {
                it.queryLocalInterface(DESCRIPTOR) as? IOpenPgpService2 ?: Proxy(it)
            }
        }
    }
}
