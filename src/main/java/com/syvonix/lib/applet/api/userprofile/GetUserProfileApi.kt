/*
 * Serves getUserProfile by first requesting the scope.userInfo permission and, once it is granted,
 * fetching the profile from the host over IPC. The result flows back through nested callbacks:
 * first the scope request's lambda, then the IpcCallbackListener. These report success, failure,
 * authorization denial or an unimplemented API to the caller's ICallback. Nothing is returned
 * synchronously; the caller's callback is only invoked from inside those listeners.
 */
package com.syvonix.lib.applet.api.userprofile

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.common.getGSon
import org.json.JSONObject

internal class GetUserProfileApi(context: Context, private val apiListener: ApiListener) :
    BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf(API_GET_USER_PROFILE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_GET_USER_PROFILE -> requestUserProfile(event, param, callback)
        }
    }

    private fun requestUserProfile(event: String, param: JSONObject, callback: ICallback) {
        val appContext = apiListener.getAppContext()
        // A null appId is passed as an empty string, so the scope manager always receives a
        // non-null id.
        val scopeManager = AppletScopeManager(context, appContext.appId ?: "")
        val request = ScopeRequest()
        request.addScope("scope.userInfo")
        request.setAlwaysRequest(true)
        scopeManager
            .requestScope(request) { success ->
                if (success) {
                    val userProfileHandlerClass =
                        appContext.finAppConfig.getUserProfileHandlerClass
                    // If no profile handler class is configured, the call is reported as
                    // unimplemented and the IPC request is skipped entirely.
                    if (userProfileHandlerClass.isNullOrEmpty()) {
                        callback.apiUnimplemented(event)
                        return@requestScope
                    }
                    apiListener.invokeAidlServerApi(API_GET_USER_PROFILE) {
                        // The applet info is serialized to a JSON string with Gson so it can be
                        // passed through the IPC call.
                        it.getUserProfile(
                            appContext.appId,
                            getGSon().toJson(appContext.finAppInfo),
                            object : IpcCallback.IpcCallbackListener() {
                                override fun onFailure(errCode: Int, errMsg: String?) {
                                    // A null or empty message produces the generic failure;
                                    // otherwise the host's message is passed on. errCode is not
                                    // used.
                                    if (errMsg.isNullOrEmpty()) {
                                        callback.onFail(apiFail(event))
                                    } else {
                                        callback.onFail(apiFail(event, errMsg))
                                    }
                                }

                                override fun onSuccess(data: String?) {
                                    // data must be a JSON object string; a null payload is
                                    // reported as a failure.
                                    if (data != null) {
                                        callback.onSuccess(JSONObject(data))
                                    } else {
                                        callback.onFail(apiFail(event))
                                    }
                                }

                                override fun onCancel() {
                                }
                            })
                    }
                } else {
                    callback.authDeny(event)
                }
            }
    }

    companion object {

        private const val API_GET_USER_PROFILE = "getUserProfile"

    }

}
