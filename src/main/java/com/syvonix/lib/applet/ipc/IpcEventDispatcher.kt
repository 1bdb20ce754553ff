/*
 * Forwards one event from the host to an applet's service over AIDL. It tags the event with a
 * FinAppProcess built from that service's own pid and app id, and turns an unreachable process
 * into a failure on the caller's callback.
 */
package com.syvonix.lib.applet.ipc

import android.os.RemoteException
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Sends events from the host to an applet's service in the applet process.
 */
object IpcEventDispatcher {

    /**
     * Sends [event] with [params] (JSON text) to the service of [appService] for the page [viewId]
     * (0: the service itself); [callback] gets the answer, or a failure when the process is gone.
     */
    fun subscribeHandler(appService: AidlServerCallback, event: String, params: String, viewId: Int, callback: IpcCallback) {
        try {
            appService.serviceSubscribeCallbackHandler(FinAppProcess(appService.processId, appService.appId), event, params, viewId, callback)
        } catch (e: RemoteException) {
            FLog.e("IpcEventDispatcher", "applet process gone", e)
            // Reports code -1 with the exception's message, which may be null.
            callback.onFailure(-1, e.message)
        }
    }
}
