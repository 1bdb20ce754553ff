/*
 * Routes the host's calls into an applet process through the AidlServerCallback that the applet's
 * screen registered, which it finds by app id through FinAppClient.appletApiManager.
 * runInAppletProcess is the guarded entry: it runs the fallback when the lookup finds nothing or
 * the call throws RemoteException. The other two methods pass straight through and leave
 * RemoteException to their caller.
 */
package com.syvonix.lib.applet.ipc

import android.os.RemoteException
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The host's calls into a running applet's process, through the callback its screen registered
 * with [AppletAidlService].
 */
object AppletProcessBridge {

    private const val TAG = "AppletProcessBridge"

    /**
     * Runs [action] with the screen of [appId]; [onNoProcess] runs instead when no screen of it is
     * registered or its process has gone.
     */
    fun runInAppletProcess(appId: String, action: (AidlServerCallback) -> Unit, onNoProcess: () -> Unit) {
        // Returns the fallback's Unit at once when no callback is registered, so action never
        // runs.
        val callback = FinAppClient.appletApiManager.getAppletCallback(appId) ?: return onNoProcess()
        try {
            action(callback)
        } catch (e: RemoteException) {
            // Only RemoteException is caught; any other exception from action reaches the caller.
            FLog.e(TAG, "applet $appId unreachable", e)
            onNoProcess()
        }
    }

    /** [event] is "start" or "end" for a trace's bounds, else the record is added as it is. */
    fun tracePerformance(callback: AidlServerCallback, event: String, params: String) {
        callback.tracePerformance(event, params)
    }

    fun getPerformanceList(callback: AidlServerCallback, ipcCallback: IpcCallback) {
        callback.getPerformanceList(ipcCallback)
    }
}
