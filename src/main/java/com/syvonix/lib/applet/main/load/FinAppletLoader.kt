/*
 * Runs one applet inside the home activity: it chooses a load path for the applet kind, builds the
 * container and its services once loading reports back, and then relays JS events, lifecycle
 * changes and network changes to the app service or the game controller. Host callbacks such as
 * setSplashVisible and setApplet lead to initContainerFor, which runs initContainer once. That
 * step sets the initialized flag, creates ApisManager, WebService and AppService, registers a
 * lifecycle observer and starts the package sync. Until the flag is set, runIfInitialized does
 * nothing; until appService is assigned, isBusy is false and most notify methods return early.
 * Launch events pass through onFinAppletEvent into performance traces and the state manager.
 */
package com.syvonix.lib.applet.main.load

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.WebService
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppInfoTypeChecker
import com.syvonix.lib.applet.main.AppletUpdateManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.main.event.FinAppletEventManager
import com.syvonix.lib.applet.main.event.IFinAppletEventCallback
import com.syvonix.lib.applet.main.state.AppletStateManager
import com.syvonix.lib.applet.main.state.AppletStateController
import com.syvonix.lib.applet.main.state.result.FailureState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.isTrue
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.parseQuery
import com.syvonix.lib.applet.modules.ext.replaceApplet
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.service.IAppService
import com.syvonix.lib.applet.appinfo.AppSyncManager
import com.syvonix.lib.applet.appinfo.AppletDownloader
import com.syvonix.lib.applet.tbs.TbsChecker
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * Each AppletLoadHost callback here either starts loading, reacts to service progress, or forwards
 * an event to the service, game controller, APIs or web service.
 */
internal class FinAppletLoader(private val activity: FinAppHomeActivity) : AppletLoadHost {

    /**
     * Assigned only in initContainer, and only for applets that are not offline web. isBusy
     * reports whether it has been set.
     */
    override lateinit var appService: AppService

    /**
     * Created in initContainer before any runIfInitialized action can run, because the initialized
     * flag is set just before it.
     */
    private lateinit var apisManager: ApisManager
    private var webService: WebService? = null

    /**
     * These are getters, so every access reads the activity's current container and nothing is
     * cached in this loader.
     */
    private val finAppletContainerValue
        get() = activity.finAppletContainer
    private val appId: String
        get() = finAppletContainerValue.appId
    private val storeConfigValue
        get() = finAppletContainerValue.storeConfig
    private val frameworkVersion: String?
        get() = finAppletContainerValue.rootPath

    /**
     * The !! makes any access throw NullPointerException while the container has no apiHandler.
     */
    private val apiHandlerValue
        get() = finAppletContainerValue.apiHandler!!
    private val eventDispatcherValue
        get() = finAppletContainerValue.eventDispatcher
    private val appConfigValue
        get() = finAppletContainerValue.appConfig
    private val finAppConfigValue
        get() = finAppletContainerValue.finAppConfig
    private val finAppInfoValue
        get() = finAppletContainerValue.finAppInfo

    /**
     * Set by onServiceStart so that onServiceReady does not turn the page loading off a second
     * time.
     */
    private var serviceStarted: Boolean = false

    /**
     * Set by initContainer. It is the flag that isActive reports and that runIfInitialized checks.
     */
    private var initialized = false
    /**
     * Set through setForeground and read back by isLoadingFinished.
     */
    private var active = false

    /**
     * Forwards the callback's success value as notifyState, so only successful events advance the
     * state manager.
     */
    override val eventCallback: IFinAppletEventCallback by lazy {
        object : IFinAppletEventCallback {
            override fun onEvent(eventName: String, success: Boolean, info: Map<String, Any?>?) {
                onFinAppletEvent(eventName, notifyState = success, extraInfo = info)
            }
        }
    }
    val finAppletLoadEntry: AppletLoadListener by lazy {
        AppletLoadEntry(activity, eventCallback)
    }
    val finAppletEventManager: FinAppletEventManager by lazy {
        FinAppletEventManager()
    }
    override val appletLoader: AppletStateController by lazy {
        AppletStateManager(activity)
    }
    /**
     * Read once when the loader is built, unlike the getters above, so it keeps the runtime the
     * container had at that moment.
     */
    private val tracker = finAppletContainerValue.appletRuntime
    /**
     * Actions waiting for the service. onServiceReady runs each one with the service and then
     * empties the list.
     */
    private val pendingServiceActions = ArrayList<(IAppService) -> Unit>()
    val appletUpdateManager: AppletUpdateManager by lazy {
        AppletUpdateManager(activity)
    }
    override val appletStore: AppletDownloader by lazy {
        AppletDownloader(activity.application, finAppConfigValue, storeConfigValue)
    }
    private val privacyManagerValue
        get() = DomainCrtStoreManager.getInstance(activity.application)
    private var privacyRequested = false

    /**
     * Holds the last weak-network state, starting from the value at construction. checkWeakNetwork
     * compares each new reading against it.
     */
    private var weakNetwork = NetworkUtils.isWeakNetwork(activity)

    /**
     * Records that a background notice sent onAudioInterruptionBegin. This pairs each begin with
     * exactly one onAudioInterruptionEnd on return to the foreground.
     */
    private var audioInterrupted = false

    /**
     * Ready-done parameters that arrived before the service was ready. They are sent and cleared
     * once it becomes ready.
     */
    private var pendingReadyParams: String? = null

    private var lifecycleObserver: LifecycleObserver? = null

    /**
     * Reports a change only when the reading differs from weakNetwork. For example, if weakNetwork
     * is false and the first reading is true, the check runs again 600 ms later: still true gives
     * a report and stores true, while false gives no report because it matches the stored state.
     */
    private fun checkWeakNetwork() {
        var value = NetworkUtils.isWeakNetwork(activity)

        fun workNetworkChangeCheck() {
            if (weakNetwork != value) {
                NetworkUtils.networkInfo(value).apply {
                    FLog.d("onWeakNetworkChange", toString())
                    if (finAppInfoValue.isGame) {
                        // Games get the event through the game controller; every other kind goes
                        // to the app service.
                        GameController.get(activity).subscribeHandler("onWeakNetworkChange", toString())
                    } else {
                        getAppService().subscribeHandler("onWeakNetworkChange", toString())
                    }
                }

                weakNetwork = value
            }
        }

        // A weak network is checked once more after a short delay before it is reported
        if (value.isTrue()) {
            MainThreadHandler.getInstance().postDelayed({
                value = NetworkUtils.isWeakNetwork(activity)
                workNetworkChangeCheck()
            }, 600)
        } else {
            workNetworkChangeCheck()
        }
    }

    /**
     * Nothing happens when no observer was ever created.
     */
    private fun removeLifecycleObserver() {
        lifecycleObserver?.apply {
            activity.lifecycleRegistry.removeObserver(this)
        }
    }

    private fun disableLoading() {
        appletLoader.startPageLoad(false)
    }

    /**
     * Builds the map used as onAppEnterForeground parameters. It comes from the start parameters
     * when no page is loaded, and from the current page path otherwise.
     */
    private fun buildLaunchParams(): MutableMap<String, Any?> {
        val startParams = mutableMapOf<String, Any?>()
        val currentPageView = finAppletContainerValue.pageView
        val pageCore = currentPageView?.pageCore
        // With no page core and no start parameters, the map stays empty and is serialized as
        // "{}".
        if (pageCore == null) {
            if (finAppInfoValue.startParams != null) {
                startParams["path"] = finAppInfoValue.startParams?.pageURL

                val launchParamsStr = finAppInfoValue.startParams?.launchParams
                startParams["query"] = launchParamsStr?.parseQuery()

                startParams["referrerInfo"] = finAppInfoValue.startParams?.referrerInfo
            }
        } else {
            val pageUrl = pageCore.path

            // For example, "pages/home/home.html?id=3" gives path "pages/home/home" and query
            // "id=3", which is then parsed. With no "?" the query is null.
            startParams["path"] = pageUrl.substringBefore("?").removeSuffix(".html")
            val query = pageUrl.substringAfter("?", "").ifBlank { null }
            startParams["query"] = query?.parseQuery()

            if (finAppInfoValue.startParams?.referrerInfo != null) {
                startParams["referrerInfo"] = finAppInfoValue.startParams?.referrerInfo
            }

            // Adds a relaunch flag when the page container is already on screen.
            if (finAppletContainerValue.pageContainerShown) {
                startParams["relaunch"] = true
            }
        }

        return startParams
    }

    /**
     * Posts to the main thread, so the launch parameters are built after the current message
     * finishes. A failed load sends no foreground event.
     */
    override fun onStart() {
        MainThreadHandler.getInstance().post {
            if (appletLoader.getState() !is FailureState) {
                notifyAppEnterForeground(gSon.toJson(buildLaunchParams()))
            }
        }
    }

    override fun onStop() {
        notifyStopped()
    }

    /**
     * isBusy is checked first, so getAppService is never reached before appService has been
     * assigned.
     */
    private fun notifyStopped() {
        if (isBusy() && getAppService().isServiceReady) {
            runIfInitialized({
                getAppService().subscribeHandler("onAppEnterBackground", "{\"mode\":\"hang\"}", eventDispatcherValue?.webViewId)
                // The begin notice is sent only once per background period, however many times
                // onStop arrives.
                if (!audioInterrupted) {
                    getAppService().subscribeHandler("onAudioInterruptionBegin", "{\"mode\":\"hang\"}", eventDispatcherValue?.webViewId)
                    audioInterrupted = true
                }
            })
        }
    }

    /**
     * The foreground time is passed to the tracker even when runIfInitialized skips the events.
     * Both still require a ready service.
     */
    private fun notifyAppEnterForeground(params: String) {
        if (isBusy() && getAppService().isServiceReady) {
            runIfInitialized({
                getAppService().subscribeHandler("onAppEnterForeground", params, eventDispatcherValue?.webViewId)
                if (audioInterrupted) {
                    getAppService().subscribeHandler("onAudioInterruptionEnd", JSONObject().toString(), eventDispatcherValue?.webViewId)
                    audioInterrupted = false
                }
            })
            tracker.onEnterForeground(System.currentTimeMillis())
        }
    }

    /**
     * Resume is forwarded only when not failed and after setup. The media manager, the APIs and
     * the optional web service are resumed in that order.
     */
    override fun onResume() {
        if (appletLoader.getState() !is FailureState) {
            runIfInitialized({
                eventDispatcherValue?.getMediaManager()?.onResume()
                apisManager.onResume()
                webService?.onResume()
            })
        }
    }

    override fun onServiceStart() {
        FLog.d(TAG, "onServiceStart()")
        serviceStarted = true
        disableLoading()
    }

    /**
     * Flushes any ready-done parameters queued by setStatus, tells the dispatcher, and then runs
     * the queued service actions.
     */
    override fun onServiceReady() {
        FLog.d(TAG, "onServiceReady()")
        if (!serviceStarted) {
            disableLoading()
        }
        setStatus(pendingReadyParams, true)
        eventDispatcherValue?.onServiceReady()
        pendingServiceActions.forEach {
            it(getAppService())
        }
        pendingServiceActions.clear()
    }

    /**
     * Gives the API handler a service target: the game controller for games, the app service
     * otherwise.
     */
    override fun onServiceLoading() {
        FLog.d(TAG, "onServiceLoading()")
        if (finAppInfoValue.isGame) {
            apiHandlerValue.setupService(GameController.get(activity))
        } else {
            apiHandlerValue.setupService(getAppService())
        }
    }

    override fun notifyServiceLoadPackageJs(packages: List<Package>, valueCallback: ValueCallback<String>) {
        getAppService().loadPackageJs(packages, valueCallback)
    }

    /**
     * Three cases apply. With serviceReady true, only the queued parameters are sent, and the
     * params argument is ignored. Without it, the parameters go out at once if the service is
     * already ready, and are queued otherwise. A null params value becomes "{}" in both of those
     * branches.
     */
    override fun setStatus(params: String?, serviceReady: Boolean) {
        if (serviceReady) {
            pendingReadyParams?.let {
                notifyServiceSubscribeHandler("onServiceReadyDone", it, 0)
                pendingReadyParams = null
            }
        } else if (getAppService().isServiceReady) {
            notifyServiceSubscribeHandler("onServiceReadyDone", params ?: "{}", 0)
        } else {
            // A later call replaces the queued value, so only the last parameters before readiness
            // are delivered.
            pendingReadyParams = params ?: "{}"
        }
    }

    override fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        val viewIdList = viewIds?.contentToString()
        FLog.d(TAG, "notifyPageSubscribeHandler($viewIdList, $event, $params)")
        eventDispatcherValue?.subscribePageHandler(event, params, viewIds)
    }

    /**
     * Sends a service event and watches for two page events. A custom page event whose
     * data.eventName is "__DOMReady" marks the page DOM as ready. DOMContentLoaded on a cold start
     * can mark the launch as successful.
     */
    override fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        if (!isBusy()) {
            return
        }
        runIfInitialized({
            FLog.d(TAG, "notifyServiceSubscribeHandler('$event', $params, $viewId)")
            FLog.d(TAG, "appService.isServiceReady  ${getAppService().isServiceReady}")
            if (finAppInfoValue.isGame) {
                GameController.get(activity).subscribeHandler(event, params, viewId)
            } else {
                getAppService().subscribeHandler(event, params, viewId)
            }
            // params must be JSON with a "data" object; a missing "data" or "eventName" simply
            // fails the match.
            if (event == "custom_event_PAGE_EVENT" && !params.isNullOrBlank()) {
                val subscribeEventName = JSONObject(params).optJSONObject("data")?.optString("eventName")
                if (subscribeEventName == "__DOMReady") {
                    eventDispatcherValue?.getPageView2(viewId)?.let { pageContainer ->
                        pageContainer.pageWebView.setDomReady(true)
                        pageContainer.onDomReady()
                        // After 200 ms, a static preload is started if the page's preload setting
                        // is "static", and then the container is told the page DOM is ready.
                        MainThreadHandler.getInstance().postDelayed({
                            val html = pageContainer.path
                            if (appConfigValue.getHandleWebViewPreload(html) == "static")
                                this@FinAppletLoader.tracker.getPreloadManager().preload("static")
                            this@FinAppletLoader.finAppletContainerValue.onPageDomReady(html)
                        }, 200)
                    }
                }
            }

            if (event == "DOMContentLoaded") {
                FLog.d(TAG, "DOMContentLoaded")

                // Only a cold start reports success here. A hot start skips this block entirely.
                if (!tracker.isHotStart()) {
                    eventDispatcherValue?.getPageView(viewId)?.apply {
                        // A blank or missing pageURL falls back to the configured root path.
                        val startUrl = tracker.startParams?.run {
                            if (!pageURL.isNullOrBlank()) {
                                pageURL
                            } else {
                                null
                            }
                        } ?: appConfigValue.rootPath

                        // For example, start URL "/pages/home/home" becomes "pages/home/home". A
                        // page path "pages/home/home.html" contains it, so
                        // enterSuccess("cold_start") is called.
                        val entryPagePathNew = when {
                            startUrl.startsWith("/") -> {
                                startUrl.substring(1)
                            }
                            else -> {
                                startUrl
                            }
                        }
                        this.pagePath?.let {
                            if (it.contains(entryPagePathNew)) {
                                appletLoader.enterSuccess("cold_start", it)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Same routing as notifyServiceSubscribeHandler, with the callback passed through and without
     * the DOM checks.
     */
    override fun evaluateJs(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {
        if (!isBusy()) {
            return
        }
        runIfInitialized({
            if (finAppInfoValue.isGame) {
                GameController.get(activity).subscribeHandler(event, params, viewId, valueCallback)
            } else {
                getAppService().subscribeHandler(event, params, viewId, valueCallback)
            }
        })
    }

    override fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        val viewIdList = viewIds?.contentToString()
        FLog.d(TAG, "notifyWebSubscribeHandler($viewIdList, $event, $params)")
        eventDispatcherValue?.subscribeWebHandler(event, params, viewIds)
    }

    /**
     * Sends a payload like {"isConnected":true,"networkType":"wifi"}. Games receive it with view
     * id 0, and other kinds with the dispatcher's web view id.
     */
    override fun notifyAppletState(isConnected: Boolean, networkType: String) {
        if (!isBusy()) {
            return
        }
        runIfInitialized({
            // The weak-network check runs first, so a weak-network change may be reported before
            // the status change.
            checkWeakNetwork()
            val networkStatus = JsonObject()
            networkStatus.addProperty("isConnected", isConnected)
            networkStatus.addProperty("networkType", networkType)
            if (finAppInfoValue.isGame) {
                GameController.get(activity).subscribeHandler("onNetworkStatusChange", networkStatus.toString(), 0)
            } else {
                getAppService().subscribeHandler("onNetworkStatusChange", networkStatus.toString(), eventDispatcherValue?.webViewId)
            }
        })
    }

    override fun onPageEvent(event: String, params: String, callback: ICallback) {
        activity.finAppletContainer.handlePageEvent(event, params, false, callback)
    }

    /**
     * A null package means the page itself was not found. Otherwise a subpackage download failed,
     * and the message falls back to the subpackage text.
     */
    override fun onGetPackageFailed(path: String?, pack: Package?, code: Int, error: String?) {
        FLog.d(TAG, "onGetPackageFailed $path, $pack")
        if (pack == null) {
            appletLoader.enterFailure(com.syvonix.lib.applet.model.Error(
                code,
                "",
                error ?: activity.getString(R.string.fin_applet_page_not_found)
            ), false)
        } else {
            appletLoader.enterFailure(com.syvonix.lib.applet.model.Error(
                code, "",
                error.orDefault(
                    activity.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).orDefault()
                )
            ), false)
        }
    }

    override fun onLaunchCalled() {
        FLog.d(TAG, "onLaunchCalled()")
        activity.runOnUiThread {
            appletUpdateManager.onLaunchCalled()
        }
    }

    override fun onApplyUpdate() {
        activity.finAppletContainer.switchApplet()
    }

    /**
     * True once initContainer has assigned appService, so it stays false for offline web applets.
     */
    override fun isBusy() = ::appService.isInitialized

    /**
     * The result is sent to the APIs, the web service and the dispatcher. The callback parameter
     * is not used here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        runIfInitialized({
            apisManager.onActivityResult(requestCode, resultCode, data)
            webService?.onActivityResult(requestCode, resultCode, data)
            eventDispatcherValue?.onActivityResult(requestCode, resultCode, data)
        })
    }

    override fun onNewIntent(intent: Intent?) {
        runIfInitialized({
            apisManager.onNewIntent(intent)
            webService?.onNewIntent(intent)
        })
    }

    /**
     * Records the close event for analytics. The end time is passed in two argument slots, and
     * blank strings stand in for missing app fields.
     */
    override fun close() {
        val endTime = System.currentTimeMillis()
        eventRecorder.onAppletClose(
            finAppInfoValue.appId ?: "",
            finAppInfoValue.appVersion ?: "",
            finAppInfoValue.sequence,
            finAppInfoValue.isGrayVersion,
            finAppInfoValue.frameworkVersion ?: "",
            finAppInfoValue.groupId ?: "",
            storeConfigValue.apiServer,
            endTime,
            tracker.getStartTime(),
            endTime,
            finAppletContainerValue.pageView?.pagePath ?: ""
        )
    }

    override fun onPause() {
        runIfInitialized({
            apisManager.onPause()
            webService?.onPause()
        })
    }

    /**
     * The remote debug session stops and the observer is removed before the components are
     * destroyed. The load timeout is cleared even when setup never happened.
     */
    override fun onDestroy() {
        if (finAppInfoValue.appType == "remoteDebug") {
            RemoteDebugManager.stop()
        }
        removeLifecycleObserver()

        runIfInitialized({
            apisManager.onDestroy()
            webService?.onDestroy()
            eventDispatcherValue?.onDestroy()
        })
        appletLoader.clearTimeout()
    }

    /**
     * Reads the lateinit field, so calling it before initContainer throws
     * UninitializedPropertyAccessException. Callers guard it with isBusy.
     */
    @JvmName("appService") fun getAppService(): AppService {
        return appService
    }

    /**
     * Counts one use of a release applet: it increments numberUsed, stamps timeLastUsed, saves the
     * applet and uploads the usage for the configured user. Other types, a blank app id, or an
     * applet missing from the store change nothing.
     */
    fun recordAppletUsage() {
        if (finAppInfoValue.appType != "release") {
            return
        }

        val appId = finAppInfoValue.appId
        if (appId.isNullOrBlank()) {
            return
        }
        // This local appletStore is the privacy manager's store and shadows the class's
        // AppletDownloader of the same name.
        val appletStore = privacyManagerValue.appletStore
        val applet = privacyManagerValue.appletStore.getApplet(appId, FinAppletType.RELEASE)
        if (applet != null) {
            applet.numberUsed++
            applet.timeLastUsed = System.currentTimeMillis()
            appletStore.saveApplet(applet)
            privacyManagerValue.appletUsageUploader().uploadUsage(applet, finAppConfigValue.userId)
        }
    }

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    /**
     * Reports the initialized flag, not the active field. runIfInitialized uses it to decide
     * whether to act.
     */
    override fun isActive(): Boolean {
        return initialized
    }

    /**
     * Reports the active flag that setForeground sets.
     */
    override fun isLoadingFinished(): Boolean {
        return active
    }

    override fun setForeground(value: Boolean) {
        active = value
    }

    /**
     * Kind checks run in order, and the first match returns. Only local-assets and local applets
     * may show custom loading content. Encrypted applets use loadApplet. Any other applet is
     * routed by appType, and an unknown type throws IllegalArgumentException.
     */
    override fun openApplet(finAppInfo: FinAppInfo) {
        FLog.d(TAG, "onCreate isLocalApplet appType=${finAppInfo.appType}")
        when {
            AppInfoTypeChecker.isLocalAssetsApplet(finAppInfo) -> {
                FLog.d(TAG, "onCreate isLocalAssetsApplet")
                showCustomLoading(activity)
                finAppletLoadEntry.loadCryptOrDirectApplet(finAppInfo)
                return
            }
            // 本地小程序
            AppInfoTypeChecker.isLocalApplet(finAppInfo) -> {
                FLog.d(TAG, "onCreate isLocalApplet")
                showCustomLoading(activity)
                finAppletLoadEntry.loadCryptOrDirectApplet(finAppInfo)
                return
            }
            AppInfoTypeChecker.isCryptApplet(finAppInfo) -> {
                finAppletLoadEntry.loadApplet(finAppInfo)
                return
            }
        }

        when (finAppInfo.appType) {
            "remoteDebug" -> finAppletLoadEntry.loadNormalApplet(finAppInfo)
            "review" -> finAppletLoadEntry.loadNormalApplet(finAppInfo)
            "development" -> finAppletLoadEntry.loadNormalApplet(finAppInfo)
            "trial" -> finAppletLoadEntry.loadNormalApplet(finAppInfo)
            "release" -> finAppletLoadEntry.loadNormalApplet(finAppInfo)
            "temporary" -> finAppletLoadEntry.loadNormalApplet(finAppInfo)
            else -> throw IllegalArgumentException("Unknown appType=${finAppInfo.appType}")
        }
    }

    /**
     * Shows the host's custom content only when a loading callback is registered and accepts this
     * applet.
     */
    private fun showCustomLoading(host: FinAppHomeActivity) {
        val callback = FinAppProcessClient.appletLoadingCallback
        if (callback != null && callback.shouldShowCustomContent(finAppInfoValue)) {
            host.runOnUiThread {
                callback.showCustomContent(finAppInfoValue, host, FinAppProcessClient.AppletCustomContentHandler())
            }
        }
    }

    /**
     * Returns true when the running container is reused for the request, which reopens it. A false
     * result marks the request as unable to reuse it. Local requests with a different version or
     * type switch the container here before false is returned.
     */
    override fun isAppletRunning(finAppInfo: FinAppInfo): Boolean {
        // When the current applet is not offline web and its page is neither loaded nor loading,
        // reuse is refused at once.
        if (!finAppletContainerValue.finAppInfo.isOfflineWeb && !appletLoader.isPageLoaded() && !appletLoader.isInProgress()) {
            return false
        }

        val newIntent: () -> Unit = {
            activity.finAppletContainer.openApplet(finAppInfo)
        }

        if (AppInfoTypeChecker.isLocalAssetsApplet(finAppInfo) || AppInfoTypeChecker.isLocalApplet(finAppInfo)) {
            val isSameApplet = finAppInfo.appVersion == finAppletContainerValue.finAppInfo.appVersion &&
                    finAppInfo.appType == finAppletContainerValue.finAppInfo.appType
            if (isSameApplet) {
                newIntent()
                return true
            } else {
                finAppletContainerValue.switchApplet(finAppInfo)
                return false
            }
        }

        // 应用类型切换
        if (finAppInfo.appType != finAppletContainerValue.finAppInfo.appType) {
            return false
        }

        when {
            AppInfoTypeChecker.isCryptApplet(finAppInfo) -> {
                // 加密小程序需要采取默认的逻辑
            }
            // For these types, a different sequence means different code, so the container is not
            // reused.
            finAppInfo.appType == FinAppletType.TEMPORARY.value ||
                    finAppInfo.appType == FinAppletType.REMOTE_DEBUG.value ||
                    finAppInfo.appType == FinAppletType.REVIEW.value -> {
                if (finAppInfo.sequence != finAppletContainerValue.finAppInfo.sequence) {
                    return false
                }
            }
            // For trial and development builds, identity is decided by codeId instead of sequence.
            finAppInfo.appType == FinAppletType.TRIAL.value || finAppInfo.appType == FinAppletType.DEVELOPMENT.value -> {
                if (finAppInfo.codeId != finAppletContainerValue.finAppInfo.codeId) {
                    return false
                }
            }
        }
        // Even a matching applet is not reused when the downloader reports that an update is
        // needed. Only this path marks the loader as in the foreground.
        return when {
            appletStore.needsUpdate(finAppInfo) -> {
                false
            }
            else -> {
                newIntent()
                setForeground(true)
                true
            }
        }
    }

    /**
     * Tells the update manager an applet is downloaded, then sets up the container with no applet
     * record. The early return in initContainerFor ignores repeat calls.
     */
    override fun setSplashVisible(hasDownloadedApplet: Boolean) {
        activity.runOnUiThread {
            appletUpdateManager.onAppletDownloaded(hasDownloadedApplet, true)
            initContainerFor()
        }
    }

    /**
     * A failure enters the failure state, using the download-failed text when the message is
     * blank. The update manager is notified on both success and failure.
     */
    override fun reportError(success: Boolean, errorCode: Int, title: String, message: String) {
        if (!success) {
            appletLoader.enterFailure(com.syvonix.lib.applet.model.Error(
                errorCode,
                title,
                if (message.isBlank()) activity.getString(R.string.fin_applet_service_exception_download_failed) else message
            ), false)
        }
        activity.runOnUiThread { appletUpdateManager.onAppletDownloaded(success, false) }
    }

    /**
     * The privacy-setting request is made before the update manager is told that applet info has
     * loaded.
     */
    override fun setLoadState(hasDownloadedApplet: Boolean, hasUpdate: Boolean) {
        requestPrivacySetting()
        activity.runOnUiThread {
            appletUpdateManager.onAppletInfoLoaded(hasDownloadedApplet, hasUpdate)
        }
    }

    /**
     * Every call enters the failure state. hasDownloadedApplet is passed on, together with a false
     * update flag for the update manager.
     */
    override fun reportResult(hasDownloadedApplet: Boolean, errorCode: Int, title: String, message: String) {
        FLog.d(TAG, "onGetAppletInfoFailure errorCode=$errorCode title=$title message=$message hasDownloadedApplet=$hasDownloadedApplet")
        appletLoader.enterFailure(com.syvonix.lib.applet.model.Error(errorCode, title, message), hasDownloadedApplet)
        activity.runOnUiThread {
            appletUpdateManager.onAppletInfoLoaded(hasDownloadedApplet, false)
        }
    }

    override fun setApplet(finApplet: FinApplet) {
        activity.runOnUiThread {
            initContainerFor(finApplet)
        }
    }

    /**
     * Stores a referrer such as {"appId":"x","extraData":{...}} in the start parameters, creating
     * them if absent. A null extraData becomes an empty object.
     */
    override fun sendEvent(appId: String, extraData: String?) {
        val fromAppId = finAppInfoValue.fromAppId
        val referrerInfo = JsonObject()
        referrerInfo.addProperty("appId", appId)
        referrerInfo.add("extraData", gSon.fromJson(extraData ?: "{}", JsonObject::class.java))
        if (finAppInfoValue.startParams != null) {
            finAppInfoValue.startParams?.referrerInfo = referrerInfo
        } else {
            finAppInfoValue.startParams = FinAppInfo.StartParams(null, null, null, referrerInfo)
        }
        // Writes back the fromAppId read at entry, so it keeps that value after the start
        // parameters change.
        finAppInfoValue.fromAppId = fromAppId
    }

    /**
     * Logs the event per applet or per package, maps known names to start/end performance traces,
     * and forwards it to the state manager when notifyState is set. For example,
     * "unzip_applet_done" with packageSize 2048 ends the loadPackage/unzipApp trace with size
     * 2048. Unknown names are only recorded.
     */
    override fun onFinAppletEvent(eventName: String, packageName: String?, timeMillis: Long, notifyState: Boolean, extraInfo: Map<String, Any?>?) {
        if (packageName == null) {
            finAppletEventManager.recordEvent(finAppInfoValue.appId, eventName, timeMillis)
        } else {
            finAppletEventManager.recordPackageEvent(finAppInfoValue.appId, packageName, eventName, timeMillis)
        }
        val performanceManager: IAppletPerformanceManager = tracker.performanceManager
        val packageSize = extraInfo?.get("packageSize") as Long?
        when (eventName) {
            "start" -> performanceManager.traceEventStart(
                Performance("navigation", "appLaunch", timestamp = timeMillis))
            "success" -> performanceManager.traceEventEnd(
                Performance("navigation", "appLaunch", timestamp = timeMillis))
            "get_applet_info_start" -> performanceManager.traceEventStart(
                Performance("navigation", "appInfo", timestamp = timeMillis))
            "get_applet_info_done" -> performanceManager.traceEventEnd(
                Performance("navigation", "appInfo", timestamp = timeMillis))
            "get_framework_info_start" -> performanceManager.traceEventStart(
                Performance("navigation", "frameworkInfo", timestamp = timeMillis))
            "get_framework_info_done" -> performanceManager.traceEventEnd(
                Performance("navigation", "frameworkInfo", timestamp = timeMillis))
            "download_framework_start" -> performanceManager.traceEventStart(
                Performance("loadPackage", "downloadFramework", timestamp = timeMillis))
            "download_framework_done" -> performanceManager.traceEventEnd(
                Performance("loadPackage", "downloadFramework", timestamp = timeMillis, packageSize = packageSize))
            "unzip_framework_start" -> performanceManager.traceEventStart(
                Performance("loadPackage", "unzipFramework", timestamp = timeMillis))
            "unzip_framework_done" -> performanceManager.traceEventEnd(
                Performance("loadPackage", "unzipFramework", timestamp = timeMillis, packageSize = packageSize))
            "launch_applet_start" -> performanceManager.traceEventStart(
                Performance("inner", "processLaunch", timestamp = timeMillis))
            "launch_applet_done" -> performanceManager.traceEventEnd(
                Performance("inner", "processLaunch", timestamp = timeMillis))
            "download_applet_start", "download_sub_package_start" -> performanceManager.traceEventStart(
                Performance("loadPackage", "downloadPackage", packageName, timeMillis, packageName = packageName))
            "unzip_applet_start", "unzip_sub_package_start" -> performanceManager.traceEventStart(
                Performance("loadPackage", "unzipApp", packageName, timeMillis, packageName = packageName))
            "download_applet_done", "download_sub_package_done" -> performanceManager.traceEventEnd(
                Performance("loadPackage", "downloadPackage", packageName, timeMillis, packageName = packageName, packageSize = packageSize))
            "unzip_applet_done", "unzip_sub_package_done" -> performanceManager.traceEventEnd(
                Performance("loadPackage", "unzipApp", packageName, timeMillis, packageName = packageName, packageSize = packageSize))
        }
        if (notifyState) {
            appletLoader.handleEvent(eventName)
        }
    }

    /**
     * The action runs with this loader as receiver while isActive is true. Otherwise only the
     * fallback runs, and a null fallback means nothing happens.
     */
    override fun runIfInitialized(action: AppletLoadHost.() -> Unit, fallback: (() -> Unit)?) {
        if (isActive()) {
            action(this)
        } else {
            fallback?.invoke()
        }
    }

    /**
     * Setup order matters. The flag is set first so that runIfInitialized opens. apisManager must
     * exist before AppService, which receives it. appService must be assigned before the observer
     * is added, since adding it may deliver onStart and onResume at once, and before the attach
     * calls read getAppService.
     */
    private fun initContainer(applet: FinApplet?) {
        FLog.d(TAG, "onCreate")
        setInitialized(true)
        finAppletContainerValue.init(finAppInfoValue.appId, appId, frameworkVersion, finAppConfigValue)
        if (!finAppInfoValue.isOfflineWeb) {
            finAppletContainerValue.prepareContainer()
        }
        apisManager = ApisManager(activity, this, appConfigValue)
        apisManager.registerApis()
        // Only applets get a WebService; the later attachWebService branch depends on it being
        // set.
        if (finAppInfoValue.isApplet) {
            webService = WebService(activity, this, appConfigValue)
            webService!!.registerApis()
        }
        if (finAppInfoValue.isGame) {
            GameController.get(activity).initialize()
        }

        if (!finAppInfoValue.isOfflineWeb) {
            appService = AppService(activity, this, apisManager)
        }

        addLifecycleObserver()

        tracker.start()

        startApplet(applet)

        finAppletContainerValue.showContainer()
        finAppletContainerValue.initContainerViews()

        // Offline web pages get only the APIs. Games get the service and APIs. Other kinds also
        // get the web service.
        if (finAppInfoValue.isOfflineWeb) {
            finAppletContainerValue.attachApisManager(apisManager)
        } else if (finAppInfoValue.isGame) {
            finAppletContainerValue.attachService(getAppService(), apisManager)
        } else {
            finAppletContainerValue.attachWebService(
                webService!!,
                apisManager,
                getAppService()
            )
        }
        finAppletContainerValue.onContainerReady()
    }

    /**
     * One observer instance is reused. LifecycleRegistry ignores adding an observer that is
     * already registered.
     */
    private fun addLifecycleObserver() {
        if (lifecycleObserver == null) {
            lifecycleObserver = AppletLifecycleObserver()
        }
        activity.lifecycleRegistry.addObserver(lifecycleObserver!!)
    }

    /**
     * Syncs the applet and then loads its packages. Game loading waits for the packages before
     * starting the loading UI, while other kinds start it immediately and load packages in the
     * background.
     */
    private fun startApplet(applet: FinApplet?) {
        FLog.d(TAG, "sync app")
        // Applies any custom avatar and title to the stored applet record, saves it and counts one
        // usage. It does nothing without a record or a stored applet.
        fun recordAppletInfo() {
            if (applet != null && tracker.getStore().hasApplet()) {
                if (finAppInfoValue.customAppAvatar.isNotNullOrEmpty()) {
                    applet.icon = finAppInfoValue.customAppAvatar
                }
                if (finAppInfoValue.customAppTitle.isNotNullOrEmpty()) {
                    applet.name = finAppInfoValue.customAppTitle
                }
                privacyManagerValue.appletStore.saveApplet(applet)
                recordAppletUsage()
            }
        }

        // The default loading flow starts only when no host callback is showing custom content,
        // matching showCustomLoading.
        fun showLoadingIfNeeded() {
            val appletLoadingCallback = FinAppProcessClient.appletLoadingCallback
            if (appletLoadingCallback == null || !appletLoadingCallback.shouldShowCustomContent(finAppInfoValue)) {
                appletLoader.startApplet()
            }
        }

        AppSyncManager().sync(activity, finAppInfoValue, object : FinSimpleCallback<Any>() {

            override fun onSuccess(result: Any?) {
                // Offline web skips the file check and package loading and counts a usage at once.
                if (finAppInfoValue.isOfflineWeb) {
                    finAppletContainerValue.loadOfflineWeb()
                    recordAppletUsage()
                    return
                }
                // Missing applet or framework files stop the launch with error 13009 and the
                // framework-load-failed text.
                if (!AppFileUtils.checkAppletFiles(activity, appId, frameworkVersion)) {
                    val text =
                        activity.getString(R.string.fin_applet_framework_load_failed)
                    appletLoader.enterFailure(com.syvonix.lib.applet.model.Error(
                        13009,
                        "",
                        text
                    ), false)
                    return
                }
                if (finAppInfoValue.isGame) {
                    tracker.getStore().loadPackages(object : FinSimpleCallback<List<Package>>() {
                        override fun onSuccess(result: List<Package>) {
                            recordAppletInfo()
                            showLoadingIfNeeded()
                        }

                        override fun onError(code: Int, message: String?) {
                            val errMsgStr = activity.getString(R.string.fin_applet_unzip_failed)
                                .replaceApplet(finAppConfigValue.appletText)
                            appletLoader.enterFailure(com.syvonix.lib.applet.model.Error(
                                code,
                                "",
                                message ?: errMsgStr
                            ), false)
                        }
                    })
                } else {
                    // Failures here have no onError override, so they do not enter the failure
                    // state from this call.
                    tracker.getStore().loadPackages(object : FinSimpleCallback<List<Package>>() {
                        override fun onSuccess(result: List<Package>) {
                            recordAppletInfo()
                        }
                    })
                    showLoadingIfNeeded()
                    // When the store has no applet, recordAppletInfo does nothing, so the usage is
                    // counted directly here instead.
                    if (!tracker.getStore().hasApplet()) {
                        recordAppletUsage()
                    }
                }
            }

            override fun onError(code: Int, message: String?) {
                appletLoader.enterFailure(com.syvonix.lib.applet.model.Error(
                    code,
                    "",
                    message.orDefault()
                ), false)
            }

            // Status 103 is treated as unzip start and 104 as unzip done. For 104, info is parsed
            // as the package size in a Long.
            override fun onProgress(status: Int, info: String?) {
                FLog.d(TAG, "syncApp onProgress")
                when (status) {
                    103 ->
                        onFinAppletEvent("unzip_applet_start", notifyState = true)
                    104 ->
                        onFinAppletEvent("unzip_applet_done", notifyState = true,
                            extraInfo = mapOf("packageSize" to (info?.toLong())))
                }
            }
        })
    }

    /**
     * The isActive check makes setup run at most once, however many callbacks arrive.
     */
    private fun initContainerFor(applet: FinApplet? = null) {
        if (isActive()) {
            return
        }
        // Lifecycle callbacks that arrived before setup found runIfInitialized closed and did
        // nothing. The observer added in initContainer is brought up to the activity's current
        // state, so it delivers onStart and onResume for states already reached.
        val startInitializing: () -> Unit = {
            initContainer(applet)
        }

        // Below Android O, when the X5 engine can be used and the container is not recovering,
        // setup waits until the main looper is idle. The idle handler returns false, so it runs
        // once. It is skipped if the container is already set up, or the activity is finishing or
        // already destroyed by then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !finAppletContainerValue.isRecovering()
                && TbsChecker().canUseTbsWithX5(activity, finAppConfigValue)) {
            Looper.myQueue().addIdleHandler {
                if (!isActive() && !activity.isFinishing && !activity.isDestroyed) {
                    startInitializing()
                }
                false
            }
        } else {
            startInitializing()
        }
    }

    /**
     * Fetches the privacy setting only for applets that are not local, local-assets or encrypted
     * and that have privacySettingType 2. A response with data is saved to the privacy store, and
     * errors are only logged.
     */
    private fun requestPrivacySetting() {
        val isNeedPrivacySetting =
            !AppInfoTypeChecker.isLocalApplet(finAppInfoValue) &&
                    !AppInfoTypeChecker.isLocalAssetsApplet(finAppInfoValue) &&
                    !AppInfoTypeChecker.isCryptApplet(finAppInfoValue) &&
                    finAppInfoValue.privacySettingType == 2
        if (isNeedPrivacySetting && !privacyRequested) {
            CryptoRequestFactory.create().getAppletPrivacySetting(gSon.toJson(finAppInfoValue.finStoreConfig), finAppInfoValue.appId).enqueue(object : Callback<ApiResponse<PrivacySetting>> {
                override fun onFailure(call: Call<ApiResponse<PrivacySetting>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                    FLog.e(TAG, "getAppletPrivacySetting fail", t)
                }

                override fun onResponse(call: Call<ApiResponse<PrivacySetting>>, response: Response<ApiResponse<PrivacySetting>>) {
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<PrivacySetting>
                        if (body.data != null) {
                            DomainCrtStoreManager.getInstance(activity.application).privacySettingStore().savePrivacySetting(body.data)
                        }
                        FLog.d(TAG, "getAppletPrivacySetting success")
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val apiError = ApiError.convert(response)
                        val errMsg = if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg
                        FLog.e(TAG, "getAppletPrivacySetting fail", Throwable(errMsg))
                    }
                }
            })
            // Set right after the enqueue, not in the callback, so a failed request is not
            // repeated by later calls.
            privacyRequested = true
        }
    }

    /**
     * Forwards the activity lifecycle events to this loader's handlers of the same name.
     */
    private inner class AppletLifecycleObserver : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) = this@FinAppletLoader.onStart()

        override fun onResume(owner: LifecycleOwner) = this@FinAppletLoader.onResume()

        override fun onPause(owner: LifecycleOwner) = this@FinAppletLoader.onPause()

        override fun onStop(owner: LifecycleOwner) = this@FinAppletLoader.onStop()

        override fun onDestroy(owner: LifecycleOwner) = this@FinAppletLoader.onDestroy()
    }

    companion object {
        private const val TAG = "FinAppletLoader"
    }
}
