/*
 * Takes the calls of applet processes into the host process and answers them over each call's
 * IpcCallback. Every method of the binder stub does one of three things: it updates state kept by
 * FinAppClient's managers or AppletIpcRegistry, it posts host code (extension APIs, the
 * appletHandler, the profile handler, the applet manager) to the main thread through
 * MainThreadHandler, or it sends a store request and answers when it completes. The applet-start
 * methods all go through startApplet, and every reply goes through answer, which drops a
 * RemoteException.
 */
package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import android.os.RemoteException
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo
import com.syvonix.lib.applet.report.event.hostEventRecorder
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject

/**
 * The host's service that every applet screen binds (action `<package>.action.APP_AIDL_SERVER`):
 * the screens' calls into the host process arrive here, and their callbacks are kept by
 * [FinAppClient.appletApiManager] for the host's calls back.
 */
class AppletAidlService : Service() {

    /**
     * The single binder that onBind hands every client. Calls from another process arrive on
     * binder threads, which is why host code that expects the main thread is posted there instead
     * of run inline.
     */
    private val server = object : AidlServer.Stub() {

        override fun registerCallback(callback: AidlServerCallback) {
            // The manager keeps this applet process's callback so the host can reach it later;
            // navigateBackApp finds it again through getAppletCallback.
            FinAppClient.appletApiManager.registerAppletCallback(callback)
        }

        override fun unregisterCallback(callback: AidlServerCallback) {
            // Undoes registerCallback. An applet that has unregistered can no longer be the target
            // of navigateBackApp.
            FinAppClient.appletApiManager.unregisterAppletCallback(callback)
        }

        /** No custom animations: 0 for each of the four. */
        override fun getActivityTransitionAnim(): Map<String, Int> = mapOf(
            FinAppBaseActivity.MAP_KEY_TO_FRONT_ENTER_ANIM to 0,
            FinAppBaseActivity.MAP_KEY_TO_FRONT_EXIT_ANIM to 0,
            FinAppBaseActivity.MAP_KEY_TO_BACK_ENTER_ANIM to 0,
            FinAppBaseActivity.MAP_KEY_TO_BACK_EXIT_ANIM to 0
        )

        // Every caller gets the same id, read from AppletIpcRegistry on each call.
        override fun getSessionId(): String = AppletIpcRegistry.sessionId

        // Only logged: no state changes on create or activation.
        override fun onAppCreate(params: AppCreateParams) {
            FLog.d(TAG, "onAppCreate $params")
        }

        override fun onActive(appId: String) {
            FLog.d(TAG, "onActive $appId")
        }

        /** The applet's load failed: the start's callback gets the error. */
        override fun onAppFailure(appId: String, code: Int, message: String?) {
            // A null message is passed on as "". When finAppManager is null the failure is dropped
            // without any answer.
            FinAppClient.finAppManager?.onAppletLoadFail(appId, code, message.orEmpty())
        }

        override fun onAppletProcessKilled(appId: String) {
            // The process-killed, finish and finish-running notices all drop the applet's
            // AppletIpcRegistry entry.
            AppletIpcRegistry.unregister(appId)
        }

        override fun finishApplet(appId: String) {
            AppletIpcRegistry.unregister(appId)
        }

        override fun finishRunningApplet(appId: String?) {
            // A null appId changes nothing.
            appId?.let { AppletIpcRegistry.unregister(it) }
        }

        override fun updateAppletId(codeId: String, appId: String) {
            // Does nothing when the SDK's manager is null.
            FinAppClient.finAppManager?.updateAppletId(codeId, appId)
        }

        override fun onPerformanceEvent(appId: String, performance: String) {
            // The performance arrives as JSON text and is parsed into a Performance before it is
            // dispatched.
            FinAppClient.appletApiManager.dispatchPerformance(appId, gSon.fromJson(performance, Performance::class.java))
        }

        /**
         * Hands the call to the host app's handler; without one it fails at once, as the applet
         * would otherwise wait for an answer that never comes.
         */
        override fun dispatch(key: String, data: String?, callback: IpcCallback?) {
            // Read on every call, so a handler the host sets later takes effect for the next
            // dispatch.
            val handler = FinAppClient.appletApiManager.appletProcessCallHandler
            if (handler == null) {
                // The error code is -1 and the message names the key, for example "no handler for
                // getToken".
                answer { callback?.onError(-1, "no handler for $key") }
                return
            }
            // The handler may answer later and on any thread; each outcome still goes through
            // answer.
            handler.onAppletProcessCall(key, data, object : IAppletApiManager.AppletProcessCallback {
                override fun onSuccess(result: String?) {
                    answer { callback?.onSuccess(result) }
                }

                override fun onFailure(code: Int, error: String?) {
                    answer { callback?.onError(code, error) }
                }
            })
        }

        /**
         * Runs the host's extension API [name] on the main thread and answers with its result
         * JSON; a name no extension API serves to applet [appId] fails as not supported.
         */
        override fun invokeExtensionApi(appId: String, name: String, params: String?, callback: IpcCallback?) {
            // The lookup applies the applet's whitelist from ExtensionApiManager. With a whitelist
            // of ["a"], a registered API "b" is not found here and fails as not supported.
            val api = FinAppClient.getExtensionApiManager().getRegisteredApis(appId)[name]
            if (api == null) {
                // The failure text is the apiFail JSON as a string, with code -1;
                // ApisManager.invokeHostApi parses it back into a JSONObject.
                answer { callback?.onFailure(-1, apiFail(name, "not supported").toString()) }
                return
            }
            // This binder method returns at once; the API runs later on the main thread and
            // answers through the callback.
            MainThreadHandler.getHandler().post {
                // Null or empty params become "{}", so the API always receives a JSONObject.
                api.invoke(name, JSONObject(params.orEmpty().ifEmpty { "{}" }), object : ICallback {
                    override fun onSuccess(result: JSONObject?) = answer { callback?.onSuccess(result?.toString()) }
                    override fun onFail(result: JSONObject?) = answer { callback?.onFailure(-1, result?.toString()) }
                    override fun onFail() = answer { callback?.onFailure(-1, null) }
                    // The host has no screen here: a screen is started in a task of its own, and no
                    // result comes back from it.
                    override fun startActivity(intent: Intent) =
                        this@AppletAidlService.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    override fun startActivityForResult(intent: Intent, requestCode: Int) = startActivity(intent)
                })
            }
        }

        /**
         * Asks the host's IUserProfileHandler (FinAppConfig.getUserProfileHandlerClass) for its
         * user's profile; without one the call fails.
         */
        override fun getUserProfile(appId: String, appInfo: String, callback: IpcCallback?) {
            // The handler class comes from FinAppClient.finAppConfig; with no config the class is
            // null as well.
            val handler = IUserProfileHandler.getInstance(FinAppClient.finAppConfig?.getUserProfileHandlerClass)
            if (handler == null) {
                // Fails with code -1 before anything is posted.
                answer { callback?.onFailure(-1, "no user profile handler") }
                return
            }
            // The handler gets this service as its context and a FinAppInfo parsed from the
            // appInfo JSON.
            MainThreadHandler.getHandler().post {
                handler.getUserProfileWithAppletInfo(this@AppletAidlService, gSon.fromJson(appInfo, FinAppInfo::class.java),
                    object : IUserProfileHandler.UserProfileCallback {
                        override fun onSuccess(result: JSONObject) = answer { callback?.onSuccess(result.toString()) }
                        override fun onError(msg: String) = answer { callback?.onFailure(-1, msg) }
                    })
            }
        }

        /** Asks the store server for the profile of the host's user (FinAppConfig.userId). */
        override fun getUserInfo(callback: IpcCallback?) {
            val config = FinAppClient.finAppConfig
            // Only the first configured store is asked. No config or an empty store list fails
            // with "no store" and sends no request.
            val storeConfig = config?.finStoreConfigs?.firstOrNull()
            if (storeConfig == null) {
                answer { callback?.onFailure(-1, "no store") }
                return
            }
            // config is known non-null here because storeConfig came from it. The store config
            // travels as JSON text, and a null userId is sent as "".
            CryptoRequestFactory.getApi().getUserInfo(gSon.toJson(storeConfig), config.userId.orEmpty())
                .enqueue(object : Callback<ApiResponse<Map<String, Any?>>> {
                    override fun onResponse(call: Call<ApiResponse<Map<String, Any?>>>, response: Response<ApiResponse<Map<String, Any?>>>) {
                        // Success needs both an HTTP success and a non-null data. A 200 whose body
                        // has no data fails with code 200 and the message that ApiError.convert
                        // reads from the response.
                        val data = response.body()?.data
                        answer {
                            if (response.isSuccessful && data != null) callback?.onSuccess(gSon.toJson(data))
                            else callback?.onFailure(response.code(), ApiError.convert(response).errorMsg)
                        }
                    }

                    // A transport failure answers with -1 and the throwable's message, which may
                    // be null.
                    override fun onFailure(call: Call<ApiResponse<Map<String, Any?>>>, t: Throwable) =
                        answer { callback?.onFailure(-1, t.message) }
                })
        }

        /** Asks the applet's store for the newest key of the host's user; the key goes back as JSON. */
        override fun request(appInfo: String, callback: IpcCallback?) {
            // The applet's FinAppInfo supplies the store config whose sdkSecret and cryptType sign
            // the request.
            val info = gSon.fromJson(appInfo, FinAppInfo::class.java)
            val storeConfig = info.finStoreConfig
            // Names the applet and the host's user; userId is null when the host set none.
            val req = UserCryptoKeyReq(info.appId, FinAppClient.finAppConfig?.userId)
            // Signing must happen after the fields above are set and before the request is sent.
            req.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
            // Unlike getUserInfo, the answers here go through onResult and onError rather than
            // onSuccess and onFailure.
            CryptoRequestFactory.plain().getLatestUserKey(gSon.toJson(storeConfig), req)
                .enqueue(object : Callback<ApiResponse<UserCryptoKeyResp>> {
                    override fun onResponse(call: Call<ApiResponse<UserCryptoKeyResp>>, response: Response<ApiResponse<UserCryptoKeyResp>>) {
                        val data = response.body()?.data
                        answer {
                            if (response.isSuccessful && data != null) {
                                // Only encryptKey, iv, version and expireTime of the response
                                // reach the applet, as UserCryptoKey JSON.
                                callback?.onResult(gSon.toJson(UserCryptoKey(data.encryptKey, data.iv, data.version, data.expireTime)))
                            } else {
                                // The error code is the HTTP status, for example 500, with the
                                // message that ApiError.convert reads from the response.
                                callback?.onError(response.code(), ApiError.convert(response).errorMsg)
                            }
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<UserCryptoKeyResp>>, t: Throwable) =
                        answer { callback?.onError(-1, t.message) }
                })
        }

        // The applet screens' events (AppletEventReporter), recorded for the stores' data reports.

        override fun recordAppletCloseEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, time: Long, duration: Long, extraTime: Long, path: String?) =
            hostEventRecorder.insertEventWithTimes(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), time, duration, extraTime, path.orEmpty())

        // Each record method turns null strings into "" and hands the rest to one
        // hostEventRecorder method; launch inserts with a count.
        override fun recordAppletLaunchEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, time: Long, extData: ExtDataEventInfo, source: Int) =
            hostEventRecorder.insertExtEventWithCount(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), time, extData, source)

        // Show goes to updateExtEventWithCount where launch went to insertExtEventWithCount, with
        // the same arguments.
        override fun recordAppletShowEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, time: Long, extData: ExtDataEventInfo, source: Int) =
            hostEventRecorder.updateExtEventWithCount(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), time, extData, source)

        override fun recordAppletShareEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, time: Long, extData: ExtDataEventInfo) =
            hostEventRecorder.replaceExtEvent(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), time, extData)

        override fun recordAppletHideEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, time: Long, extData: ExtDataEventInfo) =
            hostEventRecorder.updateExtEvent(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), time, extData)

        // The recorder receives duration and desc ahead of time, startType and path, an order
        // different from this method's parameters.
        override fun recordAppletStartEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, time: Long, desc: String?, duration: Long, startType: String?, path: String?) =
            hostEventRecorder.insertEventWithExtra(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), duration, desc.orEmpty(), time, startType.orEmpty(), path.orEmpty())

        override fun recordAppletStartFailEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, desc: String?, time: Long) =
            hostEventRecorder.insertStringEvent(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), desc.orEmpty(), time)

        override fun recordPageHideEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, pageId: String?, pagePath: String?, time: Long, extData: ExtDataEventInfo) =
            hostEventRecorder.updateStringExtEvent(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), pageId.orEmpty(), pagePath.orEmpty(), time, extData)

        override fun recordPageShowEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, pageId: String?, pagePath: String?, time: Long, extData: ExtDataEventInfo) =
            hostEventRecorder.insertStringExtEvent(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), pageId.orEmpty(), pagePath.orEmpty(), time, extData)

        override fun recordSandboxCrashEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, desc: String?, time: Long) =
            hostEventRecorder.updateEvent(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), desc.orEmpty(), time)

        override fun recordCustomDataEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, time: Long, extData: ExtDataEventInfo, customData: String?) =
            hostEventRecorder.insertExtEventWithTag(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), time, extData, customData.orEmpty())

        override fun recordElementClickEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, time: Long, extData: ExtDataEventInfo) =
            hostEventRecorder.insertExtEvent(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), time, extData)

        override fun recordAccessExceptionEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, url: String?, desc: String?, time: Long) =
            hostEventRecorder.insertStringEventWithTime(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), url.orEmpty(), desc.orEmpty(), time)

        override fun recordApmMonitorEvent(appId: String?, appletVersion: String?, sequence: Int, grayVersion: Boolean, frameworkVersion: String?, organId: String?, apiUrl: String?, eventType: String?, eventName: String?, time: Long, payload: String?) =
            hostEventRecorder.insertStringTaggedEvent(appId.orEmpty(), appletVersion.orEmpty(), sequence, grayVersion, frameworkVersion.orEmpty(), organId.orEmpty(), apiUrl.orEmpty(), eventType.orEmpty(), eventName.orEmpty(), time, payload.orEmpty())
        /** The opaque start [info] names the applet; the manager starts it (behind its key check). */
        override fun navigateToApp(appId: String, info: String, sourceInfo: String?, sourceOptions: String?) {
            // appId is not used: the applet is named only by info, and with no callback the
            // outcome is not reported back.
            startApplet(DecryptFinAppletRequest(info), sourceInfo, sourceOptions, null)
        }

        // Delegates with an empty apiServer and a null fromAppId.
        override fun navigateToAppWithStartParams(
            requestType: String?, appId: String, startParams: String?, extraData: MutableMap<Any?, Any?>?,
            sourceInfo: String?, sourceOptions: String?, callback: IpcCallback?
        ) = navigateToAppWithApiServer(requestType, "", appId, startParams, null, extraData, sourceInfo, sourceOptions, callback)

        /**
         * The manager starts [appId] from the store at [apiServer] (the configured one when empty)
         * with [startParams]; [callback] hears how the start ended (a refused key check fails it).
         */
        override fun navigateToAppWithApiServer(
            requestType: String?, apiServer: String?, appId: String, startParams: String?, fromAppId: String?,
            extraData: MutableMap<Any?, Any?>?, sourceInfo: String?, sourceOptions: String?, callback: IpcCallback?
        ) {
            // A null startParams stays null; otherwise the JSON is parsed into
            // FinAppInfo.StartParams.
            val request = RemoteFinAppletRequest().also {
                it.appId = appId
                it.apiServer = apiServer.orEmpty()
                it.startParams = startParams?.let { p -> gSon.fromJson(p, FinAppInfo.StartParams::class.java) }
                it.fromAppId = fromAppId
            }
            startApplet(request, sourceInfo, sourceOptions, callback)
        }

        // Started without a callback, so the applet that asked never hears whether the start
        // worked.
        override fun navigateToAppByQrCode(qrCode: String, sourceInfo: String?, sourceOptions: String?) {
            startApplet(QrCodeFinAppletRequest(qrCode), sourceInfo, sourceOptions, null)
        }

        /** The screen of [toAppId] comes to the front and is handed [result]. */
        override fun navigateBackApp(appId: String, result: String?, toAppId: String) {
            // When toAppId has no registered callback, for example its process is gone, nothing
            // happens and nothing is answered.
            val target = FinAppClient.appletApiManager.getAppletCallback(toAppId) ?: return
            // Both calls share one answer: a RemoteException from onNavigateBackApp skips
            // moveTaskToFront.
            answer {
                target.onNavigateBackApp(FinAppProcess(target.processId, toAppId), appId, result.orEmpty())
                target.moveTaskToFront()
            }
        }

        // `.let { }` discards post's Boolean so the override returns Unit; the handler itself runs
        // later on the main thread.
        override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IpcCallback?) = MainThreadHandler.getHandler().post {
            FinAppClient.appletHandler.shareAppMessage(appInfo, bitmap, appletCallback(callback))
        }.let { }

        override fun onRegisteredMoreMenuItemClicked(
            appId: String, menuType: String?, menuId: String, appInfo: String, bitmap: Bitmap?, callback: IpcCallback?
        ) = MainThreadHandler.getHandler().post {
            FinAppClient.appletHandler.onRegisteredMoreMenuItemClicked(appId, menuId, appInfo, bitmap, appletCallback(callback))
        }.let { }

        override fun getPhoneNumber(callback: IpcCallback?) = MainThreadHandler.getHandler().post {
            FinAppClient.appletHandler.getPhoneNumber(appletCallback(callback))
        }.let { }

        override fun chooseAvatar(callback: IpcCallback?) = MainThreadHandler.getHandler().post {
            FinAppClient.appletHandler.chooseAvatar(appletCallback(callback))
        }.let { }

        // Runs on the calling binder thread, not the main thread, and returns the handler's
        // Boolean directly.
        override fun launchApp(appParameter: String?): Boolean = FinAppClient.appletHandler.launchApp(appParameter)

        // Null or empty params become "{}" before the handler sees them.
        override fun sendMessage(params: String?): Boolean =
            FinAppClient.appletHandler.contact(JSONObject(params.orEmpty().ifEmpty { "{}" }))

        override fun getJSSDKConfig(params: String?, callback: IpcCallback?) = MainThreadHandler.getHandler().post {
            FinAppClient.appletHandler.getJSSDKConfig(JSONObject(params.orEmpty().ifEmpty { "{}" }), appletCallback(callback))
        }.let { }
    }

    /**
     * Has the manager start [request], the way the applet that asked runs ([sourceOptions]:
     * isSingleTask, isSingleProcess); [callback] hears the start's end.
     */
    private fun startApplet(request: IFinAppletRequest, sourceInfo: String?, sourceOptions: String?, callback: IpcCallback?) {
        // Only the request's class name and the source are logged.
        FLog.d(TAG, "start ${request.javaClass.simpleName} from $sourceInfo")
        // Missing keys read as false. For example, {"isSingleTask":true} gives isSingleTask true
        // and isSingleProcess false.
        val options = JSONObject(sourceOptions.orEmpty().ifEmpty { "{}" })
        request.isSingleTask = options.optBoolean("isSingleTask")
        request.isSingleProcess = options.optBoolean("isSingleProcess")
        val manager = FinAppClient.finAppManager
        // Checked after the options are applied. A null manager fails with -1 and nothing is
        // posted.
        if (manager == null) {
            answer { callback?.onFailure(-1, "sdk not initialized") }
            return
        }
        // The manager is started on the main thread, with this service as its context.
        MainThreadHandler.getHandler().post {
            manager.startApplet(this, request, object : FinCallback<String> {
                override fun onSuccess(result: String?) = answer { callback?.onSuccess(result) }
                override fun onError(code: Int, error: String?) = answer { callback?.onFailure(code, error) }
                // Progress is not forwarded; only the final success or error reaches the applet.
                override fun onProgress(status: Int, info: String?) = Unit
            })
        }
    }

    /** The host handler's answer going back to the applet over [callback]. */
    private fun appletCallback(callback: IpcCallback?) = object : IAppletHandler.IAppletCallback {
        // Success sends the result JSON as text or null, failure sends -1 with no message, and
        // cancel maps to onCancel.
        override fun onSuccess(result: JSONObject?) = answer { callback?.onSuccess(result?.toString()) }
        override fun onFailure() = answer { callback?.onFailure(-1, null) }
        override fun onCancel() = answer { callback?.onCancel() }
    }

    /** An answer to an applet whose process has gone is dropped. */
    private inline fun answer(block: () -> Unit) {
        // Only RemoteException is caught; any other exception from the block still reaches the
        // caller.
        try {
            block()
        } catch (e: RemoteException) {
            FLog.e(TAG, "applet process gone", e)
        }
    }

    /**
     * Every bind gets the same stub, so all clients share one server object.
     */
    override fun onBind(intent: Intent?): IBinder = server

    private companion object {
        const val TAG = "AppletAidlService"
    }
}
