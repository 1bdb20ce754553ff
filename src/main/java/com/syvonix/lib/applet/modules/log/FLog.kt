/*
 * Wraps logcat for the SDK: every write is gated by the shared enableLog switch, and its tag gets
 * a common prefix. init derives level from the host config. The write methods check only
 * enableLog, so level takes effect only where callers read it through getLogLevel.
 * zipCurrentAppLogFile builds on getLogFiles; while that returns an empty list, it stops at its
 * empty check and returns false.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.client.FinAppConfig
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The SDK's logger: writes to logcat under the SDK's tag prefix while logging is enabled.
 */
object FLog {

    /**
     * Prepended to every tag, so the tag "ImageLoader" appears in logcat as
     * "FinApplet-ImageLoader".
     */
    private const val PREFIX = "FinApplet-"

    @JvmStatic
    var enableLog = true

    /** The lowest level worth writing (android.util.Log values); callers check it before costly lines. */
    private var level = Log.VERBOSE

    @JvmStatic
    fun isEnableLog(): Boolean = enableLog

    @JvmStatic
    fun getLogLevel(): Int = level

    /** The log files kept for the applet [appId]: none, as this logger writes to logcat only. */
    @JvmStatic
    fun getLogFiles(appId: String?): List<File> = emptyList()

    /** Zips the log files of the applet [appId] ([getLogFiles]) into [file]; false when there are none or zipping failed. */
    @JvmStatic
    fun zipCurrentAppLogFile(appId: String?, file: File): Boolean {
        val logs = getLogFiles(appId)
        if (logs.isEmpty()) return false
        return try {
            // use closes the zip stream even when a copy throws; on the normal path, closing
            // writes the archive's central directory.
            ZipOutputStream(file.outputStream()).use { zip ->
                logs.forEach { log ->
                    zip.putNextEntry(ZipEntry(log.name))
                    // Each log gets its own entry, named by its file name. Two logs with the same
                    // name would make putNextEntry throw a duplicate-entry ZipException, which is
                    // caught below as a failure.
                    log.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            true
        } catch (e: Exception) {
            // The failure is logged through this logger, so it appears only while enableLog is
            // true.
            e("FLog", "zip logs failed", e)
            false
        }
    }

    /** Sets the applet screen's logging up: a host in debug mode logs every level, others from info up. */
    @JvmStatic
    fun init(context: Context, appId: String?, config: FinAppConfig) {
        // Log.VERBOSE is 2 and Log.INFO is 4, so a non-debug host reports level 4 and callers skip
        // debug and verbose lines.
        level = if (config.isDebugMode) Log.VERBOSE else Log.INFO
        i("init", "applet $appId logs from level $level in ${context.packageName}")
    }

    @JvmStatic
    fun d(tag: String, msg: String?) {
        // A null msg is written as an empty string, because android.util.Log rejects a null
        // message.
        if (enableLog) Log.d(PREFIX + tag, msg ?: "")
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        if (enableLog) Log.i(PREFIX + tag, msg ?: "")
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String?, tr: Throwable? = null) {
        if (enableLog) Log.w(PREFIX + tag, msg ?: "", tr)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String?, tr: Throwable? = null) {
        if (enableLog) Log.e(PREFIX + tag, msg ?: "", tr)
    }
}
