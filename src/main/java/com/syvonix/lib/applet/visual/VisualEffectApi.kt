/*
 * Implements the applet API "setVisualEffectOnCapture", which decides whether the host Activity's
 * window can appear in screenshots and screen recordings. It does this by clearing FLAG_SECURE for
 * "none" or setting it for "hidden", but only when the screenshot setting lets the applet control
 * this.
 */
package com.syvonix.lib.applet.visual

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppConfigPriority
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import org.json.JSONObject

/**
 * 设置录屏/投屏时的视觉效果
 */
class VisualEffectApi(
    context: Context,
    private val finAppContext: FinAppContext
) : BaseApi(context) {
    override fun apis(): Array<String> {
        return arrayOf(
            "setVisualEffectOnCapture"
        )
    }

    override fun invoke(
        event: String,
        param: JSONObject,
        callback: ICallback
        ) {
        // Events other than the one listed in apis() are ignored and the callback is never called.
        when (event) {
            "setVisualEffectOnCapture" -> setVisualEffect(event, param, callback)
        }
    }

    private fun setVisualEffect(event: String, param: JSONObject, callback: ICallback) {
        val visualEffect = param.optString("visualEffect")
        // Any value other than exactly "none" or "hidden" is rejected before any window change.
        if (visualEffect != "none"  && visualEffect != "hidden"
        ) {
            callback.onFail(apiFail(event, "invalid request data"))
            return
        }
        // The request proceeds when the screenshot priority is APPLET_FILE or when the applet
        // config enables screenshots; otherwise it fails.
        if (finAppContext.finAppConfig.screenShotPriority != FinAppConfigPriority.APPLET_FILE
            && !finAppContext.appConfig.enableScreenShot) {
            callback.onFail(apiFail(event,  "invalid request"))
            return
        }
        // If the context is not an Activity, the method returns without calling the callback.
        val activity = context as? Activity ?: return
        when (visualEffect) {
            "none" -> {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                callback.onSuccess(apiOk(event))
            }
            "hidden" -> {
                // With FLAG_SECURE set, Android blocks screenshots and shows the window as blank
                // in recordings and on non-secure displays.
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                callback.onSuccess(apiOk(event))
            }
        }

    }


}
