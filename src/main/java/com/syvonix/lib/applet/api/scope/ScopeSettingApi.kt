/*
 * Handles the openSetting, getSetting and authorize events for an applet's authorization scopes;
 * any other event is ignored without a reply. openSetting opens a page from the configured
 * IScopeSettingHandler when it takes this applet, and otherwise starts AppletScopeSettingActivity
 * for a result. When that activity returns with the matching request code, onActivityResult
 * answers with the same scope map that getSetting builds. getSetting reads the stored scopes, and
 * authorize asks the user for one scope. Each request creates a new AppletScopeManager for the
 * current appId, so all shared state lives in that manager's storage.
 */
package com.syvonix.lib.applet.api.scope

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.sdk.api.IScopeSettingHandler
import org.json.JSONObject

/**
 * 小程序授权设置页相关 API
 *
 */
class ScopeSettingApi(
    context: Context,
    private val appContext: FinAppContext
) : BaseApi(context) {
    /**
     * The event names checked here must match those returned by apis(), or a declared API gets no
     * answer.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_OPEN_SETTING -> openSettingPage(callback)
            API_GET_SETTING -> getSetting(event, callback)
            API_AUTHORIZE -> authorize(event, param, callback)
            else -> {
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        super.onActivityResult(requestCode, resultCode, data, callback)
        // Only the default activity is started with this request code, so a custom settings page
        // never reaches this branch and its caller gets no reply from here.
        if (requestCode == REQUEST_OPEN_SETTING) {
            callback?.let {
                // The literal "openSetting" is passed so that the reply after closing the page is
                // tagged with the original openSetting event, not getSetting.
                getSetting("openSetting", it)
            }
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(API_OPEN_SETTING, API_GET_SETTING, API_AUTHORIZE)
    }

    /**
     * 打开小程序授权设置页，如果未自定义授权页，则打开默认的授权设置页
     */
    private fun openSettingPage(callback: ICallback) {
        val finAppInfo = appContext.finAppInfo
        // Returning early when the handler customizes the page means the callback is never invoked
        // on that path.
        IScopeSettingHandler.getInstance(appContext.finAppConfig.scopeSettingHandlerClass)?.let {
            if (it.customizeSettingPageOnAppletInfo(finAppInfo.toFinApplet())) {
                it.openCustomizeSettingPage(context, finAppInfo.toFinApplet())
                return
            }
        }
        val intent = Intent(context, AppletScopeSettingActivity::class.java)
        intent.putExtra("appId", appContext.appId)
        intent.putExtra("appTitle", appContext.finAppInfo.appTitle)
        intent.putExtra("fin_app_id", appContext.appId)
        // Starting the activity through the callback ties the result to this API's
        // onActivityResult.
        callback.startActivityForResult(intent, REQUEST_OPEN_SETTING)
    }

    /**
     * 查询已设置的权限列表
     */
    private fun getSetting(event: String, callback: ICallback) {
        val scopeManager = AppletScopeManager(context, appContext.finAppInfo.appId)
        val authSetting = JSONObject()
        // The false argument is passed unchanged to the manager, and each returned entry becomes
        // one key in authSetting.
        val scopeList = scopeManager.getAppletScopeList(false)
        val hasUserLocationScope =
            scopeList.firstOrNull { it.scope == "scope.userLocation" } != null
        scopeList.forEach { scope ->
            if (scope.isLocationScope || scope.isLocationBackgroundScope) {
                // The combined status is computed from the whole list, so a location entry can
                // report true even when its own record is denied, for example if the background
                // entry allows while-using access.
                val statusBean = AppletScopeBean.getCombineLocationScopeStatus(scopeList)
                if (scope.isLocationScope) {
                    authSetting.put(
                        scope.scope,
                        if (statusBean.isAtLeastAllowWhenUsing) true else scope.isAllow
                    )
                } else {
                    //没有 scope.userLocation 记录时，按合并后的定位状态补上
                    if (!hasUserLocationScope && statusBean.isAtLeastAllowWhenUsing) {
                        // For example, a list holding only an allowed background location entry
                        // yields both "scope.userLocation": true and the background key with its
                        // own isAllow value.
                        authSetting.put(
                            "scope.userLocation",
                            true
                        )
                    }

                    authSetting.put(scope.scope, scope.isAllow)
                }
            } else {
                authSetting.put(scope.scope, scope.isAllow)
            }
        }

        val ret = apiOk(event)
        ret.put("authSetting", authSetting)
        callback.onSuccess(ret)
    }

    /**
     * 单个授权，返回授权结果
     */
    private fun authorize(event: String, param: JSONObject, callback: ICallback) {
        // A missing "scope" yields an empty string, which goes through the same validity check as
        // any unknown name.
        val scope = param.optString("scope")
        val scopeManager = AppletScopeManager(context, appContext.finAppInfo.appId)
        // A null result means the name is not a known scope, and the call ends with invalidScope
        // before any prompt is shown.
        val scopeBean = scopeManager.isScopeValid(scope)
        if (scopeBean == null) {
            callback.invalidScope(event)
            return
        }
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope(scopeBean)
        // The manager records the user's choice before the applet is answered, so a later
        // getSetting already reflects it.
        scopeManager.requestScope(scopeRequest) { allow ->
            scopeManager.authResultCallback(scopeBean.scope, allow)
            if (allow) {
                callback.onSuccess(apiOk(event))
            } else {
                callback.authDeny(event)
            }
        }
    }

    companion object {
        /**
         * This code is shared by startActivityForResult and the check in onActivityResult, so
         * changing it in one place alone breaks the reply.
         */
        private const val REQUEST_OPEN_SETTING = 1024

        private const val API_OPEN_SETTING = "openSetting"
        private const val API_GET_SETTING = "getSetting"
        private const val API_AUTHORIZE = "authorize"
    }
}
