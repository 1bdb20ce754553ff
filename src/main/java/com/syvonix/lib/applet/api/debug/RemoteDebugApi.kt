/*
 * Handles the startRemoteDebugMiniProgram call by turning a non-empty qrCode parameter into a
 * navigation through a lazily created applet navigate-module handler. If the host activity is not
 * resumed yet, the code is parked in pendingQrCode. onResume later posts a DebugRunnable that does
 * the same navigation after 500 ms, and onDestroy drops any parked code.
 */
package com.syvonix.lib.applet.api.debug

import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.applet.NavigateModuleHandler as AppletNavigateModuleHandler
import androidx.lifecycle.Lifecycle.State as LifecycleState
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject

internal class RemoteDebugApi(
    private val activity: FinAppHomeActivity,
    apiListener: ApiListener
) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(API_REMOTE_DEBUG)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        if (event == API_REMOTE_DEBUG) {
            startRemoteDebug(event, param, callback)
        }
    }

    /**
     * Holds at most one code, so a second call made while the activity is not resumed overwrites
     * the first.
     */
    private var pendingQrCode: String? = null

    override fun onResume() {
        pendingQrCode?.let {
            // Cleared before posting so that a later resume does not navigate again with the same
            // code.
            pendingQrCode = null
            MainThreadHandler.get().postDelayed(DebugRunnable(it, this), 500)
        }
    }

    override fun onDestroy() {
        pendingQrCode = null
    }

    /**
     * The handler is built on first use, either by a resumed call or by a posted DebugRunnable.
     */
    private val navigateModuleHandlerLazy = lazy { AppletNavigateModuleHandler(activity, apiListener) }

    private fun getAppletNavigateModuleHandler() = navigateModuleHandlerLazy.value

    private fun startRemoteDebug(event: String, param: JSONObject, callback: ICallback) {
        // A missing qrCode reads as an empty string and fails the call.
        param.optString("qrCode").let {
            if (it.isEmpty()) {
                callback.onFail(apiFail(event))
                return
            }

            // Navigation happens right away only in RESUMED; in any earlier state the code waits
            // for onResume.
            if (activity.lifecycleRegistry
                    .currentState
                    .isAtLeast(LifecycleState.RESUMED)
            ) {
                getAppletNavigateModuleHandler().navigateToAppletFromQrCode(it, null)
            } else {
                pendingQrCode = it
            }
        }
    }

    /**
     * Looks up the handler when it runs rather than when it is posted, so the lazy handler is
     * created at that point if nothing used it before.
     */
    private class DebugRunnable(
        private val qrCode: String,
        private val api: RemoteDebugApi
    ) : Runnable {
        override fun run() {
            api.getAppletNavigateModuleHandler().navigateToAppletFromQrCode(qrCode, null)
        }
    }

    companion object {

        private const val API_REMOTE_DEBUG = "startRemoteDebugMiniProgram"

    }
}
