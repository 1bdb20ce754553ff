/*
 * Tracks the callbacks that running applet screens register across processes, and answers host
 * calls through them. Registration order matters: the last registered callback is the current
 * applet, and lookups by app id take the latest match. The callback list is guarded by its own
 * lock. Performance managers are created per app id on first ask and then reused. Used-applet
 * queries go to FinAppClient's manager when it exists.
 */
package com.syvonix.lib.applet.client

import android.os.RemoteException
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ipc.AidlServerCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.performance.AppletPerformanceManager
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import java.util.concurrent.ConcurrentHashMap

/**
 * The host's [IAppletApiManager]: reaches running applets through the callbacks their screens
 * register with the host's service.
 */
class AppletApiManager : IAppletApiManager {

    /**
     * Null until the host sets one; passing null clears it.
     */
    var appletProcessCallHandler: IAppletApiManager.AppletProcessCallHandler? = null
        private set

    /**
     * Ordered by registration, latest last.
     */
    private val appletCallbacks = mutableListOf<AidlServerCallback>()

    private val performanceManagers = ConcurrentHashMap<String, AppletPerformanceManager>()

    /** The applets this user has opened, most recent first (none before the SDK is initialised). */
    val usedApplets: List<FinApplet>
        get() = FinAppClient.finAppManager?.getUsedApplets().orEmpty()

    /** The release record of [appId] if this user has opened it. */
    fun getUsedApplet(appId: String): FinApplet? = FinAppClient.finAppManager?.getUsedApplet(appId)

    override fun setAppletProcessCallHandler(handler: IAppletApiManager.AppletProcessCallHandler?) {
        appletProcessCallHandler = handler
    }

    fun registerAppletCallback(callback: AidlServerCallback) = synchronized(appletCallbacks) {
        // Removing first moves a re-registered callback to the end instead of listing it twice.
        appletCallbacks.remove(callback)
        appletCallbacks.add(callback)
    }

    fun unregisterAppletCallback(callback: AidlServerCallback) = synchronized(appletCallbacks) {
        appletCallbacks.remove(callback)
    }

    override fun getCurrentAppletId(): String? = synchronized(appletCallbacks) {
        // The latest registered screen, whatever its app id; null when none is registered.
        appletCallbacks.lastOrNull()?.appId
    }

    override fun moveTaskToFront(appId: String) {
        // Does nothing when no screen of appId is registered.
        getAppletCallback(appId)?.moveTaskToFront()
    }

    /** The info of applet [appId] as its running screen has it, start params included; null when none runs. */
    fun getAppletInfoFromRunning(appId: String): FinAppInfo? = try {
        // The info arrives as JSON across processes and is parsed with Gson. A RemoteException,
        // such as from a process that has gone, gives null.
        getAppletCallback(appId)?.finAppInfo?.let { gSon.fromJson(it, FinAppInfo::class.java) }
    } catch (e: RemoteException) {
        null
    }

    /** A token that stands for [text] (a user id) in what is reported: its SHA-256, never the text itself. */
    fun generateTokenWithOriginText(text: String): String =
        com.syvonix.lib.applet.utils.SdkManagers.sdkManager.messageDigestBySHA(text)

    /** The callback of the latest screen of [appId] registered, or null when none runs. */
    fun getAppletCallback(appId: String): AidlServerCallback? =
        synchronized(appletCallbacks) { appletCallbacks.lastOrNull { it.appId == appId } }

    /** The performance records of the applet [appId], kept in its process. */
    fun getAppletPerformanceManager(appId: String): IAppletPerformanceManager =
        performanceManagers.getOrPut(appId) { AppletPerformanceManager(appId) }

    /** A record the applet [appId] reported, for the listeners added on its manager. */
    fun dispatchPerformance(appId: String, performance: Performance) {
        // Dropped when no manager for appId has been created through getAppletPerformanceManager.
        performanceManagers[appId]?.dispatchPerformance(performance)
    }
}
