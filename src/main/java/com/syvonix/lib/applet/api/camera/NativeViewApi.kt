/*
 * Forwards the "invokeNativeViewTask" event to the current page. The param is serialised to a JSON
 * string and passed with the callback to invokeCallback, or dropped when there is no current page.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class NativeViewApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "invokeNativeViewTask"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        activity.currentPage?.invokeCallback(param.toString(), callback)
    }

}
