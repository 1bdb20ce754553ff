/*
 * Routes button open-type actions from a page to native handlers. Only one event name is exposed,
 * and invoke switches on the method field of param instead. Most branches hand the work to the
 * AIDL server through apiListener.invokeAidlServerApi, passing either the caller's callback or a
 * wrapper around it. The phone-number branch first asks for a user scope through
 * AppletScopeManager and queries the server only when that scope is granted. The contact branch
 * fills in a default title and page path before sending. The share branch and unknown methods do
 * not call the callback here.
 */
package com.syvonix.lib.applet.api.dialog

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.callbackDelegate
import com.syvonix.lib.applet.api.userDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import org.json.JSONObject

class ButtonApi(context: Context, val apiListener: ApiListener) : BaseApi(context) {

    companion object {
        private const val TAG = "ButtonModule"

        // api
        private const val BUTTON_OPEN_TYPE_EVENT = "buttonOpenTypeEvent"

        // method
        private const val GET_PHONE_NUMBER = "getPhoneNumber"
        private const val CHOOSE_AVATAR = "chooseAvatar"
        private const val LAUNCH_APP = "launchApp"
        private const val FEEDBACK = "feedback"
        private const val SHARE = "share"
        private const val CONTACT = "contact"
    }

    /**
     * Read once at construction; GET_PHONE_NUMBER uses its appId, or an empty string when that is
     * null.
     */
    private val appContext: FinAppContext = apiListener.getAppContext()

    override fun apis(): Array<String> {
        return arrayOf(BUTTON_OPEN_TYPE_EVENT)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param")
        if (event == null || param == null) return
        // optString returns an empty string when method is missing, and an empty string matches no
        // branch.
        when (param.optString("method")) {
            GET_PHONE_NUMBER -> {
                val appId = appContext.appId ?: ""
                val scopeManager = AppletScopeManager(context, appId)
                val scopeRequest = ScopeRequest()
                scopeRequest.addScope("scope.getPhoneNumber")
                scopeRequest.alwaysRequest = true

                scopeManager.requestScope(scopeRequest) { granted ->
                    scopeManager.authResultCallback("scope.getPhoneNumber", granted)
                    if (granted) {
                        apiListener.invokeAidlServerApi(GET_PHONE_NUMBER) {
                            it.getPhoneNumber(callback?.let { it1 -> callbackDelegate(it1) })
                        }
                    } else {
                        userDeny(callback, event)
                    }

                }
            }
            CHOOSE_AVATAR -> {
                apiListener.invokeAidlServerApi(CHOOSE_AVATAR) {
                    it.chooseAvatar(callback?.let { it1 -> callbackDelegate(it1) })
                }
            }
            LAUNCH_APP -> {
                val p = param.optJSONObject("params")
                // appParameter is null when params is absent; the boolean from launchApp decides
                // between success with an empty JSONObject and failure.
                val appParameter = p?.optString("appParameter")
                apiListener.invokeAidlServerApi(LAUNCH_APP) {
                    if (it.launchApp(appParameter)) {
                        callback?.onSuccess(JSONObject())
                    } else {
                        callback?.onFail()
                    }
                }
            }
            FEEDBACK -> {
                apiListener.invokeAidlServerApi(FEEDBACK) {
                    // The feedback page gets the server handle wrapped in AidlFeedbackCallback
                    // rather than the script callback, so this branch does not answer callback
                    // itself.
                    MoreMenuHelper.goToFeedbackPage(context as FinAppHomeActivity, AidlFeedbackCallback(it))
                }
            }
            SHARE -> {
                MoreMenuHelper.invokeForwardMenuAction(context as FinAppHomeActivity, null,
                        null, null, "button")
            }
            CONTACT -> {
                // A fresh object is used when params is missing; either way the defaults below are
                // written into p before it is serialized for sendMessage.
                val p = param.optJSONObject("params") ?: JSONObject()
                val activity = context as FinAppHomeActivity
                val appInfo = activity.mFinAppInfo
                if(p.optString("sendMessageTitle").isNullOrEmpty()) {
                    p.put("sendMessageTitle", appInfo.appTitle)
                }
                if (p.optString("sendMessagePath").isNullOrEmpty()) {
                    val pagePath = activity.getCurrentPage()?.pagePath
                    val lastIndex = pagePath?.lastIndexOf('.') ?: -1
                    // The path drops everything from the last dot. For example,
                    // pages/index/index.html gives pages/index/index. A path with no dot is kept
                    // whole, and a missing current page yields an empty string.
                    p.put("sendMessagePath", pagePath?.substring(0, if (lastIndex < 0) {
                        pagePath.length
                    } else {
                        lastIndex
                    }) ?: "")
                }
                apiListener.invokeAidlServerApi(CONTACT) {
                    if (it.sendMessage(p.toString())) {
                        callback?.onSuccess(JSONObject())
                    } else {
                        callback?.onFail()
                    }
                }
            }
        }
    }
}
