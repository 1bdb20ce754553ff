/*
 * Declares a callback for changes to an applet's permission scope status. getInstance reads the
 * implementing class name from a configuration that depends on the current process, then
 * instantiates it by reflection.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import androidx.annotation.MainThread
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Notified when the status of an applet's permission scope changes.
 */
interface IScopeStatusChangeHandler {

    /**
     * @param context: 上下文
     * @param appId: 小程序id
     * @param scope: 权限名，参见[com.syvonix.lib.applet.modules.applet_scope.Scope]
     * @param status: 权限状态
     */
    @MainThread
    fun onScopeStatusChange(context: Context, appId: String, scope: String, status: AppletScopeBean.Status)

    companion object {

        private const val TAG = "IScopeStatusChangeHandler"

        // In the applet process the class name comes from the current home activity's app config.
        // In any other process it comes from the client-wide config. Any failure is logged and
        // returns null.
        internal fun getInstance(context: Context): IScopeStatusChangeHandler? {
            var handler: IScopeStatusChangeHandler? = null
            var className: String? = null
            if (FinAppClient.isFinAppProcess(context)) {
                val appletProcessActivity = FinAppProcessClient.appletProcessActivity
                // If the process activity is absent or is not a FinAppHomeActivity, className
                // stays null.
                if (appletProcessActivity is FinAppHomeActivity) {
                    className = appletProcessActivity.appContext?.finAppConfig?.scopeStatusChangeHandlerClass
                }
            } else {
                val finAppConfig = FinAppClient.finAppConfig
                className = finAppConfig?.scopeStatusChangeHandlerClass
            }
            try {
                // There is no blank check here, unlike the other handler factories, so a missing
                // name still reaches Class.forName and the resulting exception is logged through
                // FLog.e.
                handler = Class.forName(className ?: "").newInstance() as IScopeStatusChangeHandler
            } catch (e: Exception) {
                FLog.e(TAG, null, e)
            }
            return handler
        }

    }
}
