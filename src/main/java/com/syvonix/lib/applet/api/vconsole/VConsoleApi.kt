/*
 * Handles the initVConsole call by initializing the container's VConsole and succeeding with a
 * null result, but only when VConsole.isEnabled reports it enabled for this activity; otherwise it
 * fails without initializing anything.
 */
package com.syvonix.lib.applet.api.vconsole

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.vconsole.VConsole
import org.json.JSONObject

internal class VConsoleApi(private val activity: FinAppHomeActivity) :
    BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("initVConsole")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Any other event is ignored and gets no callback.
        when (event) {
            "initVConsole" -> {
                if (VConsole.isEnabled(activity)) {
                    activity.finAppletContainer.getVConsole().init()
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }
}
