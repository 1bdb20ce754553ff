/*
 * Carries an applet's pid and app id across binder calls, writing and reading them in one fixed
 * order: the pid first, then the app id, which may be null.
 */
package com.syvonix.lib.applet.ipc

import android.os.Parcel
import android.os.Parcelable

/**
 * One applet process as the host knows it: its pid and the applet it runs. Sent over AIDL.
 */
class FinAppProcess(val processId: Int, val appId: String?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(processId)
        dest.writeString(appId)
    }

    /**
     * No file descriptors are in the contents.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FinAppProcess> {
        /**
         * Reads in the order writeToParcel writes; swapping the reads would misread both fields.
         */
        override fun createFromParcel(source: Parcel): FinAppProcess =
            FinAppProcess(source.readInt(), source.readString())

        override fun newArray(size: Int): Array<FinAppProcess?> = arrayOfNulls(size)
    }
}
