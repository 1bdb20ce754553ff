/*
 * Keeps each applet's granted scopes, per app and per user, as a JSON list in multi-process
 * SharedPreferences. Every delete or update rewrites the whole list and sends a broadcast tagged
 * with the appId, so managers registered for the same applet in other processes hear the change.
 * Scope requests run through a chain of filter, auto-authorize check and request nodes. Optional
 * host handlers can approve a request beforehand and are told the result afterwards.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainProcessor
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeCheckAutoAuthorizeChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeFilterChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeRequestChainNode
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.IAuthRequestHandler
import com.syvonix.lib.applet.sdk.api.IAuthResultHandler
import com.syvonix.lib.applet.utils.MainThreadHandler

class AppletScopeManager(private val context: Context, private val appId: String) {

    companion object {

        private const val TAG = "AppletScopeManager"
        /**
         * The appId is appended to this action so that a manager only receives changes for its own
         * applet.
         */
        private const val ACTION_APPLET_SCOPE_CHANGE = "ACTION_APPLET_SCOPE_CHANGE"
        private const val KEY_APPLET_SCOPE = "applet_scope"
    }

    interface AppletScopeListener {
        fun onScopeChanged(scopeBean: AppletScopeBean)
    }

    private val receiver by lazy { AppletScopeReceiver(this) }
    /**
     * Both handlers are resolved once, on first use; if neither source has one, the value stays
     * null.
     */
    private val iAuthRequestHandler: IAuthRequestHandler? by lazy { createIAuthRequestHandler() }
    private val iAuthResultHandler: IAuthResultHandler? by lazy { createIAuthResultHandler() }
    /**
     * Non-null only while the receiver is registered; unregisterScopeChange uses it as that flag.
     */
    internal var scopeListener: AppletScopeListener? = null

    /**
     * For appId "a1" and userId "u9", the old name is "a1u9" and this one is "a1u9_scope".
     */
    private val preferenceName: String
        get() = "${preferenceNameOld}_scope"

    /**
     * The userId comes from the applet-process config inside the applet process and from the
     * client config elsewhere. A null userId leaves the bare appId.
     */
    private val preferenceNameOld: String
        get() = java.lang.String.format(
            "%s",
            appId + ((if (FinAppEnv.isAppletProcess()) FinAppEnv.finAppConfig.userId else FinAppClient.finAppConfig?.userId)
                ?: "")
        )

    /**
     * Moves the stored list from the old file to the new one. An empty value is dropped rather
     * than copied, and a copied value overwrites whatever the new file held. Once the old key has
     * been removed, later constructions skip this step.
     */
    init {
        val oldPreference = context.getSharedPreferences(preferenceNameOld, Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
        if (oldPreference.contains(KEY_APPLET_SCOPE)) {
            val oldJson = oldPreference.getString(KEY_APPLET_SCOPE, null)
            if (AppletTextUtils.isNotEmpty(oldJson)) {
                context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS).edit()
                    .putString(KEY_APPLET_SCOPE, oldJson).apply()
            }
            oldPreference.edit().remove(KEY_APPLET_SCOPE).apply()
        }
    }

    fun registerScopeChange(listener: AppletScopeListener) {
        val intentFilter = IntentFilter(ACTION_APPLET_SCOPE_CHANGE + appId)
        context.registerReceiverCompat(receiver, intentFilter, context.broadcastPermission(), null)
        scopeListener = listener
    }

    /**
     * The guard avoids unregistering a receiver that was never registered, which Android rejects
     * with IllegalArgumentException.
     */
    fun unregisterScopeChange() {
        if (scopeListener != null) {
            context.unregisterReceiver(receiver)
            scopeListener = null
        }
    }

    /**
     * A missing or empty value yields an empty list, as does any parse or later exception. The
     * result is sorted by display name. With combineLocation set, the foreground and background
     * location entries are replaced by one combined bean. For example, with [A, loc, B, bg], loc
     * sits at index 1 and leaves [A, B, bg]; bg then sits at index 2 and leaves [A, B]; the
     * combined bean is inserted at 2.
     */
    fun getAppletScopeList(combineLocation: Boolean): List<AppletScopeBean> {
        val json = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
            .getString(KEY_APPLET_SCOPE, "")
        if (json.isNullOrEmpty()) {
            return emptyList()
        }
        return try {
            val scopeList = gSon.fromJson<List<AppletScopeBean>>(json, AppletScopeListTypeToken().type).sortedBy { it.getScopeName(context) }
                .toMutableList()
            if (combineLocation) {
                var userLocationBean: AppletScopeBean? = null
                var userLocationBackgroundBean: AppletScopeBean? = null
                // If more than one entry matches, the last one wins.
                scopeList.forEach {
                    // 一定是合并定位
                    if (it.isLocationScope) {
                        userLocationBean = it
                    } else if (it.isLocationBackgroundScope) {
                        userLocationBackgroundBean = it
                    }
                }
                if (userLocationBean != null || userLocationBackgroundBean != null) {
                    var index = 0
                    if (userLocationBean != null) {
                        index = scopeList.indexOf(userLocationBean!!)
                        scopeList.remove(userLocationBean!!)
                    }
                    if (userLocationBackgroundBean != null) {
                        index = scopeList.indexOf(userLocationBackgroundBean!!)
                        scopeList.remove(userLocationBackgroundBean!!)
                    }
                    val scope =
                        AppletScopeBean.getBean("scope.userLocationBackground")!!
                    scope.status = AppletScopeBean.combineLocationScopeStatus(userLocationBean, userLocationBackgroundBean)
                    scopeList.add(index, scope)
                }
            }
            scopeList
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * The list is read in combined form, so separate location entries are written back as the
     * single combined entry. The broadcast carries the removed bean, which is null if no entry
     * matched.
     */
    fun deleteAppletScope(scopeBean: AppletScopeBean) {
        val scopeList = getAppletScopeList(true).toMutableList()
        val oldScope = scopeList.find { it.scope == scopeBean.scope }
        if (oldScope != null) {
            scopeList.remove(oldScope)
        }
        val editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
            .edit()
        editor.putString(KEY_APPLET_SCOPE, gSon.toJson(scopeList))
        editor.apply()
        context.sendBroadcast(Intent(ACTION_APPLET_SCOPE_CHANGE + appId).apply {
            putExtra("scope", oldScope)
        }, context.broadcastPermission())
    }

    /**
     * The list is read uncombined, so the stored entries keep their own scopes. An entry with the
     * same scope is replaced, and the new bean is appended at the end.
     */
    fun updateAppletScope(newBean: AppletScopeBean) {
        val scopeList = getAppletScopeList(false).toMutableList()
        val oldScope = scopeList.find { it.scope == newBean.scope }
        if (oldScope != null) {
            scopeList.remove(oldScope)
        }
        scopeList.add(newBean)
        val editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
            .edit()
        editor.putString(KEY_APPLET_SCOPE, gSon.toJson(scopeList))
        // apply() updates the in-memory preferences at once, so readers in this process see the
        // new list before the broadcast goes out.
        editor.apply()
        context.sendBroadcast(Intent(ACTION_APPLET_SCOPE_CHANGE + appId).apply {
            putExtra("scope", newBean)
        }, context.broadcastPermission())
    }

    /**
     * A scope with no stored entry counts as not allowed.
     */
    fun isAllowed(bean: AppletScopeBean): Boolean {
        val scopeList = getAppletScopeList(true).toMutableList()
        val oldScope = scopeList.find { it.scope == bean.scope }
        return oldScope?.isAllow ?: false
    }

    fun isScopeValid(scope: String): AppletScopeBean? {
        return AppletScopeBean.getBean(scope)
    }

    fun requestScope(scopeRequest: ScopeRequest, requestCallback: (result: Boolean) -> Unit) {
        requestScope(scopeRequest, true, requestCallback)
    }

    fun requestScope(
        scopeRequest: ScopeRequest,
        enablePreRequest: Boolean,
        requestCallback: (result: Boolean) -> Unit
    ) {
        requestScope(scopeRequest, enablePreRequest, RequestScopeChainCallback(requestCallback))
    }

    /**
     * Each call builds a new processor with the nodes in a fixed order. Only the last node gets
     * enablePreRequest.
     */
    fun requestScope(
        scopeRequest: ScopeRequest,
        enablePreRequest: Boolean,
        chainCallback: IScopeRequestChainCallback
    ) {
        val processor = ScopeRequestChainProcessor()
        val param = ScopeRequestChainParam(appId, this, scopeRequest)
        param.chainCallback = chainCallback
        processor.addNode(ScopeFilterChainNode())
        processor.addNode(ScopeCheckAutoAuthorizeChainNode())
        processor.addNode(ScopeRequestChainNode().apply {
            this.enablePreRequest = enablePreRequest
        })
        processor.start(param)
    }

    /**
     * Without a host handler the request is allowed at once, and an app that is not the current
     * one is refused. Otherwise each auth is sent to the handler, and the answers are ANDed. For
     * example, true, false, true gives false once the third answer arrives. An empty array gets no
     * answers, so the callback is never invoked.
     */
    fun preRequestAuth(requestAuths: Array<String>, callback: (result: Boolean) -> Unit) {
        val authRequestHandler = iAuthRequestHandler ?: kotlin.run {
            callback(true)
            return
        }
        val currentAppInfo = FinAppEnv.appContext?.finAppInfo

        if (currentAppInfo == null || currentAppInfo.appId != appId) {
            FLog.i(TAG, "appInfo is null or appId not match")
            callback.invoke(false)
            return
        }

        var requestedAuthCount = 0
        var globalPreAllow = true
        val iAuthRequestCallback = object : IAuthRequestHandler.IAuthRequestCallback {
            override fun allowAuthRequest(preAllow: Boolean) {
                // The count and flag are only touched on the main thread, so answers arriving from
                // any thread are counted one at a time.
                MainThreadHandler.get().post {
                    requestedAuthCount += 1
                    globalPreAllow = preAllow && globalPreAllow
                    if (requestedAuthCount == requestAuths.size) {
                        callback(globalPreAllow)
                    }
                }
            }
        }
        requestAuths.forEach {
            authRequestHandler.onAuthRequest(
                context,
                currentAppInfo,
                AuthEnum.getAuthEnumFromValue(it),
                iAuthRequestCallback
            )
        }
    }

    /**
     * Returns silently when there is no current app, when the current app is a different applet,
     * or when there is no result handler.
     */
    fun authResultCallback(requestAuth: String, result: Boolean) {
        val appInfo = FinAppEnv.appContext?.finAppInfo ?: return
        if (appInfo.appId != appId) {
            FLog.i(TAG, "appInfo is null or appId not match")
            return
        }
        iAuthResultHandler?.onAuthResult(
            context,
            appInfo,
            AuthEnum.getAuthEnumFromValue(requestAuth), result
        )
    }

    fun authResultCallback(result: Boolean, vararg requestAuths: String) {
        if (requestAuths.isEmpty()) {
            return
        }
        requestAuths.forEach {
            authResultCallback(it, result)
        }
    }

    /**
     * A handler set directly takes precedence over the engine's.
     */
    private fun createIAuthRequestHandler(): IAuthRequestHandler? {
        return kotlin.run {
            FinContext.getAuthRequestHandler() ?: FinContext.getEngine()?.authRequestHandler
        }
    }

    private fun createIAuthResultHandler(): IAuthResultHandler? {
        return kotlin.run {
            FinContext.getAuthResultHandler() ?: FinContext.getEngine()?.authResultHandler
        }
    }
}
