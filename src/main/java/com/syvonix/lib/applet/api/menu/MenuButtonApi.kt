/*
 * Answers getMenuButtonBoundingClientRect by finding the title bar's button container in the
 * FinAppHomeActivity. It hands the container to a lazily built MenuHandler, which returns the
 * button's rectangle as JSON. The call fails when the context is not that activity or the
 * container is null.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 *
 * 提供用于获取小程序右上角菜单的API实现
 *
 */
class MenuButtonApi(mActivity: Activity) : BaseApi(mActivity) {

    private val menuHandler by lazy {
        MenuHandler(mActivity)
    }

    override fun apis(): Array<String> {
        return arrayOf("getMenuButtonBoundingClientRect")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getMenuButtonBoundingClientRect" -> {
                this.handleGetMenuButtonRect(callback)
            }
        }
    }

    private fun handleGetMenuButtonRect(callback: ICallback) {
        val homeActivity = context as? FinAppHomeActivity
        if (homeActivity == null) {
            callback.onFail()
            return
        }
        val buttonContainer =
            homeActivity.getFinAppletContainer().getTitleBar().getButtonContainer()
        if (buttonContainer == null) {
            callback.onFail()
            return
        }
        // The result can be an empty JSON object if MenuHandler hit an exception while measuring.
        callback.onSuccess(menuHandler.getMenuButtonRect(buttonContainer))
    }
}
