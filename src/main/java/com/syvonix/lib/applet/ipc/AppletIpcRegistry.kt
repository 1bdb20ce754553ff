/*
 * Keeps the applets the host has started in two concurrent maps, one keyed by app id and one by
 * code id, both pointing at the same record. AppletProcessStarter fills them through register when
 * a screen opens without an error, unregister clears both maps, and the lookups can read them from
 * any thread. A record holds only the store name, the framework version and the application
 * context, and finds the applet process's pid when asked.
 */
package com.syvonix.lib.applet.ipc

import android.app.ActivityManager
import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The host's record of the applets it has started in the applet process, by app id and by code
 * id: which store and framework each runs on, and that process while it runs.
 */
object AppletIpcRegistry {

    /**
     * The two maps share record instances, so an applet has one record whichever id it is found
     * by.
     */
    private val byAppId = ConcurrentHashMap<String, AppletProcessInfo>()
    /**
     * Holds entries only for applets whose code id is present and not empty.
     */
    private val byCodeId = ConcurrentHashMap<String, AppletProcessInfo>()

    /**
     * This host process's session, handed to each applet screen it starts; a screen whose session
     * differs was started by an earlier host process.
     */
    val sessionId: String = UUID.randomUUID().toString()

    /**
     * One started applet.
     */
    class AppletProcessInfo(
        private val context: Context,
        private val finStoreName: String,
        private val frameworkVersion: String
    ) {
        fun getFinStoreName(): String = finStoreName

        fun getFrameworkVersion(): String = frameworkVersion

        /**
         * The pid of the applet process (the app's process named with
         * [FinAppClient.APPLET_PROCESS_SUFFIX]), or 0 when it is not running.
         */
        fun getProcessId(): Int {
            // Gives 0 when the system returns no ActivityManager.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0
            val name = context.packageName + FinAppClient.APPLET_PROCESS_SUFFIX
            // The pid is read from the running processes on each call, so it shows whether the
            // process runs now; a null process list also gives 0.
            return am.runningAppProcesses?.firstOrNull { it.processName == name }?.pid ?: 0
        }
    }

    /** Records [appInfo] as started; a later start of the same applet replaces the record. */
    fun register(context: Context, appInfo: FinAppInfo) {
        // Keeps the application context, so the record never holds the caller's screen.
        val info = AppletProcessInfo(
            context.applicationContext,
            appInfo.finStoreConfig.storeName,
            appInfo.frameworkVersion.orEmpty()
        )
        byAppId[appInfo.appId] = info
        // A null or empty code id is skipped, and a later applet with the same code id replaces
        // the entry.
        appInfo.codeId?.takeIf { it.isNotEmpty() }?.let { byCodeId[it] = info }
    }

    /** Forgets the applet [appId], whose screen has finished or whose process was killed. */
    fun unregister(appId: String) {
        // Removes by value, so every code-id entry that points to this record goes too; an unknown
        // appId changes nothing.
        byAppId.remove(appId)?.let { info -> byCodeId.values.remove(info) }
    }

    fun getAppInfoByAppId(appId: String): AppletProcessInfo? = byAppId[appId]

    fun getAppInfoByCodeId(codeId: String): AppletProcessInfo? = byCodeId[codeId]
}
