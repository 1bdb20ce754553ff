/*
 * Builds one applet page's stack of views and connects the page's scripts to the native side.
 * Construction takes a web view from the service manager's pool, stacks the refresh layout, map,
 * native, camera, input, accessory, confirm-bar, HTML web, toast and error layers in that order,
 * and makes itself the web view's script handler. Script calls enter through invoke: it handles
 * page-local commands itself (refresh, native views, maps, inputs, pickers, video players, camera)
 * and sends the rest to the service's API manager. Answers go back through callback as script
 * calls that carry the callback id. Service events enter through subscribeHandler and wait in
 * pendingEvents until the page is both active and loaded.
 */
package com.syvonix.lib.applet.page

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.live.LivePlayerContainer
import com.syvonix.lib.applet.media.video.live.LivePusherContainer
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.camera.CameraLayout
import com.syvonix.lib.applet.page.nativeview.NativeViewManager
import com.syvonix.lib.applet.page.input.TextAreaConfirmBarManager
import com.syvonix.lib.applet.page.input.TextEditorManager
import com.syvonix.lib.applet.page.keyboard.KeyboardAccessoryManager
import com.syvonix.lib.applet.page.picker.PickerViewManager
import com.syvonix.lib.applet.utils.orientation.KeyboardHeightMonitor
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.embed.EmbeddedWidgetManager
import com.syvonix.lib.applet.page.map.MapLayout
import com.syvonix.lib.applet.page.camera.CameraCommandHandler
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.page.view.webview.WebViewBridge
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.tbs.IWebView as TbsIWebView
import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.lib.applet.widget.ToastView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The core of one applet page (made by its [PageView], [page]): the web view that shows the page's
 * file from the applet's unpacked source ([path], e.g. "pages/index/index.html") under a pull-down
 * refresh, the page's HTML web layout, toast and error notice. The page's scripts reach the SDK
 * through the web view's bridge (this class is its [IBridge]): API calls go to the applet's
 * [AppService]'s APIs and their results come back by callback id; events are published to the
 * service; the service's events come in through [subscribeHandler].
 */
class PageView2(
    val activity: FinAppHomeActivity,
    val appConfig: AppConfig,
    private val appService: AppService?,
    private val apiHandler: ApiHandler?,
    /** The page this core belongs to. */
    val page: PageView,
    path: String,
    openType: String,
    private val eventListener: OnEventListener,
    private val pageEventCallback: PageEventCallback,
    webCallback: WebViewBridge.Callback
) : FrameLayout(activity), IBridge {

    /** Told of the page's own events ([onPageEvent]) and of the bridge calls the core handled ([onPageEventHandled]). */
    interface PageEventCallback {
        fun onPageEvent(pageView: PageView2, event: String?, data: String?, viewIds: String?)

        /**
         * Called only for commands that invoke handles itself without returning early. viewIds is
         * a JSON array holding just this page's view id, e.g. "[3]".
         */
        fun onPageEventHandled(pageView: PageView2, event: String?, data: String?, viewIds: String?)
    }

    /** The page's file path in the applet (may carry a query). */
    var path: String = path

    /** How the page was opened ("appLaunch", "navigateTo", "navigateBack", "switchTab", ...). */
    var openType: String = openType

    /** How the page was left, once it was. */
    var closeType: String? = null

    /** The web view the page's own content runs in. */
    @JvmField
    val pageWebView: FinWebView = activity.finAppletContainer.getServiceManager().getWebViewPool().obtain()

    /** The pull-down refresh around [pageWebView]. */
    @JvmField
    val finRefreshLayout: FinRefreshLayout = FinRefreshLayout(activity)

    /**
     * Given the page web view's id. It starts hidden (set in init) and is driven by the
     * insertHTMLWebView and removeHTMLWebView commands.
     */
    val htmlWebLayout: WebViewBridge = WebViewBridge(activity, webCallback, pageWebView.viewId)

    val toastView: ToastView = ToastView(activity)

    val errorView: ErrorView = ErrorView(activity)

    /** The layer the page's native views (live players and pushers, the camera) sit in over the page; shown once one is. */
    val nativeLayout: FrameLayout = FrameLayout(activity)

    /** The layer holding the page's native maps (the maps plug-in's), each tagged with its map id. */
    val mapLayout = MapLayout(this)

    /** The page's native views (showNativeView, updateNativeView, hideNativeView, invokeNativeViewTask). */
    val nativeViewManager by lazy { NativeViewManager(activity, this, nativeLayout) }

    /** The keyboard's height on the page's screen, for the page's native inputs; its popups shown with the first input. */
    private val keyboardHeightMonitor = lazy { KeyboardHeightMonitor(activity) }
    /**
     * Delegates to the lazy holder so that onDetachedFromWindow can check isInitialized and avoid
     * creating a monitor just to dismiss it.
     */
    internal val keyboardHeightProvider by keyboardHeightMonitor

    /** The page's native inputs and text areas (showKeyboard, insertTextArea, ...), in their layer over the page. */
    internal val textEditorManager = TextEditorManager(this)

    /** The bars the page's inputs show above the keyboard (their keyboard accessories). */
    internal val keyboardAccessoryManager = KeyboardAccessoryManager(this)

    /** The confirm bar above the keyboard for a text area with no accessory. */
    internal val textAreaConfirmBarManager = TextAreaConfirmBarManager(this)

    /**
     * Read once, in init, to pin the bar to the page's bottom edge.
     */
    val textAreaConfirmBar: View get() = textAreaConfirmBarManager.bar

    /** Set while the focused input keeps the keyboard up when it blurs (holdKeyboard). */
    var keyboardHeld = false
        /**
         * Changed only through setHoldKeyboard and resetHoldKeyboard.
         */
        private set

    /** The page's native pickers (showDatePickerView, showPickerView, showMultiPickerView). */
    private val pickerViewManager by lazy { PickerViewManager(activity) }

    /** The page's live players. */
    val livePlayerContainer by lazy { LivePlayerContainer(activity) }

    /** The page's live pushers. */
    val livePusherContainer by lazy { LivePusherContainer(activity) }
    /** The camera previews placed over the page's content (camera components). */
    val cameraLayout: CameraLayout = CameraLayout(activity)

    /** The page's X5 same-layer widgets (registered with the page's X5 web view; none on the system one). */
    val embeddedManager = EmbeddedWidgetManager(this)

    /**
     * onPageShow and onPageHide iterate over a copy, so a listener may add or remove listeners
     * while it is being told.
     */
    private val pageListeners = ArrayList<PageNavigationListener>()

    /** The page's camera commands (cameraContextInvoke's devicePosition, flash, frameSize, updateTCCamera). */
    private val cameraCommandHandler by lazy { CameraCommandHandler(this) }

    /**
     * Only stored and read back here, through its setter and getter.
     */
    private var videoEmbeddedFullScreen = false

    /** The page's load error, null while it loads or shows. */
    var error: Error? = null
        /**
         * Set by loadPage when the page's file is missing. Cleared by onDomReady and by
         * reLaunchIfNeeded.
         */
        private set

    /** The last onAppRoute event sent to the service for this page (its JSON), null before the first. */
    var onAppRouteEvent: String? = null
        /**
         * Written by onDomContentLoaded just before the route is sent.
         */
        private set

    /**
     * False from loadPage until onPageFinished or onDomReady. While false, subscribeHandler queues
     * events instead of running them.
     */
    private var pageLoaded = false
    /**
     * Starts true, so a new page's events wait only for loading.
     */
    private var active = true
    /**
     * Stays 0 until the first onPageShow. onPageHide measures a duration only when this is
     * positive.
     */
    private var showTime = 0L

    /** How long (ms) the page was shown the last time, once hidden. */
    var showDuration = 0L
        private set

    /**
     * Event/params pairs in arrival order, replayed in that order by triggerPendingEvent.
     */
    private val pendingEvents = ArrayList<Pair<String?, String?>>()

    init {
        setBackgroundColor(Color.WHITE)
        // The tag holds the page path. loadPage sets it again on every load, so it follows
        // redirects.
        pageWebView.tag = path
        // The web view's script calls land on this object's IBridge methods.
        pageWebView.setJsHandler(this)
        // When the document finishes loading, the page counts as loaded and any queued service
        // events are replayed.
        pageWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: TbsIWebView, url: String?) {
                pageLoaded = true
                triggerPendingEvent()
            }
        })
        finRefreshLayout.setContentView(pageWebView)
        finRefreshLayout.onRefreshListener = FinRefreshLayout.OnRefreshListener {
            // The service gets "onPullDownRefresh" with this page's id, e.g. {"webviewId":3}, and
            // the event is also addressed to that id.
            eventListener.notifyServiceSubscribeHandler("onPullDownRefresh", JSONObject().put("webviewId", getViewId()).toString(), getViewId())
        }
        // Children are added bottom to top: the refresh layout with the web view sits lowest and
        // the error view, added last, covers everything. Reordering these calls changes which
        // layer is drawn on top and takes touches.
        addView(finRefreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(mapLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        nativeLayout.visibility = View.GONE
        addView(nativeLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(cameraLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(textEditorManager.layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(keyboardAccessoryManager.layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Unlike the full-size layers, the confirm bar wraps its height and sits at the bottom.
        addView(textAreaConfirmBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        htmlWebLayout.visibility = View.GONE
        addView(htmlWebLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        toastView.visibility = View.GONE
        addView(toastView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        errorView.visibility = View.GONE
        addView(errorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Enabled: the page has pull-down refresh on (PageView starts a refresh only then).
        isEnabled = appConfig.isEnablePullDownRefresh(path)
    }

    fun getPageWebView(): FinWebView = pageWebView

    /** The page's id among the screen's pages (its web view's id), which its players are kept under. */
    val pageCoreId: Int get() = getViewId()

    /**
     * This web view id is the webviewId used in every event, route and callback of the page.
     */
    private fun getViewId() = pageWebView.viewId

    /** Loads the page's file (its [page]'s path, which a redirect changes) from the applet's unpacked source into [pageWebView]. */
    fun loadPage(openType: String) {
        this.openType = openType
        // Reads the path from page again, so a redirect that changed page.pagePath is picked up
        // here.
        path = page.pagePath
        // Cleared so that events arriving during the load are queued until onPageFinished or
        // onDomReady.
        pageLoaded = false
        pageWebView.tag = path
        // The file is resolved under the applet's unpacked source directory, using
        // appConfig.getPath(path, true) as the relative path.
        val file = File(appConfig.getMiniAppSourcePath(activity), appConfig.getPath(path, true))
        FLog.d(TAG, "loadPage ${file.absolutePath} ($openType) view@${getViewId()}")
        // A missing file only records error; the load below still goes ahead. error stays set
        // until onDomReady or reLaunchIfNeeded clears it.
        if (!file.isFile) {
            error = Error(ERROR_PAGE_NOT_FOUND, "page not found", "${appConfig.getPath(path, false)} is not in the applet")
        }
        // For example, path "pages/a/a?id=7" gives query "id=7", which is appended as "?id=7". A
        // path with no '?' gives "" and nothing is appended.
        val query = path.substringAfter("?", "")
        pageWebView.loadUrl("file://${file.absolutePath}" + if (query.isEmpty()) "" else "?$query")
    }

    /** The page's document is loaded: the service is told the page route ("onAppRoute"). */
    fun onDomContentLoaded() {
        // query is queryOf's object, e.g. "p?x=1&y=2" gives {"x":"1","y":"2"}. The openType is the
        // one given to the last loadPage.
        val route = JSONObject()
            .put("path", appConfig.getPath(path, false))
            .put("query", queryOf(path))
            .put("openType", openType)
            .put("webviewId", getViewId())
            .toString()
        // Stored before sending, so later readers see the route most recently sent.
        onAppRouteEvent = route
        eventListener.notifyServiceSubscribeHandler("onAppRoute", route, getViewId())
    }

    /** The page's DOM is ready (its "__DOMReady" event came): the page is loaded. */
    fun onDomReady() {
        // Unlike onPageFinished, this does not replay queued events; they go at the next
        // triggerPendingEvent or setActive(true).
        pageLoaded = true
        error = null
    }

    fun isPageLoaded(): Boolean = pageLoaded

    /** Whether the page offers forwarding in its more menu, as showShareMenu and hideShareMenu set it. */
    private var showForwardMenu = false

    fun isShowForwardMenuByAppletApi(): Boolean = showForwardMenu

    fun setShowForwardMenuByAppletApi(show: Boolean) {
        showForwardMenu = show
    }

    /** An active page takes the applet's events; a hidden one keeps them until it is active again. */
    fun setActive(active: Boolean) {
        // Setting false only stops delivery; events already queued stay queued.
        this.active = active
        if (active) triggerPendingEvent()
    }

    /** Sends the service's events that came while the page was inactive or loading. */
    fun triggerPendingEvent() {
        // Does nothing until the page is both active and loaded, so calling it early is harmless.
        if (!active || !pageLoaded) return
        // The list is copied and then cleared, so any event queued again during the replay goes
        // into the emptied list, not the one being iterated.
        val events = pendingEvents.toList()
        pendingEvents.clear()
        events.forEach { (event, params) -> subscribeHandler(event, params) }
    }

    /** An event of the service for this page, run in its scripts (FinChatJSBridge.subscribeHandler). */
    fun subscribeHandler(event: String?, params: String?) {
        // Hidden or still-loading pages queue the event, keeping the order events arrived in.
        if (!active || !pageLoaded) {
            pendingEvents.add(event to params)
            return
        }
        // event is wrapped in single quotes, params is inserted as a raw script object (null
        // becomes {}) and the view id is a number, e.g. ('onShow',{},3).
        pageWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)", event, params ?: "{}", getViewId()))
    }

    /** An event for the page's HTML web page, run in its scripts. */
    fun webSubscribeHandler(event: String?, params: String?) {
        // Unlike subscribeHandler, there is no view id argument, and the call is never queued
        // while the page is hidden or loading.
        htmlWebLayout.evaluateJavascript(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params ?: "{}"), null)
    }

    /** The page failed: its reload (a relaunch of the same page) when it is the applet's first page. */
    fun reLaunchIfNeeded() {
        // Only the applet's first page reloads itself; any other failed page is left as it is.
        // error is cleared first, so loadPage can set it again if the file is still missing.
        if (error != null && page.isFirstPage) {
            error = null
            loadPage("reLaunch")
        }
    }

    fun disablePullDownRefresh() {
        // Also ends any refresh that is in progress.
        isEnabled = false
        finRefreshLayout.stopRefresh()
    }

    fun enablePullDownRefresh() {
        isEnabled = true
    }

    /** No page container (a half-screen page over this one) is shown over a page here. */
    fun isPageContainerShown(): Boolean = false

    /**
     * Does nothing, since isPageContainerShown is always false.
     */
    fun dismissPageContainer() = Unit

    /** The back press closes a page container when one shows; none does (see [isPageContainerShown]). */
    fun tryClosePageContainer(): Boolean = isPageContainerShown()

    /** The back press goes back in the page's HTML web page when it can. */
    fun handleBackPress(): Boolean = htmlWebLayout.onBackPressed()

    fun hasHtmlWebView(): Boolean = htmlWebLayout.isWebViewShowing()

    /** True while a same-layer (embedded) video of the page plays full screen. */
    fun isVideoEmbeddedFullScreen(): Boolean = videoEmbeddedFullScreen

    fun setVideoEmbeddedFullScreen(fullScreen: Boolean) {
        videoEmbeddedFullScreen = fullScreen
    }

    /** [listener] is told when the page is shown ([PageNavigationListener.onOpen]) and hidden ([PageNavigationListener.onClose]). */
    fun addPageListener(listener: PageNavigationListener) {
        // Duplicates are allowed, so a listener added twice is told twice.
        pageListeners.add(listener)
    }

    fun removePageListener(listener: PageNavigationListener) {
        pageListeners.remove(listener)
    }

    /**
     * An event of the page's same-layer widgets ([event] with [params], a [ShowNativeViewParams]
     * JSON, from [webView]): "showLivePlayer"/"showLivePusher" make the live player or pusher in its
     * container, drawn into the widget's surface; [callbackId] gets "<event>:ok".
     */
    fun sendWebEvent(webView: FinWebView, event: String?, params: String?, callbackId: String?) {
        // params is parsed into ShowNativeViewParams. Events other than the two below create
        // nothing but are still answered.
        val view = com.syvonix.lib.applet.modules.common.gSon.fromJson(params, ShowNativeViewParams::class.java)
        when (event) {
            "showLivePlayer" -> livePlayerContainer.createView(view.nativeViewId, view.data)
            "showLivePusher" -> livePusherContainer.createView(view.nativeViewId, view.data)
        }
        // The answer is always "<event>:ok"; no callbackId means no answer.
        callbackId?.let { callback(it, JSONObject().put("errMsg", "$event:ok").toString()) }
    }

    fun getCurrentPageUserAgent(): String? = pageWebView.getSettings().userAgentString

    fun getHtmlWebViewUrl(): String? = htmlWebLayout.getUrl()

    fun getHtmlWebViewUserAgent(): String? = htmlWebLayout.getWebView()?.getSettings()?.userAgentString

    fun onPageShow() {
        showTime = System.currentTimeMillis()
        // Iterates over a copy, so listeners may change the list while they are told.
        pageListeners.toList().forEach { it.onOpen(openType) }
    }

    fun onPageHide() {
        // For example, shown at 10000 ms and hidden at 12500 ms gives 2500. If the page was never
        // shown, the previous value stays.
        if (showTime > 0) showDuration = System.currentTimeMillis() - showTime
        // A null closeType is passed as "".
        pageListeners.toList().forEach { it.onClose(closeType.orEmpty()) }
    }

    fun onPageResume() {
        pageWebView.onResume()
        // Resuming also reactivates the page, which replays its queued events.
        setActive(true)
    }

    fun onPagePause() {
        // Only the web view pauses. The page stays active, so service events keep being run in it.
        pageWebView.onPause()
    }

    /** Runs the native-view task [json] ({nativeViewId, eventName, data}) on its view; [callback] gets the view's answer. */
    fun invokeCallback(json: String, callback: ICallback?) {
        // With no callback the task is not run at all.
        nativeViewManager.invokeNativeViewTaskWithCallback(json, callback ?: return)
    }

    /** Runs the live-player task [json] ({nativeViewId, eventName, data}) on its player; [callback] gets the player's state. */
    fun invokeServiceCallback(json: String, callback: ICallback?) {
        // With no callback the task is not run at all.
        livePlayerContainer.invokeTask(json, callback ?: return)
    }

    /**
     * The page's video elements ([event] from the page's scripts in [webView], [params] JSON):
     * "insertVideoPlayer" makes the player (placed over the page unless the page draws it in its
     * own layer), "updateVideoPlayer" moves it or opens a new source, "removeVideoPlayer" ends it,
     * "operateVideoPlayer" plays, pauses, seeks... it. [callbackId] gets "<event>:ok" or ":fail".
     */
    fun onWebMessage(webView: FinWebView, event: String?, params: String?, callbackId: String?) {
        // Null params count as {}; a missing videoPlayerId gives "".
        val json = JSONObject(params ?: "{}")
        val playerId = json.optString("videoPlayerId")
        val appId = appConfig.appId
        // The answer is either "<event>:ok" or "<event>:fail <reason>", e.g.
        // "removeVideoPlayer:fail no video player 5". Without a callbackId nothing is sent.
        fun answer(ok: Boolean, reason: String = "") {
            callbackId?.let { callback(it, JSONObject().put("errMsg", "$event:" + if (ok) "ok" else "fail $reason").toString()) }
        }
        when (event) {
            "insertVideoPlayer" -> {
                val options = com.syvonix.lib.applet.modules.common.gSon.fromJson(params, PlayerOptions::class.java)
                // The context is kept under this page's id and the player id. The block runs with
                // the new context as receiver, so the answer is sent only after setup.
                PlayerServiceManager.createPlayerContext(activity, pageCoreId, playerId, options.src) {
                    setPageId(pageCoreId)
                    // Same-layer players are drawn by the page itself, so only the other players
                    // are placed in nativeLayout.
                    if (!options.isSameLayer) placeVideoPlayer(videoPlayer(), options.position)
                    // A missing or blank src creates the player without opening any source.
                    options.src?.takeIf { it.isNotBlank() }?.let { open(videoSource(it), options.autoplay, options.loop, options.muted, options.initialTime) }
                    answer(true)
                }
            }
            "updateVideoPlayer" -> {
                val options = com.syvonix.lib.applet.modules.common.gSon.fromJson(params, PlayerOptions::class.java)
                // With no such player, the call answers fail and returns.
                val context = PlayerServiceManager.getPlayerContext(appId, pageCoreId, playerId) ?: return answer(false, "no video player $playerId")
                // The position is left alone while the player is full screen, for same-layer
                // players, and when no position is sent.
                if (!context.videoPlayer().isFullScreen && !options.isSameLayer && options.position != null) placeVideoPlayer(context.videoPlayer(), options.position)
                val src = options.src?.takeIf { it.isNotBlank() }?.let { videoSource(it) }
                // The source is reopened only when the resolved source differs from the current
                // one, so an update that repeats the same src does not restart playback.
                if (src != null && src != context.getSourceId()) context.open(src, options.autoplay, options.loop, options.muted, options.initialTime)
                answer(true)
            }
            "removeVideoPlayer" -> {
                // The existence check comes first, so an unknown id answers fail instead of
                // destroying nothing.
                PlayerServiceManager.getPlayerContext(appId, pageCoreId, playerId) ?: return answer(false, "no video player $playerId")
                PlayerServiceManager.destroyPlayerContext(appId, pageCoreId, playerId)
                answer(true)
            }
            "operateVideoPlayer" -> {
                val context = PlayerServiceManager.getPlayerContext(appId, pageCoreId, playerId) ?: return answer(false, "no video player $playerId")
                // operate's boolean decides ok or fail. The "unknown type" reason is shown only on
                // fail.
                answer(context.operate(json.optString("type"), json.optJSONObject("data")), "unknown type ${json.optString("type")}")
            }
        }
    }

    /** A video's source: a network url as it is, else the applet's file. */
    private fun videoSource(src: String): String =
        if (android.webkit.URLUtil.isNetworkUrl(src)) src else appConfig.getLocalFileAbsolutePath(activity, src)

    /** Places [player] over the page at [position] (dp). */
    private fun placeVideoPlayer(player: VideoPlayer, position: PlayerOptions.Position?) {
        // With no position, the width is full width and the height wraps its content. Sizes and
        // margins are converted from dp.
        val params = FrameLayout.LayoutParams(
            position?.let { activity.dip(it.width) } ?: LayoutParams.MATCH_PARENT,
            position?.let { activity.dip(it.height) } ?: LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = position?.let { activity.dip(it.left) } ?: 0
            topMargin = position?.let { activity.dip(it.top) } ?: 0
        }
        // nativeLayout was hidden in init and is shown from the first player placed.
        nativeLayout.visibility = View.VISIBLE
        // A player already in nativeLayout only gets new layout params. Otherwise it is taken out
        // of its old parent first, because an Android view can have only one parent.
        if (player.parent === nativeLayout) player.layoutParams = params
        else {
            (player.parent as? android.view.ViewGroup)?.removeView(player)
            nativeLayout.addView(player, params)
        }
    }

    /** The page's players that play now. */
    fun playingVideoPlayers(): List<VideoPlayer> = nativeLayout.let { layout ->
        (0 until layout.childCount).mapNotNull { layout.getChildAt(it) as? VideoPlayer }.filter { it.isPlaying() }
    }

    fun setHoldKeyboard(hold: Boolean) {
        keyboardHeld = hold
    }

    fun resetHoldKeyboard() {
        keyboardHeld = false
    }

    /** Input [inputId]'s keyboard went: its accessory and the confirm bar hide. */
    fun onKeyboardComplete(inputId: Long) {
        // Both are hidden no matter which of them is showing.
        keyboardAccessoryManager.hide(inputId)
        textAreaConfirmBarManager.hide()
    }

    /** Input [inputId]'s keyboard ([keyboardHeight] pixels) shows: its accessory above it, else for a text area the confirm bar. */
    fun onKeyboardAccessoryChanged(inputId: Long, keyboardHeight: Int, isTextArea: Boolean) {
        // hasAccessory is checked first. The confirm bar shows only for a text area with no
        // accessory; an input that is not a text area and has no accessory gets neither.
        if (!keyboardAccessoryManager.hasAccessory(inputId, keyboardHeight) && isTextArea) {
            textAreaConfirmBarManager.show(keyboardHeight)
        }
    }

    /** Input [inputId]'s accessory view, null when it has none. */
    fun getKeyboardAccessoryItem(inputId: Long): View? = keyboardAccessoryManager.findView(inputId)

    /** An input of this page is about to take the keyboard: a page container shown over the page closes first. */
    fun pageBackIfVisible() {
        // isPageContainerShown is always false, so nothing is dismissed here.
        if (isPageContainerShown()) dismissPageContainer()
    }

    /** The page's native inputs ([event] from its scripts, [params] JSON); [answer] gets "<event>:ok" (with the inputId) or ":fail". */
    private fun onInputEvent(event: String, params: String?, answer: (String) -> Unit) {
        val json = JSONObject(params ?: "{}")
        // inputId is null when the key is absent, which makes removeTextArea fail. optLong gives 0
        // for a value that is present but not a number.
        val inputId = if (json.has("inputId")) json.optLong("inputId") else null
        // insert and update return the edit text they handled, or null.
        val editText = when (event) {
            "showKeyboard" -> textEditorManager.insert(params ?: "{}")
            "insertTextArea" -> textEditorManager.insert(params ?: "{}", true)
            "updateKeyboard", "updateTextArea" -> textEditorManager.update(params ?: "{}")
            else -> null
        }
        // hideKeyboard and removeTextArea take their success from the manager's result. The insert
        // and update events succeed when an edit text came back.
        val ok = when (event) {
            "hideKeyboard" -> textEditorManager.hide(inputId)
            "removeTextArea" -> inputId != null && textEditorManager.remove(inputId)
            else -> editText != null
        }
        val result = JSONObject().put("errMsg", "$event:" + if (ok) "ok" else "fail")
        // On success, the edit text's id is preferred over the requested one; for example,
        // showKeyboard answers with the new input's id. A failed answer has no id.
        if (ok) (editText?.inputId ?: inputId)?.let { result.put("inputId", it) }
        answer(result.toString())
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Checking isInitialized first avoids creating a monitor only to dismiss it.
        if (keyboardHeightMonitor.isInitialized()) keyboardHeightProvider.dismiss()
    }

    /** Answers the page's bridge call [callbackId] with [result] (JSON). */
    fun invokeCallbackHandler(callbackId: String?, result: String?) = callback(callbackId, result)

    /** An event of the page's native parts ([event], [params] JSON) for the applet's service, as the page's own events go. */
    fun notifySubscribers(event: String?, params: String?) {
        eventListener.notifyServiceSubscribeHandler(event, params, getViewId())
    }

    /** Runs [js] in the page's HTML web page and tells [callback] its result ({"result": value}). */
    fun invokeWebMethod(js: String, callback: ICallback?) {
        // When no HTML web view is showing, the callback is told fail and nothing runs.
        if (!htmlWebLayout.isWebViewShowing()) return run { callback?.onFail() }
        // The script's result text is wrapped as it is, e.g. "42" becomes {"result":"42"}.
        htmlWebLayout.evaluateJavascript(js) { callback?.onSuccess(JSONObject().put("result", it)) }
    }

    /** Shows the page's toast ([loading]: a loading one) as [params] (JSON: title, icon, duration, mask) say. */
    fun showToast(loading: Boolean, params: String?) {
        toastView.show(loading, params.orEmpty())
    }

    /** Hides the page's toast ([type]: "hideLoading" or "hideToast"); with [params]' noConflict, only a loading one or only a toast. */
    fun hideToast(params: String?, type: String?) {
        toastView.hide(type, params)
    }

    /** After a page scroll ([scrollId]'s) the page is told it is done. */
    fun scheduleScrollDone(scrollId: String?) {
        // Sent 300 ms after this call, through subscribeHandler, so it is queued if the page is
        // hidden or loading by then.
        postDelayed({
            subscribeHandler("onPageScrollDone", JSONObject().put("scrollId", scrollId).toString())
        }, 300)
    }

    // The page's bridge: its scripts' calls.

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FLog.d(TAG, "page invoke $event view@${getViewId()}")
        // The camera commands the page's camera takes are answered here; the rest go to the service's APIs.
        if (event == "cameraContextInvoke" && cameraCommandHandler.handleCameraCommand(params, callbackId)) return
        // Branches that return send their own answers. The rest fall through to the shared
        // onPageEventHandled call and ok answer at the end.
        when (event) {
            "insertHTMLWebView" -> htmlWebLayout.insertWebView(JSONObject(params ?: "{}").optString("src"))
            "removeHTMLWebView" -> htmlWebLayout.removeWebView()
            "enablePullDownRefresh" -> enablePullDownRefresh()
            "disablePullDownRefresh" -> disablePullDownRefresh()
            "startPullDownRefresh" -> finRefreshLayout.startRefresh(true)
            "stopPullDownRefresh" -> finRefreshLayout.stopRefresh()
            "showNativeView" -> return nativeViewManager.showNativeView(params, callbackId)
            "updateNativeView" -> return nativeViewManager.updateNativeView(params, callbackId)
            "hideNativeView" -> return nativeViewManager.hideNativeView(params, callbackId)
            "invokeNativeViewTask" -> return nativeViewManager.invokeNativeViewTask(params, callbackId)
            "insertNativeMap", "updateNativeMap", "removeNativeMap", "updateNativeMapMarkers" -> return mapLayout.invokeNative(event, params, callbackId)
            "showKeyboard", "updateKeyboard", "hideKeyboard", "insertTextArea", "updateTextArea", "removeTextArea" ->
                return onInputEvent(event, params) { callback(callbackId, it) }
            "showDatePickerView", "showPickerView", "showMultiPickerView" ->
                return pickerViewManager.show(event, params) { callback(callbackId, it) }
            "insertVideoPlayer", "updateVideoPlayer", "removeVideoPlayer", "operateVideoPlayer" ->
                return onWebMessage(pageWebView, event, params, callbackId)
            else -> {
                val service = appService
                if (service != null) {
                    // The API manager gets this page as its bridge, so its results come back
                    // through callback.
                    service.mApisManager.invoke(Event(event, params, callbackId), this)
                } else {
                    // Without a service, the call fails at once with "service not ready".
                    callback(callbackId, JSONObject().put("errMsg", "$event:fail service not ready").toString())
                }
                return
            }
        }
        // Reached only by the HTML web view and pull-down refresh commands.
        pageEventCallback.onPageEventHandled(this, event, params, JSONArray().put(getViewId()).toString())
        // Always answered ok, whatever those commands did.
        callback(callbackId, JSONObject().put("errMsg", "$event:ok").toString())
    }

    /**
     * Returns null when there is no service.
     */
    override fun invoke(event: String?, params: String?): String? =
        appService?.mApisManager?.invokeSync(Event(event, params))

    /** An event of the page: told to [pageEventCallback], then to the service. */
    override fun publish(event: String?, params: String?, viewIds: String?) {
        FLog.d(TAG, "page publish $event view@${getViewId()}")
        // The page callback hears the event first. For DOMContentLoaded, onAppRoute is then sent
        // before the event itself is forwarded to the service.
        pageEventCallback.onPageEvent(this, event, params, viewIds)
        if (event == "custom_event_DOMContentLoaded") {
            onDomContentLoaded()
        }
        // The script's viewIds are not passed on; the service gets this page's id instead.
        eventListener.notifyServiceSubscribeHandler(event, params, getViewId())
    }

    override fun callback(callbackId: String?, result: String?) {
        // callbackId and result are inserted as they are, so result must be script-ready JSON
        // text; a null result becomes the literal null.
        pageWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result))
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        // callbackId is not used. The event is forwarded with only this page's id, the same way
        // webPublish forwards it.
        eventListener.notifyWebSubscribeHandler(event, params, intArrayOf(getViewId()))
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        eventListener.notifyWebSubscribeHandler(event, params, intArrayOf(getViewId()))
    }

    override fun webCallback(callbackId: String?, result: String?) {
        // Answers go to the HTML web view rather than the page web view.
        htmlWebLayout.evaluateJavascript(String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, result), null)
    }

    /** The page's error notice, with a retry button that can be hidden. */
    class ErrorView(context: android.content.Context) : FrameLayout(context) {

        private val titleView = TextView(context).apply { gravity = Gravity.CENTER }
        private val retryView = TextView(context).apply {
            // The retry label is the platform's "OK" string.
            text = context.getString(android.R.string.ok)
            gravity = Gravity.CENTER
        }

        var title: String?
            get() = titleView.text?.toString()
            set(value) {
                titleView.text = value
            }

        init {
            setBackgroundColor(Color.WHITE)
            addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // The title is centred in the view and the retry button sits at the bottom centre.
            addView(retryView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
        }

        fun setRetryVisible(visible: Boolean) {
            retryView.visibility = if (visible) View.VISIBLE else View.GONE
        }

        fun setOnRetryClickListener(listener: OnClickListener?) = retryView.setOnClickListener(listener)
    }

    private companion object {
        const val TAG = "PageView2"

        /** A page the applet's app.json names is not among its files. */
        const val ERROR_PAGE_NOT_FOUND = 10004

        /**
         * Pairs without '=' are skipped, and a value is everything after the first '='. Later
         * duplicate keys overwrite earlier ones, and values are not decoded. For example,
         * "p?a=1&b&c=x=y" gives {"a":"1","c":"x=y"}, and a path with no '?' gives {}.
         */
        fun queryOf(path: String): JSONObject {
            val query = JSONObject()
            path.substringAfter("?", "").split("&").filter { it.contains("=") }.forEach {
                query.put(it.substringBefore("="), it.substringAfter("="))
            }
            return query
        }
    }
}
