package com.syvonix.lib.applet.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.applet.AppletManageApi
import com.syvonix.lib.applet.api.applet.AppletNavigateApi
import com.syvonix.lib.applet.api.applet.FavoriteAppletApi
import com.syvonix.lib.applet.api.applet.ReportApi
import com.syvonix.lib.applet.api.bridge.WebViewCallback
import com.syvonix.lib.applet.api.camera.CameraModule
import com.syvonix.lib.applet.api.camera.ChooseMediaApi
import com.syvonix.lib.applet.api.camera.GetImageInfoApi
import com.syvonix.lib.applet.api.camera.ImageApi
import com.syvonix.lib.applet.api.camera.InnerAudioContextApi
import com.syvonix.lib.applet.api.camera.LivePlayerApi
import com.syvonix.lib.applet.api.camera.LivePusherApi
import com.syvonix.lib.applet.api.camera.NativeViewApi
import com.syvonix.lib.applet.api.dialog.AlertApi
import com.syvonix.lib.applet.api.dialog.ButtonApi
import com.syvonix.lib.applet.api.download.BackgroundFetchApi
import com.syvonix.lib.applet.api.download.DownloadFileApi
import com.syvonix.lib.applet.api.download.RequestHandler
import com.syvonix.lib.applet.api.download.TaskAbortApi
import com.syvonix.lib.applet.api.download.UploadModule
import com.syvonix.lib.applet.api.file.FileApi
import com.syvonix.lib.applet.api.file.RequestCacheModule
import com.syvonix.lib.applet.api.game.FontModule
import com.syvonix.lib.applet.api.game.GameConfigModule
import com.syvonix.lib.applet.api.game.LoadSubpackageModule
import com.syvonix.lib.applet.api.htmlparams.HtmlParamsApi
import com.syvonix.lib.applet.api.htmlparams.WebModuleApi
import com.syvonix.lib.applet.api.location.LocationModule
import com.syvonix.lib.applet.api.memory.MemoryWarningModule
import com.syvonix.lib.applet.api.menu.MenuButtonApi
import com.syvonix.lib.applet.api.misc.Base64ToTempFileApi
import com.syvonix.lib.applet.api.misc.OperateWxDataApi
import com.syvonix.lib.applet.api.misc.ShareAppMessageApi
import com.syvonix.lib.applet.api.restart.RestartAppApi
import com.syvonix.lib.applet.api.scope.ScopeSettingApi
import com.syvonix.lib.applet.api.share.ShareMenuApi
import com.syvonix.lib.applet.api.storage.StorageApi
import com.syvonix.lib.applet.api.supervise.SuperviseApi
import com.syvonix.lib.applet.api.system.AccelerometerApi
import com.syvonix.lib.applet.api.system.AccessibilityApi
import com.syvonix.lib.applet.api.system.CompassApi
import com.syvonix.lib.applet.api.system.NetworkTypeApi
import com.syvonix.lib.applet.api.system.PhoneCallApi
import com.syvonix.lib.applet.api.system.ScanCodeApi
import com.syvonix.lib.applet.api.system.SystemInfoApi
import com.syvonix.lib.applet.api.system.VibrateApi
import com.syvonix.lib.applet.api.tcp.TCPSocketModule
import com.syvonix.lib.applet.api.userprofile.GetUserProfileApi
import com.syvonix.lib.applet.api.websocket.WebSocketModule
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.interfaces.inner.IApiInner
import com.syvonix.lib.applet.ipc.AidlServer
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.IAppService
import com.syvonix.lib.applet.visual.VisualEffectApi
import com.syvonix.mop.plugins.client.FinPluginClient
import org.json.JSONException
import org.json.JSONObject

/**
 * The applet screen's API registry: the SDK's own API classes and the extension APIs that the
 * host's [com.syvonix.lib.applet.client.FinAppProcessClient] callback hands this screen, by the
 * names their `apis()` return. A call from a JS bridge runs the API that serves its name and its
 * result goes back into that bridge with the call's callback id; a name served by none of them is
 * asked of the host process, whose extension APIs (registered with
 * [com.syvonix.lib.applet.client.FinAppClient]) answer it or fail it as not supported.
 */
open class ApisManager(
    val activity: FinAppHomeActivity,
    val listener: OnEventListener,
    private val appConfig: AppConfig
) : ApiHandler, ApiListener {
    private val apis = linkedMapOf<String, IApi>()

    /** The registry of a view of the screen [activity] (an H5 page's), with the screen's loader and config. */
    constructor(activity: Activity) : this(
        activity as FinAppHomeActivity,
        activity.finAppletContainer.loadHost(),
        activity.mAppConfig
    )

    /** The callback of each API's latest call, for the activity result that call may wait for. */
    private val lastCallbacks = linkedMapOf<IApi, ICallback>()

    /** The service (or game) whose engine the API calls of this screen come from, once it loads. */
    var service: IAppService? = null
        private set

    /** Registers the SDK's own API classes, then the plug-ins' APIs, then this screen's extension APIs; each is then created. */
    open fun registerApis() {
        register(StorageApi(activity, this))
        register(RequestCacheModule(activity, this))
        register(TCPSocketModule(activity))
        register(FileApi(activity, this))
        val requestHandler = RequestHandler(activity, this).also { register(it) }
        val downloadFileApi = DownloadFileApi(activity, this).also { register(it) }
        val uploadModule = UploadModule(activity, this).also { register(it) }
        register(TaskAbortApi(activity, requestHandler, downloadFileApi, uploadModule))
        register(BackgroundFetchApi(activity, this))
        register(WebSocketModule(activity))
        register(InnerAudioContextApi(activity))
        register(LivePlayerApi(activity))
        register(LivePusherApi(activity))
        register(NativeViewApi(activity))
        register(ScopeSettingApi(activity, activity.getAppContext()))
        register(GetUserProfileApi(activity, this))
        register(OperateWxDataApi(activity, this))
        register(SystemInfoApi(activity))
        register(NetworkTypeApi(activity))
        register(PhoneCallApi(activity))
        register(VibrateApi(activity))
        register(AccessibilityApi(activity))
        register(AccelerometerApi(activity))
        register(CompassApi(activity))
        register(MemoryWarningModule(activity))
        register(SuperviseApi(activity, getAppContext()))
        register(VisualEffectApi(activity, getAppContext()))
        register(AlertApi(activity))
        register(com.syvonix.lib.applet.api.dialog.DialogApi(activity, activity.getAppContext()))
        register(ButtonApi(activity, this))
        register(MenuButtonApi(activity))
        register(com.syvonix.lib.applet.api.misc.MenuButtonApi(activity, this))
        register(ShareMenuApi(activity))
        register(ShareAppMessageApi(activity, this))
        register(Base64ToTempFileApi(activity, this))
        register(AppletNavigateApi(activity, this))
        register(AppletManageApi(activity, getAppContext()))
        register(FavoriteAppletApi(activity, getAppContext()))
        register(ReportApi(activity))
        register(RestartAppApi(activity))
        register(HtmlParamsApi(activity))
        register(WebModuleApi(activity, FinAppProcessClient.callback?.getRegisterExtensionWebApis(activity).orEmpty(), this))
        if (activity.mFinAppInfo.isGame) register(FontModule(activity))
        if (activity.mFinAppInfo.isGame) register(GameConfigModule(activity))
        if (activity.mFinAppInfo.isGame) register(LoadSubpackageModule(activity))
        register(ImageApi(activity, this))
        register(ChooseMediaApi(activity, this))
        register(GetImageInfoApi(activity, this))
        register(CameraModule(activity, this))
        register(ScanCodeApi(activity, this))
        register(LocationModule(activity))
        register(com.syvonix.lib.applet.api.debug.EnableDebugApi(activity, activity.getAppContext()))
        register(com.syvonix.lib.applet.api.debug.RemoteDebugApi(activity, this))
        register(com.syvonix.lib.applet.api.vconsole.VConsoleApi(activity))
        register(com.syvonix.lib.applet.api.globals.GlobalVariablesApi(activity, activity.getAppContext()))
        register(com.syvonix.lib.applet.api.script.LoadJsFilesApi(activity))
        register(com.syvonix.lib.applet.api.performance.PerformanceApi(activity))
        register(com.syvonix.lib.applet.api.misc.FinstoreConfigApi(activity))
        register(com.syvonix.lib.applet.api.userkey.UserKeyApi(activity, this))
        register(com.syvonix.lib.applet.api.worker.WorkerApi(activity))
        FinPluginClient.pluginManager.getPlugins(activity).forEach { register(it) }
        apis.putAll(activity.extensionApis)
        registered.forEach { it.onCreate() }
    }

    /** Registers [api] under every name its `apis()` returns. */
    protected fun register(api: IApi) {
        api.apis().forEach { apis[it] = api }
    }

    /** Registers the [IApiInner] [api] under its names: its calls, synchronous ones too, and the screen's lifecycle go to it. */
    protected fun register(api: IApiInner) = register(InnerApi(activity, api).also { it.onCreate() })

    /** An [IApiInner] as the registry calls its API classes. */
    private class InnerApi(context: Context, private val api: IApiInner) : SyncApi(context) {
        override fun apis(): Array<String> = api.apis()

        override fun invoke(event: String, param: JSONObject): String? = api.invokeSync(event, param.toString())

        override fun invoke(event: String, param: JSONObject, callback: ICallback) = api.invokeAsync(event, param.toString(), callback)

        override fun onCreate() = api.onCreate()

        override fun onResume() = api.onResume()

        override fun onPause() = api.onPause()

        override fun onDestroy() = api.onDestroy()
    }

    override fun getAppContext(): FinAppContext = activity.getAppContext()

    override fun getAppConfig(): AppConfig = appConfig

    override fun invokeAidlServerApi(apiName: String, api: (AidlServer) -> Any?) {
        activity.invokeAidlServerApi(apiName, api)
    }

    override fun setupService(service: IAppService) {
        this.service = service
    }

    /** A load the service waited for has ended with [code]: the service answering it is [appService]. */
    override fun handleLoadResult(appService: IAppService, serviceContext: FinAppContext, code: Int) {
        FLog.d(TAG, "handleLoadResult ${serviceContext.appId} code=$code")
        setupService(appService)
    }

    /**
     * Runs the call [event] from [bridge] (a JS engine) and answers it through the bridge with the
     * event's callback id: a page navigation goes to the [listener] (the loader) and an API of
     * this screen runs here, both on the UI thread; any other name goes to the host process.
     */
    fun invoke(event: Event, bridge: IBridge) {
        val name = event.name.orEmpty()
        val callback = BridgeCallback(activity, name, event, bridge)
        if (name in PAGE_EVENTS) {
            activity.runOnUiThread { listener.onPageEvent(name, event.params.orEmpty(), callback) }
            return
        }
        if (name in TOAST_EVENTS) {
            activity.runOnUiThread { activity.finAppletContainer.invokePageApi(name, event.params.orEmpty(), false, callback) }
            return
        }
        val api = apis[name]
        if (api == null) {
            invokeHostApi(name, event.params, callback)
            return
        }
        activity.runOnUiThread {
            runApi(api, name, event.params.orEmpty(), callback)
        }
    }

    /**
     * A synchronous call [event]: the API class that serves its name answers it here; a name that
     * none answers synchronously is not supported.
     */
    fun invokeSync(event: Event): String {
        val name = event.name.orEmpty()
        val param = try {
            JSONObject(event.params.orEmpty().ifEmpty { "{}" })
        } catch (e: JSONException) {
            return apiFail(name, "invalid params").toString()
        }
        val result = (apis[name] as? SyncApi)?.invoke(name, param)
        if (result.isNullOrEmpty()) {
            FLog.d(TAG, "invokeSync $name: not supported")
            return apiFail(name, "not supported").toString()
        }
        return result
    }

    /** Runs the API [name] with [params] (JSON text); false when no API has that name. */
    fun invokeApi(callback: ICallback, name: String, params: String, appContext: FinAppContext): Boolean {
        val api = apis[name] ?: return false
        runApi(api, name, params, callback)
        return true
    }

    /** An event is an API call that may start a page; [isLaunch] is not used by these APIs. */
    fun invokeEvent(name: String, params: String, isLaunch: Boolean, callback: ICallback, appContext: FinAppContext): Boolean =
        invokeApi(callback, name, params, appContext)

    /** The page path of an applet url: its part before "?" without ".html". */
    fun urlToPath(url: String): String? = url.substringBefore('?').removeSuffix(".html").ifEmpty { null }

    /** Params that are not a JSON object fail the call instead of reaching the API. */
    private fun runApi(api: IApi, name: String, params: String, callback: ICallback) {
        val param = try {
            JSONObject(params.ifEmpty { "{}" })
        } catch (e: JSONException) {
            FLog.e(TAG, "invoke $name: params are not a JSON object", e)
            callback.onFail(apiFail(name, "invalid params"))
            return
        }
        lastCallbacks[api] = callback
        if (api is AppletApi) {
            api.invoke(activity.getAppId(), name, param, callback)
        } else {
            api.invoke(name, param, callback)
        }
    }

    /** Has the host process run its extension API [name]; the host fails a name it doesn't serve. */
    private fun invokeHostApi(name: String, params: String?, callback: ICallback) {
        activity.invokeAidlServerApi("invokeExtensionApi") {
            it.invokeExtensionApi(activity.getAppId(), name, params, object : IpcCallback.IpcCallbackListener() {
                override fun onSuccess(result: String?) {
                    callback.onSuccess(result.toJsonObject())
                }

                override fun onFailure(code: Int, error: String?) {
                    callback.onFail(error.toJsonObject())
                }
            })
        }
    }

    /** Each registered API once, however many names it serves. */
    private val registered get() = apis.values.distinct()

    fun onResume() = registered.forEach { it.onResume() }

    fun onPause() = registered.forEach { it.onPause() }

    fun onDestroy() {
        registered.forEach { it.onDestroy() }
        apis.clear()
        lastCallbacks.clear()
    }

    fun onNewIntent(intent: Intent?) {
        intent ?: return
        registered.forEach { it.onNewIntent(intent) }
    }

    /**
     * An activity result reaches every API that has been called, with the callback of its latest
     * call (the one that started the activity); each ignores the request codes it did not start.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        lastCallbacks.toList().forEach { (api, callback) -> api.onActivityResult(requestCode, resultCode, data, callback) }
    }

    /**
     * Answers a bridge's call [callbackId] of the API [name]: the result JSON gets the errMsg
     * "<name>:ok" or "<name>:fail" when the API set none.
     */
    private class BridgeCallback(
        private val activity: FinAppHomeActivity,
        private val name: String,
        private val event: Event,
        private val bridge: IBridge
    ) : WebViewCallback {

        override fun getBridge(): IBridge = bridge

        override fun getEvent(): Event = event

        override fun onSuccess(result: JSONObject?) = answer(result, "ok")

        override fun onFail(result: JSONObject?) = answer(result, "fail")

        override fun onFail() = answer(null, "fail")

        override fun startActivity(intent: Intent) = activity.startActivity(intent)

        override fun startActivityForResult(intent: Intent, requestCode: Int) =
            activity.startActivityForResult(intent, requestCode)

        private fun answer(result: JSONObject?, status: String) {
            val json = result ?: JSONObject()
            if (!json.has("errMsg")) {
                json.put("errMsg", "$name:$status")
            }
            bridge.callback(event.callbackId, json.toString())
        }
    }

    private companion object {
        const val TAG = "ApisManager"

        /** The page navigations, which open, redirect, switch and close the screen's pages. */
        val PAGE_EVENTS = setOf("navigateTo", "redirectTo", "navigateBack", "switchTab", "reLaunch")

        /** The top page's toast and loading toast, shown and hidden by the page. */
        val TOAST_EVENTS = setOf("showToast", "showLoading", "hideToast", "hideLoading")

        /** An answer from the host (JSON text), or none when it is empty or not a JSON object. */
        fun String?.toJsonObject(): JSONObject? = try {
            if (isNullOrEmpty()) null else JSONObject(this)
        } catch (e: JSONException) {
            null
        }
    }
}
