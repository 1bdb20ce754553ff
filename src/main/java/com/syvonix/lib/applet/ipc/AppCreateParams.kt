/*
 * Carries an applet screen's start details across processes as a Parcelable. writeToParcel writes
 * the fields in declaration order and CREATOR reads them back in that same order, so the two lists
 * must change together. Booleans travel as 1 or 0 ints. The nullable ids come back as written,
 * while the other strings are read through orEmpty because readString is typed as nullable.
 */
package com.syvonix.lib.applet.ipc

import android.os.Parcel
import android.os.Parcelable

/**
 * What an applet screen tells the host once it is created: its process and task, the session it
 * was started in, and the applet it runs. Sent over AIDL.
 */
class AppCreateParams(
    val processId: Int,
    val taskId: Int,
    val sessionId: String?,
    val codeId: String?,
    val appId: String?,
    val appType: String,
    val appVersion: String,
    val md5: String,
    val finStoreName: String,
    val frameworkVersion: String,
    val isSingleTask: Boolean,
    val isSingleProcess: Boolean,
    val fromAppId: String?,
    val isRunningBackgroundTasks: Boolean,
    val backgroundTime: Long
) : Parcelable {

    /**
     * Each write here must keep its position against the matching read in createFromParcel, or
     * every later field is read shifted.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(processId)
        dest.writeInt(taskId)
        dest.writeString(sessionId)
        dest.writeString(codeId)
        dest.writeString(appId)
        dest.writeString(appType)
        dest.writeString(appVersion)
        dest.writeString(md5)
        dest.writeString(finStoreName)
        dest.writeString(frameworkVersion)
        dest.writeInt(if (isSingleTask) 1 else 0)
        dest.writeInt(if (isSingleProcess) 1 else 0)
        dest.writeString(fromAppId)
        dest.writeInt(if (isRunningBackgroundTasks) 1 else 0)
        dest.writeLong(backgroundTime)
    }

    /**
     * 0 means nothing in this record is a file descriptor.
     */
    override fun describeContents(): Int = 0

    /**
     * Logs only the identifying fields rather than the whole record.
     */
    override fun toString(): String =
        "AppCreateParams(appId=$appId, codeId=$codeId, pid=$processId, taskId=$taskId, sessionId=$sessionId)"

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<AppCreateParams> {
        override fun createFromParcel(source: Parcel): AppCreateParams = AppCreateParams(
            source.readInt(), source.readInt(), source.readString(), source.readString(),
            source.readString(), source.readString().orEmpty(), source.readString().orEmpty(),
            source.readString().orEmpty(), source.readString().orEmpty(), source.readString().orEmpty(),
            source.readInt() == 1, source.readInt() == 1, source.readString(), source.readInt() == 1,
            source.readLong()
        )

        override fun newArray(size: Int): Array<AppCreateParams?> = arrayOfNulls(size)
    }
}
