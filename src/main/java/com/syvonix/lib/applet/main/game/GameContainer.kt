/*
 * Hosts a mini-game in one pooled web view. It routes the page's bridge calls to the API manager
 * and pushes events back by running ServiceJSBridge script in that view. loadGameFrame sets up the
 * view, registers the lifecycle observer, loads the game frame HTML against the mini-app source
 * directory and attaches the view. When the page publishes custom_event_gameServiceReady,
 * game.json is applied and game.js is injected, either at once or after the layout settles. The
 * gameJsInjected flag links injection to the lifecycle observer, so foreground and background
 * events reach the page only once game.js is present.
 */
package com.syvonix.lib.applet.main.game

import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.lifecycle.ActivityLifecycleCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView as FinPageWebView
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.lib.applet.utils.AppFileUtils2
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.ScreenSize
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.URLConnection
import java.util.HashMap

/**
 * Lazy initializer for webView: it takes a view from the applet container's web view pool, and
 * lazy runs it once, on the first access of webView.
 */
private class WebViewProvider(private val activity: FinAppHomeActivity) : () -> FinPageWebView {
    override fun invoke(): FinPageWebView {
        return activity.finAppletContainer.getServiceManager().getWebViewPool().obtain()
    }
}

internal class GameContainer(
    activity: FinAppHomeActivity,
    private val apisManager: ApisManager
) : BaseContainer(activity) {

    /**
     * Root view returned by getContainer; loadGameFrame adds the web view here and
     * isWebViewAttached checks membership in it.
     */
    private val container: ViewGroup = FrameLayout(activity)

    /**
     * Any first access obtains a pooled view, including accesses from lifecycle callbacks or
     * bridge callbacks.
     */
    val webView: FinPageWebView by lazy(WebViewProvider(activity))

    /**
     * Becomes true only after the game.js script tag has been injected, and is never reset here.
     */
    private var gameJsInjected = false

    /**
     * Receives calls from the page; the async invoke passes this bridge to apisManager, so results
     * come back through callback().
     */
    private val jsBridge = object : IBridge {
        override fun invoke(event: String?, params: String?, callbackId: String?) {
            apisManager.invoke(Event(event, params, callbackId), this)
        }

        // The synchronous form hands apisManager's result string straight back to the calling
        // script.
        override fun invoke(event: String?, params: String?): String? {
            return apisManager.invokeSync(Event(event, params))
        }

        override fun webInvoke(event: String?, params: String?, webViewId: String?) {
        }

        // Only the service-ready event starts anything; it drives the game controller, which in
        // turn calls onGameServiceReady.
        override fun publish(event: String?, params: String?, viewId: String?) {
            when (event) {
                "custom_event_gameServiceReady" -> gameController.onGameServiceReady()
                "custom_event_gameConfigUpdate" -> {

                }
            }
        }

        override fun webPublish(event: String?, params: String?, viewIds: String?) {
        }

        override fun callback(callbackId: String?, result: String?) {
            // callbackId and result are inserted into the script as they are, so both must already
            // be JS literals; for example, id 7 with result {"ok":true} gives
            // invokeCallbackHandler(7,{"ok":true}).
            webView.loadJavaScript(String.format("javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result))
        }

        override fun webCallback(callbackId: String?, result: String?) {
        }
    }

    /**
     * Relays activity lifecycle changes to the web view and to the page script.
     */
    private val lifecycleObserver = object : ActivityLifecycleCallback {

        // Pairs the audio events: a second pause without a resume sends no further begin, and
        // resume sends end only after a begin was sent.
        private var audioInterrupted = false

        override fun onPause() {
            webView.onPause()
            // The background event is held back until game.js has run, because the page has no
            // game to suspend before then.
            if (gameJsInjected) {
                webView.callSubscribeHandler(
                    "onAppEnterBackground",
                    "{\"mode\":\"hang\"}",
                    webView.viewId,
                    null
                )
            }

            // Unlike the background event, the audio interruption is sent whether or not game.js
            // has been injected.
            if (!audioInterrupted) {
                webView.callSubscribeHandler(
                    "onAudioInterruptionBegin",
                    "{\"mode\":\"hang\"}",
                    webView.viewId,
                    null
                )
                audioInterrupted = true
            }
        }

        override fun onResume() {
            webView.onResume()
            if (gameJsInjected) {
                webView.callSubscribeHandler(
                    "onAppEnterForeground",
                    JSONObject().toString(),
                    webView.viewId,
                    null
                )
            }
            if (audioInterrupted) {
                webView.callSubscribeHandler(
                    "onAudioInterruptionEnd",
                    JSONObject().toString(),
                    webView.viewId,
                    null
                )
                audioInterrupted = false
            }
        }

        override fun onDestroy() {
            // The pooled view is destroyed before the default handling runs.
            webView.destroy()
            super.onDestroy()
        }
    }

    override fun getContainer(): ViewGroup {
        return container
    }

    /**
     * Configures the web view before it loads the frame: scrolling is hidden, file pages may read
     * other file URLs but not arbitrary origins, and bridge calls go to jsBridge.
     */
    private fun setupWebView() {
        webView.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            setScrollBarEnabled(false, false)

            getSettings().setAllowFileAccessFromFileURLs(true)
            getSettings().setAllowUniversalAccessFromFileURLs(false)
            getSettings().setJavaScriptEnabled(true)

            setJsHandler(jsBridge)

            setWebViewClient(object : WebViewClient() {
                override fun shouldInterceptRequest(webView: IWebView, url: String?): WebResourceResponse? {
                    val mAppConfig = activity.mAppConfig
                    return if (url != null && url.startsWith("finfile://")) {
                        val filePath = mAppConfig.getLocalFileAbsolutePath(activity, url)
                        loadFileResponse(File(filePath))
                    } else if (url != null) {
                        val frameworkPath = mAppConfig.getFrameworkDir(activity).absolutePath
                        val miniAppPath = mAppConfig.getMiniAppSourcePath(activity)

                        val managedMiniApp = AppFileUtils2.isStreamLoad(activity.mFinAppInfo, activity)
                        if (url.contains(frameworkPath) && managedMiniApp) {
                            val frameworkFile = mAppConfig.getStreamLoadFrameworkFile(activity)
                            // A zero-length framework file counts as missing, so the request falls
                            // back to default loading.
                            if (frameworkFile.exists() && frameworkFile.length() > 0) {
                                AppFileUtils2.getStreamLoadResponse(activity, url, mAppConfig)
                            } else {
                                super.shouldInterceptRequest(webView, url)
                            }
                        } else if (url.contains(miniAppPath) && AppletCacheManager.isStreamLoaded(activity.getAppId())) {
                            AppFileUtils2.interceptSourceRequest(activity, url, mAppConfig)
                        } else {
                            super.shouldInterceptRequest(webView, url)
                            super.shouldInterceptRequest(webView, url)
                        }
                    } else {
                        super.shouldInterceptRequest(webView, url)
                    }
                }

                // Returns null for a missing file or an open failure; the web view then handles
                // the request itself.
                private fun loadFileResponse(file: File): WebResourceResponse? {
                    if (file.exists() && file.isFile) {
                        return try {
                            val contentType = URLConnection.guessContentTypeFromName(file.absolutePath)
                                ?: "image/*"
                            val response = WebResourceResponse(contentType, "UTF-8", FileInputStream(file))
                            val headers = HashMap<String, String>()
                            headers["Access-Control-Allow-Origin"] = "*"
                            headers["Access-Control-Allow-Headers"] = "Content-Type"
                            headers["Cache-Control"] = "no-store, no-cache"
                            // The responseHeaders setter exists only from API 21, so older devices
                            // get the body without these headers.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                response.responseHeaders = headers
                            }
                            response
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        FLog.e("WebViewContainer", "file is not exists:" + file.absolutePath)
                    }
                    return null
                }

                // Reports the service as loaded once the frame page finishes, paired with the
                // loading report on page start.
                override fun onPageFinished(view: IWebView, url: String?) {
                    super.onPageFinished(view, url)
                    activity.finAppletContainer.getServiceLoadCallback().onServiceLoaded(null, false)
                }

                override fun onPageStarted(view: IWebView, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    activity.finAppletContainer.getServiceLoadCallback().onServiceLoading()
                }
            })
        }
    }

    /**
     * Adds game.js through the page's window.injectHtml helper. For stream-loaded apps the file is
     * extracted first, so the exists check can find it. The controller is notified and the flag
     * set only when the file exists.
     */
    private fun injectGameJs() {
        if (AppletCacheManager.isStreamLoaded(activity.getAppId())) {
            AppFileUtils2.extractSourceFile(activity, "game.js", activity.mAppConfig)
        }
        val gameJsFile = activity.mAppConfig.getGameJsFile(activity)
        if (gameJsFile.exists()) {
            webView.loadJavaScript(
                "javascript:window.injectHtml(document.body,{content:'<script charset=\"utf-8\" src=\"" +
                        gameJsFile.absolutePath +
                        "\"></script>'})"
            )
            gameController.onGameJsInjected()
            gameJsInjected = true
        } else {
            FLog.d("WebViewContainer", "injectGameJsWithHtml onSuccess gameJsFile not found")
        }
    }

    /**
     * Injects game.js once the layout has stayed unchanged for a while, or right away
     * when the screen size changes.
     */
    private class ScreenChangeListener(
        val gameContainer: GameContainer,
        val initialSize: ScreenSize
    ) : View.OnLayoutChangeListener {

        /**
         * Injects game.js and then detaches the listener, so the debounce path injects at most
         * once.
         */
        private class InjectGameJsTask(val listener: ScreenChangeListener) : Runnable {
            override fun run() {
                listener.gameContainer.injectGameJs()
                listener.gameContainer.getContainer().removeOnLayoutChangeListener(listener)
            }
        }

        /**
         * A single instance, so removeCallbacks can cancel whatever post is pending.
         */
        private val injectTask = InjectGameJsTask(this)

        fun getInjectTask(): Runnable {
            return injectTask
        }

        /**
         * If the dp screen size differs from the size captured at start, injection runs at once;
         * otherwise the 100 ms debounce restarts. Example: the task is first posted for 200 ms,
         * and layouts at 50 and 120 ms repost it for 150 and then 220 ms; with no further layouts,
         * injection runs at 220 ms.
         */
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            val configuration = gameContainer.activity.resources.configuration
            val newSize = ScreenSize(configuration.screenWidthDp, configuration.screenHeightDp)
            if (newSize != initialSize) {
                // The listener is removed before injecting, so later layout passes cannot post the
                // task again.
                gameContainer.getContainer().removeOnLayoutChangeListener(this)
                MainThreadHandler.getHandler().removeCallbacks(injectTask)
                gameContainer.injectGameJs()
            } else {
                MainThreadHandler.getHandler().removeCallbacks(injectTask)
                MainThreadHandler.getHandler().postDelayed(injectTask, 100L)
            }
        }
    }


    /**
     * Returns true only when game.json exists, parses into a GameConfig and the controller accepts
     * it; a missing file or a parse failure gives false.
     */
    private fun applyGameConfig(): Boolean {
        if (AppletCacheManager.isStreamLoaded(activity.getAppId())) {
            AppFileUtils2.extractSourceFile(activity, "game.json", activity.mAppConfig)
        }
        val gameJsonFile = activity.mAppConfig.getGameJsonFile(activity)
        if (gameJsonFile.exists()) {
            val text = gameJsonFile.readText()
            val gameConfig: GameConfig? = try {
                getGSon().fromJson(text, GameConfig::class.java)
            } catch (t: Throwable) {
                t.printStackTrace()
                null
            }
            if (gameConfig != null) {
                return gameController.applyGameConfig(gameConfig)
            }
        }
        return false
    }

    /**
     * The event is wrapped in single quotes while params and viewId go in raw; for example,
     * ("onAppEnterForeground", "{}", 3) gives subscribeHandler('onAppEnterForeground',{},3), and a
     * null viewId prints as null.
     */
    private fun FinPageWebView.callSubscribeHandler(
        event: String,
        params: String,
        viewId: Int?,
        callback: ValueCallback<String>? = null
    ) {
        loadJavaScript(String.format("javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)", event, params, viewId), callback)
    }

    override fun subscribeHandler(event: String?, params: String?) {
        // Without a view id, events are addressed to view 0.
        subscribeHandler(event, params, 0)
    }

    override fun subscribeHandler(event: String?, params: String?, viewId: Int?) {
        webView.loadJavaScript(String.format("javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)", event, params, viewId), null)
    }

    /**
     * Unlike the three-argument form, this goes through evaluateJavascript, so it runs on the main
     * thread and can deliver the script's result.
     */
    override fun subscribeHandler(event: String?, params: String?, viewId: Int?, valueCallback: ValueCallback<String>?) {
        evaluateJavascript(String.format("javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)", event, params, viewId), valueCallback)
    }

    override fun evaluateJavascript(js: String, callback: ValueCallback<String>?) {
        // Posting lets callers on any thread use it, but the script runs later, not before this
        // method returns.
        MainThreadHandler.getHandler().post {
            webView.evaluateJavascript(js, callback)
        }
    }

    override fun loadGameFrame() {
        // Once the view is attached, further calls do nothing, so setup and observer registration
        // happen once per attachment.
        if (isWebViewAttached()) {
            return
        }
        setupWebView()
        activity.lifecycleRegistry.addObserver(lifecycleObserver)

        val mAppConfig = activity.mAppConfig
        val miniAppPath = mAppConfig.getMiniAppSourcePath(activity)

        // The frame HTML bundled with the framework is preferred; if that read returns null, the
        // copy in the framework directory is read instead.
        val builtInGameFrameHtml = AppFileUtils2.readFrameworkFile(activity, activity.mFinAppInfo, "script/game-frame.html")
        val htmlContent =
            builtInGameFrameHtml?.run { String(this) }
                ?: run {
                    val frameworkGameFrameHtml = mAppConfig.getFrameworkGameFrameHtml(activity)
                    frameworkGameFrameHtml.readText()
                }
        // The trailing separator makes relative paths in the frame resolve inside the mini-app
        // source directory.
        val baseUrl = FileUtils.getFileUrl(File(miniAppPath)) + File.separator
        val newGameHtmlContent = webView.newGameHtmlContent(htmlContent)
        webView.loadDataWithBaseURL(baseUrl, newGameHtmlContent, "text/html", "UTF-8", null)
        // Attaching happens last, so isWebViewAttached stays false until the load has been
        // started.
        getContainer().addView(webView)
    }

    override fun loadJsFile(jsFile: File) {
        // The whole file is run as one script, and a missing file or a directory is ignored.
        if (jsFile.exists() && jsFile.isFile) {
            webView.loadJavaScript(jsFile.readText())
        }
    }

    override fun onGameServiceReady() {
        // When the config applies, injection waits for the layout to settle, since the config may
        // change screen orientation or size; otherwise game.js is injected at once.
        if (applyGameConfig()) {
            val configuration = activity.resources.configuration
            val screenSize = ScreenSize(configuration.screenWidthDp, configuration.screenHeightDp)
            getContainer().addOnLayoutChangeListener(ScreenChangeListener(this, screenSize).apply {
                // The 200 ms initial post still triggers injection if no layout change ever
                // happens.
                MainThreadHandler.getHandler()
                    .postDelayed(getInjectTask(), 200L)
            })
        } else {
            injectGameJs()
        }
    }


    /**
     * Adapts the image loader callback to the lambda, turning a failure into null.
     */
    private class AvatarCallback(private val onGet: (Bitmap?) -> Unit) : BitmapCallback {
        override fun onLoadFailure() {
            onGet(null)
        }

        override fun onLoadSuccess(bitmap: Bitmap) {
            onGet(bitmap)
        }
    }

    override fun loadAppAvatar(flag: Boolean, onGet: (Bitmap?) -> Unit) {
        val url = activity.mFinAppInfo.appAvatar
        // A null or empty avatar URL answers null at once, without touching the image loader.
        if (url.isNullOrEmpty()) {
            onGet(null)
            return
        }
        ImageLoader.get(activity)
            .load(url, AvatarCallback(onGet))
    }

    override fun publishEvent(event: String, params: String) {
        // Published events go to the web view's own viewId, while subpackage notifications use 0.
        webView.callSubscribeHandler(event, params, webView.viewId, null)
    }

    override fun isWebViewAttached(): Boolean {
        // Attached means the web view is a direct child of container.
        return getContainer().indexOfChild(webView) >= 0
    }

    override fun notifySubPackageState(taskId: Int, moduleName: String, state: String) {
        // Example payload: {"taskId":2,"state":"success","moduleName":"lvl1"}.
        webView.callSubscribeHandler(
            "onLoadSubPackageTaskStateChange",
            JSONObject()
                .put("taskId", taskId)
                .put("state", state)
                .put("moduleName", moduleName)
                .toString(),
            0,
            null
        )
    }

    override fun notifySubPackageProgress(
        taskId: Int,
        moduleName: String,
        progress: Int,
        totalBytesWritten: Int,
        totalBytesExpectedToWrite: Int
    ) {
        // Uses the same event name as state changes; the page tells them apart by the state value
        // "progressUpdate" and the extra byte counts.
        webView.callSubscribeHandler(
            "onLoadSubPackageTaskStateChange",
            JSONObject()
                .put("taskId", taskId)
                .put("moduleName", moduleName)
                .put("state", "progressUpdate")
                .put("progress", progress)
                .put("totalBytesWritten", totalBytesWritten)
                .put("totalBytesExpectedToWrite", totalBytesExpectedToWrite)
                .toString(),
            0,
            null
        )
    }
}
