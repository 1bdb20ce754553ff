/*
 * Handles "showShareMenu" and "hideShareMenu" by reading an optional "menus" array. It keeps only
 * the friend and timeline share types and switches the current page's forward menu on or off. Both
 * calls always report success, even when no page is current.
 */
package com.syvonix.lib.applet.api.share

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isJsonObjectEmpty
import org.json.JSONObject

/**
 * 显示当前页面的转发按钮（menus字段不填时默认只有分享到好友）
 * 隐藏转发按钮
 */
class ShareMenuApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        private const val SHARE_TYPE_FRIEND = "shareAppMessage"
        private const val SHARE_TYPE_CIRCLE = "shareTimeline"
    }

    override fun apis(): Array<String> {
        return arrayOf("showShareMenu", "hideShareMenu")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when(event) {
            "showShareMenu" -> showShareMenu(param, callback)
            "hideShareMenu" -> hideShareMenu(param, callback)
        }
    }

    private fun showShareMenu(param: JSONObject, callback: ICallback) {
        // Defaults to the friend type. A non-empty "menus" array replaces the default with only
        // its recognised entries, so ["foo"] leaves the list empty.
        val menus = arrayListOf(SHARE_TYPE_FRIEND)
        if (!param.isJsonObjectEmpty()) {
            val paramMenus = param.optJSONArray("menus")
            if (paramMenus != null) {
                val size = paramMenus.length()
                if (size > 0) {
                    menus.clear()
                    for (i in 0 until size) {
                        val menu = paramMenus.optString(i)
                        if(menu == SHARE_TYPE_FRIEND || menu == SHARE_TYPE_CIRCLE) {
                            menus.add(menu)
                        }
                    }
                }
            }
        }
        // Either remaining type shows the menu, so ["shareTimeline"] shows it, while ["foo"] shows
        // nothing.
        if (menus.contains(SHARE_TYPE_FRIEND) || menus.contains(SHARE_TYPE_CIRCLE)) {
            activity.getCurrentPage()?.getPageCore()?.setShowForwardMenuByAppletApi(true)
        }
        callback.onSuccess(null)
    }

    private fun hideShareMenu(param: JSONObject, callback: ICallback) {
        // Defaults to both types, so a call without "menus" hides the forward menu.
        val menus = arrayListOf(SHARE_TYPE_FRIEND, SHARE_TYPE_CIRCLE)
        if (!param.isJsonObjectEmpty()) {
            val paramMenus = param.optJSONArray("menus")
            if (paramMenus != null) {
                val size = paramMenus.length()
                if (size > 0) {
                    menus.clear()
                    for (i in 0 until size) {
                        val menu = paramMenus.optString(i)
                        if(menu == SHARE_TYPE_FRIEND || menu == SHARE_TYPE_CIRCLE) {
                            menus.add(menu)
                        }
                    }
                }
            }
        }
        // A list emptied by unknown entries is refilled with both types, so ["foo"] hides the menu
        // just like the default.
        if (!menus.contains(SHARE_TYPE_FRIEND) && !menus.contains(SHARE_TYPE_CIRCLE)) {
            menus.add(SHARE_TYPE_FRIEND)
            menus.add(SHARE_TYPE_CIRCLE)
        }
        // Only the friend type hides the forward menu, so ["shareTimeline"] alone leaves it
        // visible.
        if (menus.contains(SHARE_TYPE_FRIEND)) {
            activity.getCurrentPage()?.getPageCore()?.setShowForwardMenuByAppletApi(false)
        }
        callback.onSuccess(null)
    }

}
