/*
 * Handles restartMiniProgram by splitting the given path into a page path and a query string, then
 * asking the host activity's applet container to restart at that page.
 */
package com.syvonix.lib.applet.api.restart

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class RestartAppApi(private val mActivity: Activity) : BaseApi(mActivity) {

    companion object {
        private const val RESTART_MINI_PROGRAM = "restartMiniProgram"
    }

    override fun apis(): Array<String> = arrayOf(
            RESTART_MINI_PROGRAM
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("RestartAppModule", "event: $event   param: $param ")
        when (event) {
            RESTART_MINI_PROGRAM -> {
                val path = param.optString("path")
                // An empty or absent "path" fails before any restart is attempted.
                if (path.isEmpty()) {
                    callback.onFail(apiFail(event, "fail invalid path"))
                    return
                }
                val pagePath = AppletTextUtils.normalizePath(path)
                // The query is everything after the first "?": "pages/a?x=1&y=2" gives "x=1&y=2",
                // while a path without "?" gives null.
                val query = if (path.contains("?")) {
                    path.substring(path.indexOf("?") + 1)
                } else {
                    null
                }
                (mActivity as? FinAppHomeActivity)?.run {
                    finAppletContainer?.restartApplet(null, pagePath, query)
                }
                callback.onSuccess(null)
            }
        }
    }
}
