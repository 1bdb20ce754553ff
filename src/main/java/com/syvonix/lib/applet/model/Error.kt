/*
 * A parcelable startup error made of a code, a title and a message, passed between screens.
 */
package com.syvonix.lib.applet.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Why an applet could not start: a code, a title and a message, handed to the applet screen
 * (extra "error") so it shows the failure.
 */
class Error(val errCode: Int, val title: String, val message: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order (int, string, string) must match the read order in createFromParcel.
        dest.writeInt(errCode)
        dest.writeString(title)
        dest.writeString(message)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR because Parcelable looks up a static field of that name.
     */
    companion object CREATOR : Parcelable.Creator<Error> {
        override fun createFromParcel(source: Parcel): Error =
            Error(source.readInt(), source.readString().orEmpty(), source.readString().orEmpty())

        override fun newArray(size: Int): Array<Error?> = arrayOfNulls(size)
    }
}
