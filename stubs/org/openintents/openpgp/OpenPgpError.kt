/*
 * Stand-in for the OpenPGP API library's OpenPgpError, which no registry reachable here
 * serves: the error a provider hands back, with its message.
 */
package org.openintents.openpgp

import android.os.Parcel
import android.os.Parcelable

class OpenPgpError(val message: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(message)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OpenPgpError> {
            override fun createFromParcel(source: Parcel) = OpenPgpError(source.readString())
            override fun newArray(size: Int) = arrayOfNulls<OpenPgpError>(size)
        }
    }
}
