package com.syvonix.lib.applet.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.AppFileUtils
import java.io.File
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.offline.OfflineWebManager
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.utils.NetworkChangeCallback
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
import com.syvonix.lib.applet.page.PageChangeListener
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.vconsole.VConsole
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import com.syvonix.lib.applet.page.view.vconsole.PanelVConsole
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.performance.HomePerformanceManager
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.storage.packages.FinAppletPackageManager
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.OkHttpHelper
import org.json.JSONObject
import com.syvonix.lib.applet.modules.common.gSon

/**
 * The applet running in a FinAppHomeActivity: its info and config, the loader that loads and
 * launches it through the load and launch states, and what the loader hands over to (service,
 * APIs, pages).
 */
class FinAppletContainer(val activity: FinAppHomeActivity) {

    val finAppConfig: FinAppConfig
        get() = FinAppEnv.finAppConfig

    @get:JvmName("finAppInfoValue")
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
        get() = finAppInfo.frameworkVersion.orEmpty()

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

    /** The top page. */
    var pageView: PageView? = null

    var pageContainerShown = false

    private val loader by lazy { FinAppletLoader(activity).also { finAppletLoader = it } }

    /** The loader (the pages' event listener), set once it is made (when the applet starts). */
    lateinit var finAppletLoader: AppletLoadHost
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
                override fun startActivity(intent: Intent) = activity.startActivity(intent)
                override fun startActivityForResult(intent: Intent, requestCode: Int) =
                    activity.startActivityForResult(intent, requestCode)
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
        appletRuntime.hotStart = true
        loader.appletLoader.startHotStart()
    }

    /**
     * The applet's files are in place: the screen takes [finAppInfo]. Its service and first page
     * start when the loader then sets the container up (setSplashVisible: initContainer, which
     * makes the service before the load states run).
     */
    fun startApplet(finAppInfo: FinAppInfo) {
        applyAppInfo(finAppInfo)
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
        apiHandler = apisManager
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

    /** Told the applet's config once the container has it. */
    interface AppConfigCallback {
        fun onAppConfig(appConfig: AppConfig)
    }

    fun requestAppConfig(callback: AppConfigCallback) = callback.onAppConfig(appConfig)

    /** The capsule (more and close buttons) in the screen's capsule layout, shared by the pages. */
    private val capsule by lazy {
        CapsuleView(activity).also { it.id = R.id.capsuleView; activity.findViewById<FrameLayout>(R.id.capsuleLayout)?.addView(it) }
    }

    fun getCapsuleView(): CapsuleView = capsule

    /** The view the applet shows in: the loading page until the first page is shown. */
    val containerView by lazy { ContainerView() }

    private var loadingPage: IFinAppletLoadingPage? = null

    private var loadCanceled = false

    fun getLoadingPage(): IFinAppletLoadingPage =
        loadingPage ?: FinAppletDefaultLoadingPage(activity).also { setLoadingPage(it) }

    fun setLoadingPage(page: IFinAppletLoadingPage) {
        loadingPage?.let { containerView.removeView(it) }
        loadingPage = page
        containerView.addView(page, FrameLayout.LayoutParams(-1, -1))
    }

    fun loadingLayout() = containerView

    /** Shows the applet's name on the loading page. */
    fun updateLoadingPage() {
        getLoadingPage().failureLayout.findViewById<TextView>(R.id.tvAppName)?.text = finAppInfo.appTitle
    }

    /**
     * The loading page is taken down (the load ended or failed), on the UI thread: a failure may
     * come from the load's thread.
     */
    fun hideLoading() = activity.runOnUiThread {
        containerView.setState(false, false)
    }

    /** True once the user closed the screen while the applet still loaded. */
    fun isLoadCanceled() = loadCanceled

    /** A relaunch keeps the running applet's page up while it loads again. */
    fun isRelaunching() = pageView != null

    /** Back to the loading page, for a load of the applet again. */
    fun reset() {
        loadCanceled = false
        launchEvents.clear()
    }

    /** The view the loading page lies in. */
    inner class ContainerView : FrameLayout(activity) {

        init {
            id = R.id.container
        }

        fun getLoadingLayout(): View = getLoadingPage()

        /** [loading]: the loading part shows (else the failure part may); [visible]: the page shows. */
        fun setState(loading: Boolean, visible: Boolean) {
            val page = getLoadingPage()
            page.loadingLayout.visibility = if (loading) View.VISIBLE else View.GONE
            page.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /** The capsule's more button waits for a page to show the menu of. */
    fun isMenuHidden() = currentPage() == null

    fun currentPage(): PageView? = pageView

    /** The native-view types the host added (type to its INativeView class name); none unless added. */
    private val customNativeViews = HashMap<String, String>()

    fun getCustomNativeViews(): Map<String, String>? = customNativeViews

    /** The screen still runs its lifecycle: an observer added now is told of its pause and resume. */
    fun isLifecycleBound(): Boolean =
        activity.lifecycle.currentState != androidx.lifecycle.Lifecycle.State.DESTROYED && !activity.isFinishing

    /** 2: the screen is a float window, drawn under no status bar; 0: an ordinary screen. */
    fun statusBarMode(): Int = if (finAppConfig.uiConfig?.floatWindowConfig?.floatMode == true) 2 else 0

    /** The window and its loading page are set: the screen's hooks start watching the config. */
    fun onWindowCreated() {
        activity.homeAdaptive.initAppConfig()
    }

    /** [uiMode] is the screen's Configuration.uiMode: the applet and its page follow its night mode. */
    fun updateNavigationBar(uiMode: Int) {
        appConfig.darkMode = uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        currentPage()?.refreshNavigationBar()
    }

    /** The run's session, as the host gave it in the intent. */
    inner class SessionHelper {
        fun createSession() = syncSessionId(activity.intent.getStringExtra(FinAppBaseActivity.EXTRA_SESSION_ID).orEmpty())

        fun onAppletOpened() = FLog.d("FinAppletContainer", "applet ${finAppInfo.appId} opened in session $sessionId")
    }

    private val sessionHelper = SessionHelper()

    fun sessionHelper() = sessionHelper

    /** Tells the applet's service of each connectivity change. */
    class NetworkMonitor : BroadcastReceiver() {

        private var callback: NetworkChangeCallback? = null

        fun setNetworkChangeCallback(callback: NetworkChangeCallback) {
            this.callback = callback
        }

        override fun onReceive(context: Context, intent: Intent) {
            callback?.onNetworkChanged(NetworkUtils.isNetworkConnected(context), NetworkUtils.getNetType(context) ?: "none")
        }
    }

    private val networkMonitor = NetworkMonitor()

    fun networkMonitor() = networkMonitor

    /** Host broadcasts for the service: the action names the event, the extra "params" carries it. */
    private val serviceSubscribeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loader.notifyServiceSubscribeHandler(intent.action, intent.getStringExtra("params"), 0)
        }
    }

    fun serviceSubscribeReceiver(): BroadcastReceiver = serviceSubscribeReceiver

    /** The applet's pages, as the start states reach them. */
    inner class PageManager {
        val currentPage: PageView? get() = pageView

        fun isReady() = currentPage != null

        fun publishEvent(event: String, params: String) {
            loader.notifyServiceSubscribeHandler(event, params, 0)
        }

        fun setVisible(visible: Boolean) {
            containerView.visibility = if (visible) View.VISIBLE else View.GONE
        }

        fun setActive(active: Boolean) {
            currentPage?.pageCore?.setActive(active)
        }
    }

    val pageManager = PageManager()

    /** Whether the applet runs work in the background, and since when it was sent there. */
    inner class LifecycleManager {
        private var backgroundSince = 0L

        val isRunningBackgroundTasks get() = appContext.isRunningBackgroundTasks

        fun backgroundTime() = backgroundSince

        fun onForeground() {
            backgroundSince = 0L
        }
    }

    val lifecycleManager = LifecycleManager()

    /** When the launch began, and whether the applet is ready. */
    inner class StateHelper {
        private val launchedAt = System.currentTimeMillis()
        var isReady = false
            private set

        fun markReady() {
            isReady = true
        }

        fun launchTime() = launchedAt
    }

    val stateHelper = StateHelper()

    /** True once the applet's launch has succeeded. */
    fun isReady() = stateHelper.isReady

    /** The watermark over the screen, when the applet asks for one. */
    var watermarkView: View? = null

    /** The host's certificates of the applet's domains are what its requests are checked against. */
    fun syncDomainCrts(appId: String, list: List<DomainCrt>) {
        if (appId == this.appId) {
            appContext.domainCrtChecker = DomainCrtChecker(list)
        }
    }

    /** A downloaded update is applied: the applet starts anew from it. */
    fun startApp(finAppInfo: FinAppInfo) = startApplet(finAppInfo)

    /**
     * Opens, redirects, switches or closes the page of [event] ([params] is JSON text with the
     * page's "url"; the launch's without one opens the first page, from app.json), then answers
     * [callback] with the page shown. A launch event ([fromLaunch]) is also sent to the pages'
     * service; a navigation to a url that is no page of app.json fails and no page changes.
     */
    fun dispatchEvent(event: String, params: String, fromLaunch: Boolean, callback: ICallback?) {
        val url = try { JSONObject(params).optString("url") } catch (e: Exception) { "" }
        if (!fromLaunch && event != "navigateBack" && !appConfig.isPage(url)) {
            callback?.onFail()
            return
        }
        eventDispatcher?.navigate(url.ifEmpty { appConfig.rootPath }, finAppletLoader, event)
        if (fromLaunch) loader.notifyServiceSubscribeHandler(event, params, 0)
        callback?.onSuccess(null)
    }

    /** A page navigation ([event]: "navigateTo", "switchTab", …) that [callback] gets the answer of. */
    fun onPageEvent(event: String, params: String, callback: ICallback) = handlePageEvent(event, params, false, callback)

    /** The store the applet comes from (its server). */
    val config: FinStoreConfig
        get() = storeConfig

    /** The top page, as PageView asks it. */
    fun getCurrentPage(): PageView? = pageView

    /** The applet's tab bar (app.json "tabBar"), shared by its tab pages; its icons lie in the applet's source. */
    val tabBar: TabBar by lazy {
        TabBar(activity, appConfig.getTabItems(), appConfig.getMiniAppSourcePath(activity), appConfig.isCustomTabBar()).apply {
            setStyle(appConfig.getTabBarStyle("color"), appConfig.getTabBarStyle("selectedColor"),
                appConfig.getTabBarStyle("backgroundColor"), appConfig.getTabBarStyle("borderStyle"))
        }
    }

    /** The applet's debug console, when the screen has one (made with the container's views when debugging is on). */
    private var vConsole: VConsole? = null

    fun hasVConsole() = vConsole != null

    /** The screen's debug console; only asked for when [VConsole.isEnabled]. */
    fun getVConsole(): VConsole = vConsole!!

    /** The standalone debug console (vConsole panel); publish events addressed to it go there. */
    internal val vConsoleManager by lazy { VConsoleManager(activity) }

    /** The applet's tab bar settings (app.json "tabBar"); empty when it has none. */
    fun getTabBarJson(): JSONObject = appConfig.tabBarJson ?: JSONObject()

    /** Height of the applet's navigation (title) bar, 48dp as the page layout draws it. */
    fun getNavigationBarHeight(): Int = activity.dip(48)

    /** Whether something on the screen takes the back swipe for itself now. */
    inner class SwipeBackInterceptor {
        var isIntercepting = false
    }

    val swipeBackInterceptor = SwipeBackInterceptor()

    /**
     * Where the applet's pages lie on the screen (under the capsule and the loading page): made
     * the first time, with the listener that reports the shown page.
     */
    val pagesLayout: FrameLayout by lazy {
        FrameLayout(activity).also {
            it.addOnLayoutChangeListener(PageChangeListener(activity))
            activity.rootLayout.addView(it, 0, android.widget.RelativeLayout.LayoutParams(-1, -1))
        }
    }

    /** The page at [path] shows (its DOM was ready before it was launched again). */
    fun onPageLaunched(path: String?) = onPageLoaded(path)

    fun handlePageEvent(event: String, params: String, fromLaunch: Boolean, callback: ICallback?) =
        dispatchEvent(event, params, fromLaunch, callback)

    /** A page ended loading (shown or failed): the loading page goes. */
    fun onPageLoaded(path: String?) {
        FLog.d("FinAppletContainer", "page loaded: $path")
        hideLoading()
    }

    /** The page at [path] has its DOM ready. */
    fun onPageDomReady(path: String?) = onPageLoaded(path)

    /** Reports an opened applet to the load's event callback. */
    inner class Reporter {
        fun reportAppletOpen(appInfo: FinAppInfo, applet: FinApplet, callback: AppletEventCallback) {
            callback.sendEvent("applet_open", false, mapOf("appId" to appInfo.appId, "version" to appInfo.appVersion, "storeAppletId" to applet.id))
        }
    }

    val reporter = Reporter()

    /** Set when the screen is made again from a saved state (the system recreated it). */
    var recovering = false

    fun isRecovering() = recovering

    /**
     * Loads the applet ([appInfo], null: this one) again in this screen, opening at [pagePath]
     * with [query] (restartMiniProgram).
     */
    fun restartApplet(appInfo: FinAppInfo?, pagePath: String, query: String?) {
        val info = appInfo ?: finAppInfo
        info.startParams = FinAppInfo.StartParams(pagePath, query)
        // The loader sets the container up again: a fresh service opens the page.
        loader.setInitialized(false)
        switchApplet(info)
    }

    /** The applet another one is started from, for the host: its id and top page (JSON). */
    fun navigationSourceInfo(): String =
        JSONObject().put("appId", appId).put("path", currentPage()?.pagePath.orEmpty()).toString()

    /** How this applet's screen runs (JSON: isSingleTask, isSingleProcess); the one it starts runs so too. */
    fun navigationSourceOptions(): String =
        JSONObject().put("isSingleTask", singleTask).put("isSingleProcess", singleProcess).toString()

    /** Runs [block] on the open page whose view id is [webViewId]; nothing when none has it. */
    fun runOnPage(webViewId: Int, block: PageView.() -> Unit) {
        eventDispatcher?.getPageView(webViewId)?.block()
    }

    /** The title bar's buttons (the capsule: more and close). */
    fun getTitleBar(): CapsuleView = capsule

    /** True when the top page is not the first one, so a navigateBack has a page to go to. */
    fun canNavigateBack(): Boolean = currentPage()?.let { eventDispatcher?.isFirstPage(it) == false } ?: false

    /**
     * Runs the page API [name] on the top page with [params] (JSON; the H5 bridge's call, its
     * values under "arg"): setNavigationBarTitle sets the page's title; showToast, showLoading (a
     * loading toast), hideToast and hideLoading show and hide its toast. Without a page, or for a
     * name no page serves, the call fails.
     */
    fun invokePageApi(name: String, params: String, fromLaunch: Boolean, callback: ICallback) {
        val page = currentPage()
        when {
            page == null -> return callback.onFail()
            name == "showToast" || name == "showLoading" -> page.callWebHandler(name == "showLoading", params)
            name == "hideToast" || name == "hideLoading" -> page.invokeWebMethodOf(params, name)
            name != "setNavigationBarTitle" -> return callback.onFail()
            else -> page.setNavigationBarTitle(JSONObject(params).let { it.optJSONObject("arg") ?: it }.optString("title"))
        }
        callback.onSuccess(null)
    }

    /** Runs [finAppInfo] (by default the applet again, updated) in this screen in place of the one running. */
    fun switchApplet(finAppInfo: FinAppInfo = this.finAppInfo) {
        applyAppInfo(finAppInfo)
        reset()
        loader.openApplet(finAppInfo)
    }

    /** The loader sets the container up for the applet [appId] (its store id [storeAppId]). */
    fun init(appId: String, storeAppId: String, frameworkVersion: String?, config: FinAppConfig) {
        FLog.d("FinAppletContainer", "init $appId ($storeAppId) framework $frameworkVersion, server ${config.apiUrl}")
        if (appConfig.appId != appId) {
            appConfig = AppConfig(appId)
        }
        // The applet's files lie under its store and framework version (getMiniAppSourcePath).
        appConfig.storeName = storeConfig.storeName
        appConfig.frameworkVersion = frameworkVersion.orEmpty()
    }

    /** Before the service and pages are made: the page container is not shown yet. */
    fun prepareContainer() {
        pageContainerShown = false
    }

    fun showContainer() {
        containerView.visibility = View.VISIBLE
    }

    /** The dispatcher of the pages' events, made with the container's views. */
    fun initContainerViews() {
        if (eventDispatcher == null) {
            eventDispatcher = AppletEventDispatcher(activity)
        }
        if (vConsole == null && VConsoleManager.isAvailable(activity)) {
            vConsole = PanelVConsole(vConsoleManager)
        }
    }

    /** Service, APIs and pages are attached. */
    fun onContainerReady() {
        pageContainerShown = true
    }

    /** How far the load is: [configState] is the applet's config, initialized once app.json is read. */
    inner class LoadState {
        val configState get() = appConfig
    }

    val loadState = LoadState()

    /** Records the launch's events through the loader; [flush] also moves the load state on. */
    inner class EventRecorder {
        fun onFinAppletEvent(event: String, timestamp: Long = System.currentTimeMillis(), flush: Boolean = true) =
            loader.onFinAppletEvent(event, null, timestamp, flush, null)
    }

    private val eventRecorder = EventRecorder()

    fun eventRecorder() = eventRecorder

    /** Where the applet's downloaded files go: [fileAgent] names each package's file. */
    inner class ResourceManager {
        val fileAgent get() = this

        fun getPackageFile(pack: Package, info: FinAppInfo): File = AppFileUtils.getSubpackageDownloadFile(
            activity, info.finStoreConfig.storeName, info.frameworkVersion.orEmpty(), info.appId, pack
        )
    }

    val resourceManager = ResourceManager()

    /** Where the store's framework lies under the apps' root: keyed by the store's name. */
    val frameworkPath: String
        get() = storeConfig.storeName

    private var offlineWebManager: OfflineWebManager? = null

    /**
     * Offline web (an applet that is a web page, with no service): [OfflineWebManager] makes its
     * views in the container (under the loading page, which goes once the page is loaded) the first
     * time, then loads the page its package names.
     */
    fun loadOfflineWeb() {
        getCapsuleView()
        val manager = offlineWebManager ?: OfflineWebManager(activity, apiEngine!!).also {
            offlineWebManager = it
            containerView.addView(it.container, 0)
            it.initViews()
        }
        manager.loadContent()
    }

    /** The offline web page is loaded: the launch has succeeded and the loading page goes. */
    fun transitionToSuccessState() {
        stateHelper.markReady()
        loadHost().appletLoader.enterSuccess("cold_start", "")
        hideLoading()
    }

    /** What watches the applet's start: [StartupRecorder] records its steps. */
    inner class Monitor {
        private val startupRecorder = StartupRecorder()

        fun getStartupRecorder() = startupRecorder
    }

    /** Records a step [event] of the applet's start (with its [detail], when any) as a launch event. */
    inner class StartupRecorder {
        fun record(event: String, detail: String) = loader.onFinAppletEvent(
            event, null, System.currentTimeMillis(), true, if (detail.isEmpty()) null else mapOf("detail" to detail)
        )
    }

    private val monitor = Monitor()

    fun getMonitor() = monitor

    /**
     * The applet's run as the loader tracks it: when it started, whether the screen was opened
     * again (a hot start), its start params and performance records, its packages, and the web
     * views made ahead for its pages.
     */
    inner class AppletRuntime {
        private var startTime = stateHelper.launchTime()

        /** Set when the running screen is asked to run the applet again. */
        var hotStart = false

        val startParams get() = appContext.startParams

        val performanceManager get() = appContext.performanceManager

        private val store = PackageStore()

        private val preloadManager = PreloadManager()

        /** The applet's service and pages are about to be made: its run starts now. */
        fun start() {
            startTime = System.currentTimeMillis()
        }

        fun getStartTime() = startTime

        fun isHotStart() = hotStart

        /** The applet came to the foreground at [timeMillis]. */
        fun onEnterForeground(timeMillis: Long) {
            FLog.d("FinAppletContainer", "applet $appId in the foreground at $timeMillis")
            lifecycleManager.onForeground()
        }

        fun getStore() = store

        fun getPreloadManager() = preloadManager

        /** The web views made ahead for the applet's pages (preloadWebview). */
        fun getWebViewPreloader() = preloadManager

        val engine = EngineState()
    }

    /** How far the applet's service engine has come: its service page loaded, then ready. */
    inner class EngineState {
        var isServiceLoaded = false
            private set

        var isServiceReady = false
            private set

        fun notifyServiceLoaded() {
            isServiceLoaded = true
            FLog.d("FinAppletContainer", "service of $appId loaded")
        }

        fun onServiceReady() {
            isServiceReady = true
            FLog.d("FinAppletContainer", "service of $appId ready")
        }
    }

    /** The applet's packages (subpackages) as its run has them. */
    inner class PackageStore {
        /** True when the applet's code comes in packages. */
        fun hasApplet() = appletStorage().packageManager().hasPackages()

        /** Hands the applet's packages to [callback] on the main thread; the loaders have placed them. */
        fun loadPackages(callback: FinSimpleCallback<List<Package>>) {
            activity.runOnUiThread { callback.onSuccess(finAppInfo.packages) }
        }
    }

    /**
     * Web views made ahead for the applet's pages ([preload]'s mode: "static" when app.json asks it
     * for a page, "manual" when the applet asks): the next page made takes one.
     */
    inner class PreloadManager {
        fun preload(mode: String) = webViewPool.preload(mode)
    }

    /**
     * The pages' web views: [preload] makes one ahead (one at most waits), [obtain] hands out the
     * one waiting, or a new one when none is.
     */
    inner class WebViewPool {
        private val views = ArrayDeque<FinWebView>()

        fun preload(mode: String) {
            if (views.isEmpty()) views.add(FinWebView(activity))
            FLog.d("FinAppletContainer", "web view preload ($mode): ${views.size} waiting")
        }

        fun obtain(): FinWebView = views.removeFirstOrNull() ?: FinWebView(activity)

        /** How many web views wait to be taken. */
        fun size() = views.size
    }

    private val webViewPool = WebViewPool()

    /** What the pages and the game's view are made with: the [WebViewPool]. */
    inner class ServiceManager {
        fun getWebViewPool() = webViewPool
    }

    private val serviceManager = ServiceManager()

    /** Told of the load of a game's frame (its service page): loading, then loaded. */
    inner class ServiceLoadCallback {
        fun onServiceLoading() = FLog.d("FinAppletContainer", "service of $appId loading")

        /** Loaded ([message]: what the load says, if anything; [reloaded]: a load again). */
        fun onServiceLoaded(message: String?, reloaded: Boolean) {
            FLog.d("FinAppletContainer", "service of $appId loaded ($message, reloaded: $reloaded)")
            appletRuntime.engine.notifyServiceLoaded()
        }
    }

    private val serviceLoadCallback = ServiceLoadCallback()

    fun getServiceLoadCallback() = serviceLoadCallback

    /** The applet's packages, and the game's subpackage loader. */
    fun packageManager() = appletStorage().packageManager()

    fun getServiceManager() = serviceManager

    /** The screen's ID-card keyboard (for "idcard" inputs), at the screen's bottom; made on first use. */
    private val idKeyboard by lazy {
        com.syvonix.lib.applet.page.components.keyboard.IDKeyboard(activity).also {
            activity.rootLayout.addView(it, android.widget.RelativeLayout.LayoutParams(-1, -2).apply {
                addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM)
            })
        }
    }

    fun getIDKeyboard() = idKeyboard

    @get:JvmName("appletRuntimeValue")
    val appletRuntime = AppletRuntime()

    fun getAppletRuntime() = appletRuntime

    /** Holds the applet's service once the loader has made it. */
    inner class AppServiceHolder {
        fun getAppService(): AppService = appService!!
    }

    private val appServiceHolder = AppServiceHolder()

    fun getAppServiceHolder() = appServiceHolder

    fun getAppServiceHost() = appServiceHolder

    fun getFinAppInfo() = finAppInfo

    /**
     * What the store gives the applet's release besides its files (its extInfo, JSON text), as the
     * release the applet's record keeps under info["finStoreApp"]; "" when it gives none.
     */
    fun getFinstoreConfig(): String =
        (finAppInfo.info?.get("finStoreApp") as? String)
            ?.let { gSon.fromJson(it, com.syvonix.lib.applet.rest.model.FinStoreApp::class.java).extInfo }
            .orEmpty()

    /** What the applet's service and pages read of the applet (its packages, start params). */
    val finAppDataSource: AppDataSource by lazy { AppDataSource(activity) }

    /**
     * True when the service runs in J2V8: its classes load and a V8 runtime can be made (its native
     * library loads); else the service runs in a web view.
     */
    val isJ2V8: Boolean by lazy {
        try {
            com.eclipsesource.v8.V8.createV8Runtime().release()
            true
        } catch (t: Throwable) {
            FLog.d("FinAppletContainer", "no J2V8 runtime: ${t.message}")
            false
        }
    }

    fun isGame() = finAppInfo.isGame

    fun getAppInfo() = finAppInfo

    /** The launch's state machine, as the loader runs it. */
    inner class StateHolder {
        val stateManager get() = loadHost().appletLoader
    }

    val stateHolder = StateHolder()

    /** The service has said it is ready (its first "serviceReady" event). */
    fun notifyServiceReady() {
        appletRuntime.engine.onServiceReady()
    }

    /**
     * True when the service page must not inject the applet's package scripts itself when it has
     * loaded: a preloaded service gets them from the launch (loadPackageJs).
     */
    fun shouldSkipPackageInjection() = appContext.launchOptions.isPreloadService
}
