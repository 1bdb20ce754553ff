/*
 * Answers the single "getFinstoreConfig" event with the config held by the applet container,
 * converted to a JSONObject.
 */
package com.syvonix.lib.applet.api.misc

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * 获取finstore注入的config信息
 */
class FinstoreConfigApi(private val mActivity: Activity) : BaseApi(mActivity) {
    override fun apis(): Array<String> {return arrayOf("getFinstoreConfig")}

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getFinstoreConfig" -> sendFinstoreConfig(callback)
        }
    }

    private fun sendFinstoreConfig(callback: ICallback) {
        try{
            // A host activity that is not FinAppHomeActivity throws here. That exception, like a
            // config JSONObject cannot parse, lands in the catch and becomes onFail. An empty
            // config also fails instead of yielding an empty object.
            val finstoreConfig = (mActivity as FinAppHomeActivity).getFinAppletContainer().getFinstoreConfig()
            if (finstoreConfig.isEmpty()) {
                callback.onFail()
            } else {
                callback.onSuccess(JSONObject(finstoreConfig))
            }
        } catch (e:Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }
}
