/*
 * A FrameLayout that hosts a FinWebView under a progress bar and connects the page's JavaScript
 * bridge calls to an ApisManager. The constructor inflates the layout, builds the ApisManager from
 * the hosting Activity, then installs the web clients, the bridge handler and a scroll relay. When
 * the page calls webInvoke, "initPage" is answered at once with the view id; any other event goes
 * to ApisManager. Replies go back to the page through webCallback as JavaScript. The host must
 * forward its Activity lifecycle and onActivityResult calls, and must call initFilePicker before
 * the page's file inputs can work.
 */
package com.syvonix.mop.plugins.modules.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebHistoryItem
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebChromeClient
import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.mop.plugins.R

/**
 * The context passed in must be an Activity, because initApisManager casts it and would throw a
 * ClassCastException otherwise.
 */
class FinAppletWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val progressBar: ProgressBar
    private val webView: FinWebView
    private lateinit var webViewClient: InnerWebViewClient
    private lateinit var webChromeClient: InnerWebChromeClient
    private lateinit var apisManager: ApisManager
    /**
     * Stays null until initFilePicker is called; while it is null, onShowFileChooser returns false
     * and openFileChooser does nothing.
     */
    private var filePicker: FinHTMLWebViewFilePicker? = null
    /**
     * The three host hooks are optional; while one is null, its events are simply not forwarded.
     */
    private var onWebViewScrollListener: OnWebViewScrollListener? = null
    private var webviewClientCallback: WebviewClientCallback? = null
    private var webChromeClientCallback: WebChromeClientCallback? = null

    interface OnWebViewScrollListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    /**
     * A true from either shouldOverrideUrlLoading stops both the router-scheme handling and the
     * default loading.
     */
    interface WebviewClientCallback {
        fun onPageFinished(webView: IWebView, url: String?)
        fun onPageStarted(webView: IWebView, url: String?, bitmap: Bitmap?)
        fun shouldOverrideUrlLoading(webView: IWebView, url: String?): Boolean
        fun shouldOverrideUrlLoading(webView: IWebView, request: WebResourceRequest): Boolean
    }

    /**
     * Only receives titles that are neither valid URLs nor about: URLs.
     */
    interface WebChromeClientCallback {
        fun onReceivedTitle(title: String?)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_web_view, this)
        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.finWebView)

        // Both run in the constructor, so every lateinit field is set before the page can reach
        // the bridge or the clients.
        initApisManager()
        initWebView()
    }

    /**
     * Decides back navigation from the history index. At index 0 there is nothing behind. At index
     * 1, going back is refused unless the single earlier entry is a network URL, so a local or
     * about: first entry is never returned to. From index 2 onward it defers to canGoBack.
     */
    private fun canWebViewGoBack(): Boolean {
        // The !! throws if the web view returns no history list.
        val webBackForwardList = webView.copyBackForwardList()!!
        val currentIndex = webBackForwardList.currentIndex
        if (currentIndex == 0) return false
        // With a single page behind, only go back when that page is a network URL
        if (currentIndex == 1) {
            val previousItem: WebHistoryItem? = webBackForwardList.getItemAtIndex(currentIndex - 1)
            return previousItem != null && webView.canGoBack() && URLUtil.isNetworkUrl(previousItem.url)
        }
        return webView.canGoBack()
    }

    private fun initApisManager() {
        apisManager = ApisManager(context as Activity)
    }

    private fun initWebView() {
        webViewClient = InnerWebViewClient()
        webChromeClient = InnerWebChromeClient()
        webView.setWebViewClient(webViewClient)
        webView.setWebChromeClient(webChromeClient)
        webView.setJsHandler(object : IBridge {
            // Logs the reply, then hands it to webCallback to deliver into the page.
            override fun callback(callbackId: String?, result: String?) {
                val msg = String.format("callback, callbackId=%s, result=%s", callbackId, result)
                FLog.d(TAG, msg)
                webCallback(callbackId, result)
            }

            override fun invoke(event: String?, params: String?, callbackId: String?) {
                val msg = String.format(
                    "invoke, event=%s, params=%s, callbackId=%s",
                    event,
                    params,
                    callbackId
                )
                FLog.d(TAG, msg)
            }

            // The synchronous form only logs and always hands an empty string back to the page.
            override fun invoke(event: String?, params: String?): String {
                val msg = String.format(
                    "invoke, event=%s, params=%s",
                    event,
                    params
                )
                FLog.d(TAG, msg)
                return ""
            }

            override fun publish(event: String?, params: String?, viewIdList: String?) {
                val msg = String.format(
                    "publish, event=%s, params=%s, viewIds=%s",
                    event,
                    params,
                    viewIdList
                )
                FLog.d(TAG, msg)
            }

            // callbackId and result are spliced into the script without quoting, so they must
            // already be valid JavaScript expressions. For example, id 7 and result {"ok":true}
            // give webInvokeCallbackHandler(7,{"ok":true}).
            override fun webCallback(callbackId: String?, result: String?) {
                val js =
                    String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, result)
                loadJavaScript(js)
            }

            override fun webInvoke(event: String?, params: String?, callbackId: String?) {
                val msg = String.format(
                    "webInvoke, event=%s, params=%s, callbackId=%s",
                    event,
                    params,
                    callbackId
                )
                FLog.d(TAG, msg)
                // "initPage" is answered directly with getWebViewId. This is the same number
                // callJS passes as its third argument, so the page can match the two.
                if ("initPage" == event) {
                    val js =
                        String.format(
                            "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)",
                            callbackId,
                            getWebViewId()
                        )
                    loadJavaScript(js)
                } else {
                    val internalEvent = Event(event, params, callbackId)
                    // This bridge object is passed with the event, so ApisManager has it as the
                    // target for its reply.
                    apisManager.invoke(internalEvent, this)
                }
            }

            override fun webPublish(event: String?, params: String?, viewIdList: String?) {
                val msg = String.format(
                    "webPublish, event=%s, params=%s, viewIds=%s",
                    event,
                    params,
                    viewIdList
                )
                FLog.d(TAG, msg)
            }
        })
        // Relays raw scroll offsets to the host listener, if one is set.
        webView.setOnScrollListener(object : IWebView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                onWebViewScrollListener?.onScrollChanged(l, t, oldl, oldt)
            }
        })
    }

    /**
     * Sets the environment flag and, only when no FinchatJSBridge object exists, a stub with an
     * empty subscribeHandle. Its evaluation result is ignored. It runs on every page start, page
     * finish and progress change, so it is applied again after a navigation replaces window.
     */
    private fun injectJsIntoWindow() {
        val js = String.format("window.__fcjs_environment='miniprogram'; " +
                "if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}")
        webView.evaluateJavascript(js, ValueCallback<String> { })
    }

    private fun loadJavaScript(javaScript: String) {
        webView.loadJavaScript(javaScript)
    }

    /**
     * The event is single-quoted, params is inserted raw as JavaScript, and the view id is
     * appended. For example, callJS("tap", "{}", cb) runs
     * webSubscribeCallBackHandler('tap',{},<id>). The page's return value reaches valueCallback
     * when one is given.
     */
    fun callJS(event: String?, params: String?, valueCallback: ValueCallback<String>?) {
        val debugMsg = String.format("callJS('%s',%s)", event, params)
        FLog.d(TAG, debugMsg)
        val js = String.format("javascript:FinChatJSBridge.webSubscribeCallBackHandler('%s',%s,%s)",
                event,
                params,
                getWebViewId())
        webView.evaluateJavascript(js, ValueCallback<String> { valueCallback?.onReceiveValue(it) })
    }

    /**
     * Derived from the inner web view's hashCode, so it identifies the view only within this
     * process.
     */
    fun getWebViewId(): Int {
        return webView.hashCode()
    }

    fun initFilePicker(activity: Activity) {
        filePicker = FinHTMLWebViewFilePicker(activity)
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Every result goes to both ApisManager and the file picker, if a picker exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        apisManager.onActivityResult(requestCode, resultCode, data)
        filePicker?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The lifecycle methods only relay to ApisManager; the host calls them to mirror its own
     * Activity's lifecycle.
     */
    fun onCreate() {
        apisManager.registerApis()
    }

    fun onDestroy() {
        apisManager.onDestroy()
    }

    fun onNewIntent(intent: Intent?) {
        apisManager.onNewIntent(intent)
    }

    fun onPause() {
        apisManager.onPause()
    }

    fun onResume() {
        apisManager.onResume()
    }

    fun reload() {
        webView.reload()
    }

    fun setOnWebViewScrollListener(onWebViewScrollListener: OnWebViewScrollListener) {
        this.onWebViewScrollListener = onWebViewScrollListener
    }

    fun setWebChromeClientCallback(callback: WebChromeClientCallback?) {
        webChromeClientCallback = callback
    }

    fun setWebviewClientCallback(callback: WebviewClientCallback) {
        webviewClientCallback = callback
    }

    /**
     * Returns whether a back step was taken, so the host can fall back to its own back handling on
     * false.
     */
    fun webViewGoBack(): Boolean {
        return if (canWebViewGoBack()) {
            webView.goBack()
            true
        } else {
            false
        }
    }

    /**
     * Used by shouldOpenRouterUrl as a plain string prefix, with no colon or separator.
     */
    private val routerUrlScheme: String
        get() = "finapplet"

    private inner class InnerWebChromeClient : WebChromeClient() {

        /**
         * The page's camera and microphone are the applet's camera and record scopes, which the
         * user decides; a request for any other resource is denied.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            // Below Lollipop the request is left unanswered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The `return` inside `when` exits onPermissionRequest itself. Any unsupported
                // resource denies the whole request at once; for example, [VIDEO_CAPTURE,
                // MIDI_SYSEX] is denied without asking about the camera.
                val scopes = request.resources.map {
                    when (it) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "scope.camera"
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "scope.record"
                        else -> return request.deny()
                    }
                }
                val scopeRequest = ScopeRequest().apply { scopes.forEach { addScope(it) } }
                // Scopes are checked against the applet id taken from the ApisManager's activity.
                // When the outcome is allowed, every requested resource is granted together.
                AppletScopeManager(context, apisManager.activity.getAppId()).requestScope(scopeRequest) { allowed ->
                    if (allowed) request.grant(request.resources) else request.deny()
                }
            }
        }

        override fun onProgressChanged(view: IWebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Runs the injection on every progress tick, not just once per load.
            injectJsIntoWindow()
            val url = view.getUrl()
            FLog.d(TAG, "onProgressChanged webView url : $url")
            // For non-network URLs such as file: or about:, the bar is left as it was.
            if (!URLUtil.isNetworkUrl(url)) {
                return
            }
            progressBar.progress = newProgress
            // The bar is visible only mid-load. At 45 it shows; at 0 or 100 it is hidden.
            if (newProgress in 1..99) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
        }

        override fun onReceivedTitle(view: IWebView, title: String?) {
            super.onReceivedTitle(view, title)
            FLog.d(TAG, "onReceivedTitle title : $title")
            // Filters out titles that are themselves URLs, such as a bare http address, so the
            // host only sees real page titles.
            if (!URLUtil.isValidUrl(title) && !URLUtil.isAboutUrl(title)) {
                webChromeClientCallback?.onReceivedTitle(title)
            }
        }

        override fun onShowFileChooser(
            webView: IWebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: android.webkit.WebChromeClient.FileChooserParams
        ): Boolean {
            // Returning false with no picker tells the web view the chooser was not handled.
            return filePicker?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
        }

        override fun openFileChooser(
            valueCallback: ValueCallback<Uri>,
            acceptType: String,
            capture: String
        ) {
            // The capture argument is not passed on to the picker.
            filePicker?.openFileChooser(valueCallback, acceptType)
        }
    }

    private inner class InnerWebViewClient : WebViewClient() {

        /**
         * A URL starting with the router scheme is opened as an ACTION_VIEW intent and counted as
         * handled. startActivity throws if no activity handles that scheme.
         */
        private fun shouldOpenRouterUrl(url: String?): Boolean {
            if (url != null && url.startsWith(routerUrlScheme)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                return true
            }
            return false
        }

        override fun onPageFinished(view: IWebView, url: String?) {
            // The host callback sees the event before the base client does, and before the bridge
            // stub is injected again.
            webviewClientCallback?.onPageFinished(view, url)
            super.onPageFinished(view, url)
            injectJsIntoWindow()
        }

        override fun onPageStarted(view: IWebView, url: String?, favicon: Bitmap?) {
            webviewClientCallback?.onPageStarted(view, url, favicon)
            super.onPageStarted(view, url, favicon)
            injectJsIntoWindow()
        }

        override fun shouldOverrideUrlLoading(view: IWebView, url: String?): Boolean {
            // A null callback or a false result both fall through to the router check.
            val shouldOverride = webviewClientCallback?.shouldOverrideUrlLoading(view, url)
            if (shouldOverride != null && shouldOverride) {
                return true
            }
            return if (shouldOpenRouterUrl(url)) {
                true
            } else {
                super.shouldOverrideUrlLoading(view, url)
            }
        }

        override fun shouldOverrideUrlLoading(
            view: IWebView,
            request: WebResourceRequest
        ): Boolean {
            val shouldOverride = webviewClientCallback?.shouldOverrideUrlLoading(view, request)
            if (shouldOverride != null && shouldOverride) {
                return true
            }
            var url: String? = null
            // Below Lollipop, url stays null, so the router check fails and the base class
            // decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.url?.toString()
            }
            return if (shouldOpenRouterUrl(url)) {
                true
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    companion object {
        private const val TAG = "FinAppletWebView"
        private const val REQ_CODE_FILE_CHOOSER = 1
    }
}
