package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.WebService
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.load.AppletLoadHost
import com.syvonix.lib.applet.main.load.FinAppletLoader
import com.syvonix.lib.applet.network.cert.DomainCrtChecker
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.performance.HomePerformanceManager
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.storage.packages.FinAppletPackageManager
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.OkHttpHelper
import org.json.JSONObject

/**
 * The applet running in a FinAppHomeActivity: its info and config, the loader that loads and
 * launches it through the load and launch states, and what the loader hands over to (service,
 * APIs, pages).
 */
class FinAppletContainer(val activity: FinAppHomeActivity) {

    val finAppConfig: FinAppConfig
        get() = FinAppEnv.finAppConfig

    val finAppInfo: FinAppInfo
        get() = activity.mFinAppInfo

    val appId: String
        get() = finAppInfo.appId

    val storeConfig: FinStoreConfig
        get() = finAppInfo.finStoreConfig

    val finStoreConfig: FinStoreConfig
        get() = storeConfig

    /** The framework version the applet's files are laid out for. */
    val rootPath: String
        get() = finAppInfo.frameworkVersion

    var appConfig = AppConfig("")
        private set

    var apiHandler: ApiHandler? = null

    var eventDispatcher: AppletEventDispatcher? = null

    /** What runs the applet's APIs, once the loader has attached it. */
    var apiEngine: ApisManager? = null
        private set

    var appService: AppService? = null
        private set

    var webService: WebService? = null
        private set

    /** The top page, once issue 6's pages are made. */
    var pageView: PageView? = null

    var pageContainerShown = false

    private val loader by lazy { FinAppletLoader(activity) }
    private val launchEvents = HashMap<String, LaunchEvents.EventState>()
    private var singleTask = false
    private var singleProcess = false
    private var processKilled = false
    private var sessionId = ""
    private var extensionWhiteList: List<String>? = null

    private val appContext = object : FinAppContextInner {
        override val finAppInfo get() = this@FinAppletContainer.finAppInfo
        override val finAppConfig get() = this@FinAppletContainer.finAppConfig
        override val performanceManager: IAppletPerformanceManager = HomePerformanceManager(activity)
        override val okHttpUtil = OkHttpHelper()
        override val storeManager get() = DomainCrtStoreManager.getInstance(activity)
        override var domainCrtChecker: DomainCrtChecker? = null
        override val appConfig get() = this@FinAppletContainer.appConfig
        override val appId get() = this@FinAppletContainer.appId
        override var startParams: FinAppInfo.StartParams?
            get() = finAppInfo.startParams
            set(value) { finAppInfo.startParams = value }
        override var isRunningBackgroundTasks = false
        override val isGame get() = finAppInfo.isGame
        override val appletPackageManager get() = appletStorage().packageManager()

        override fun invokeApi(name: String, params: String?, callback: FinSimpleCallback<String>) {
            // The API's answer goes back as JSON text; a failure carries no code of its own.
            activity.runOnUiThread(ApiInvokeTask(this@FinAppletContainer, name, params.orEmpty(), object : ICallback {
                override fun onSuccess(result: JSONObject?) = callback.onSuccess(result?.toString().orEmpty())
                override fun onFail(result: JSONObject?) = callback.onError(-1, result?.toString())
                override fun onFail() = callback.onError(-1, null)
            }))
        }
    }

    val apiContext: FinAppContext
        get() = appContext

    val serviceContext: FinAppContext
        get() = appContext

    fun getAppContext(): FinAppContextInner = appContext

    /** Where the applet's files lie. */
    inner class AppletStorage {
        fun packageManager() = FinAppletPackageManager(activity, finAppInfo)
    }

    fun appletStorage() = AppletStorage()

    fun loadHost(): AppletLoadHost = loader

    /** Starts the screen's applet: the cold start sets the screen up, then the loader loads it. */
    fun start() {
        loader.appletLoader.startColdStart(finAppInfo)
        loader.openApplet(finAppInfo)
    }

    /** The screen is asked to run [finAppInfo] again while it runs it: a hot start. */
    fun openApplet(finAppInfo: FinAppInfo) {
        applyAppInfo(finAppInfo)
        loader.appletLoader.startHotStart()
    }

    /** The applet's files are in place: its service and first page are started. */
    fun startApplet(finAppInfo: FinAppInfo) {
        applyAppInfo(finAppInfo)
        loader.appletLoader.startApplet()
    }

    fun applyAppInfo(finAppInfo: FinAppInfo) {
        activity.mFinAppInfo = finAppInfo
        if (appConfig.appId != finAppInfo.appId) {
            appConfig = AppConfig(finAppInfo.appId)
        }
    }

    fun initAppInfo(finAppInfo: FinAppInfo, whiteList: List<String>?, relaunch: Boolean) {
        applyAppInfo(finAppInfo)
        extensionWhiteList = whiteList
    }

    fun attachApisManager(apisManager: ApisManager) {
        apiEngine = apisManager
    }

    fun attachService(service: AppService, apisManager: ApisManager) {
        appService = service
        attachApisManager(apisManager)
    }

    fun attachWebService(web: WebService, apisManager: ApisManager, service: AppService) {
        webService = web
        attachService(service, apisManager)
    }

    /**
     * Sends [event] to its page: a launch event opens its page's queue, and later events of that
     * page wait in it; events of a page with no queue run at once, none waiting for them.
     */
    fun addApiEvent(event: LaunchEvents.ApiEvent, onResult: (Boolean) -> Unit) {
        val state = if (event.isLaunch) launchEvents.getOrPut(event.path, EventStateFactory) else launchEvents[event.path]
        if (state != null) state.add(event) else onResult(false)
    }

    fun setSingleTask(value: Boolean) {
        singleTask = value
    }

    fun isSingleTask() = singleTask

    fun setSingleProcess(value: Boolean) {
        singleProcess = value
    }

    fun isSingleProcess() = singleProcess

    /** Set when the host has ended this applet's run; the screen then only closes. */
    fun setProcessKilled(value: Boolean) {
        processKilled = value
    }

    fun sessionId() = sessionId

    fun syncSessionId(id: String) {
        sessionId = id
    }

    fun closeApplet() {
        activity.closeApplet()
    }

    fun finishApplet() {
        activity.finish()
        if (processKilled) {
            activity.window.decorView.post(ProcessKiller)
        }
    }

    /** The orientation the applet's screen shows now (Configuration.ORIENTATION_*). */
    fun getScreenOrientation(): Int = activity.resources.configuration.orientation
}
