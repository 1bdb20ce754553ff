/*
 * Adapts the platform android.webkit.WebView to the library's IWebView interface: most calls go
 * straight to one lazily created WebView, and features it lacks return fixed values or do nothing.
 * Clients of the library's own WebChromeClient and WebViewClient types are wrapped in anonymous
 * platform clients. These hand this wrapper, not the platform view, to each callback, and small
 * adapter classes translate the handlers, errors and callbacks. When the config enables hole
 * rendering, addToInnerView can place a view beneath the now transparent web view in its parent. A
 * touch that lands on a visible HoleView inside such a view is then left unconsumed by the web
 * view. Hole-rendered views therefore need the web view to be attached to a parent first.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Picture
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.HttpAuthHandler as AndroidHttpAuthHandler
import android.webkit.JsResult as AndroidJsResult
import android.webkit.SslErrorHandler as AndroidSslErrorHandler
import android.webkit.WebChromeClient as AndroidWebChromeClient
import android.webkit.WebChromeClient.CustomViewCallback as AndroidCustomViewCallback
import android.webkit.WebResourceError as AndroidWebResourceError
import android.webkit.WebViewClient as AndroidWebViewClient

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.ext.createWithConfigurationRestore
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.embed.render.hole.util.HoleRenderSupport
import com.syvonix.lib.applet.page.embed.widget.HoleView

import java.io.BufferedWriter
import java.io.File

import org.json.JSONObject

/**
 * Holds no WebView until a member touches the webView property, and keeps the installed clients
 * and touch flags as plain fields read on the UI thread callbacks.
 */
@Suppress("DEPRECATION")
class WebViewWrapper(context: Context, private val config: FinAppConfig?) : IWebView {

    /**
     * Views placed beneath the web view by addToInnerView when hole rendering is used; entries are
     * only appended, never removed, and hitTestHoleViews searches all of them on each ACTION_DOWN.
     */
    private val supportHoleRenderViews: MutableList<ViewGroup> by lazy { mutableListOf<ViewGroup>() }

    /**
     * Created on first use by any forwarding member, including getInnerView and getWebView, inside
     * createWithConfigurationRestore on the constructor's context; it is the touch-aware subclass
     * so the flags below can steer its touch handling.
     */
    private val webView: WebView by lazy {
        context.createWithConfigurationRestore {
            TouchInterceptWebView(context)
        }
    }

    /**
     * When true, TouchInterceptWebView takes every touch away from its child views; set from
     * outside through setWebViewShouldBeTouched and reset to false at the end of each gesture.
     */
    private var webViewShouldBeTouched = false
    /**
     * Reset on every onTouchEvent and set only by an ACTION_DOWN that hits a hole view, so it is
     * true only while that one down event is being handled.
     */
    private var touchInProgress = false

    /**
     * Notified from TouchInterceptWebView.onScrollChanged after the platform's own handling; null
     * means scroll changes go unreported.
     */
    private var scrollListener: IWebView.OnScrollListener? = null

    /**
     * Stored exactly as passed, including null, so getWebChromeClient returns the library client
     * rather than the platform adapter built around it.
     */
    private var chromeClient: WebChromeClient? = null

    /**
     * Returned by getWebViewClient; setWebViewClient assigns it only after the platform adapter
     * has been installed, or directly when given null.
     */
    private var viewClient: WebViewClient? = null

    override fun isUseX5Core(): Boolean {
        return false
    }

    override fun refreshPlugins(reloadOpenGL: Boolean) {
    }

    override fun addJavascriptInterface(obj: Any, interfaceName: String) {
        webView.addJavascriptInterface(obj, interfaceName)
    }

    override fun addToInnerView(view: View, width: Int, height: Int) {
        addToInnerView(view, ViewGroup.LayoutParams(width, height))
    }

    override fun canGoBack(): Boolean = webView.canGoBack()

    override fun canGoBackOrForward(steps: Int): Boolean = webView.canGoBackOrForward(steps)

    override fun canGoForward(): Boolean = webView.canGoForward()

    override fun canZoomIn(): Boolean = webView.canZoomIn()

    override fun canZoomOut(): Boolean = webView.canZoomOut()

    override fun capturePicture(): Picture? = webView.capturePicture()

    override fun clearCache(includeDiskFiles: Boolean) = webView.clearCache(includeDiskFiles)

    override fun clearFormData() = webView.clearFormData()

    override fun clearHistory() = webView.clearHistory()

    override fun clearSslPreferences() = webView.clearSslPreferences()

    override fun clearView() = webView.clearView()

    override fun copyBackForwardList(): WebBackForwardList = webView.copyBackForwardList()

    /**
     * Returned as Any so the interface does not need the print adapter type; on devices below
     * Lollipop no adapter is created and null is returned.
     */
    override fun createPrintDocumentAdapter(documentName: String): Any? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.createPrintDocumentAdapter(documentName)
        } else {
            null
        }
    }

    override fun customDiskCachePathEnabled(enabled: Boolean, path: String?) {
    }

    override fun destroy() = webView.destroy()

    override fun documentHasImages(response: Message) = webView.documentHasImages(response)

    /**
     * The platform view always receives a non-null callback; a null resultCallback becomes a
     * wrapper that drops the script result.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        webView.evaluateJavascript(script, NullSafeValueCallback(resultCallback))
    }

    override fun flingScroll(vx: Int, vy: Int) = webView.flingScroll(vx, vy)

    override fun freeMemory() = webView.freeMemory()

    override fun getCertificate(): SslCertificate? = webView.getCertificate()

    override fun getContentHeight(): Int = webView.getContentHeight()

    /**
     * Always 0, whatever the page contains; callers needing the size should use getContentHeight
     * or the view's own measurements.
     */
    override fun getContentWidth(): Int = 0

    override fun getFavicon(): Bitmap? = webView.getFavicon()

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? = webView.getHttpAuthUsernamePassword(host, realm)

    override fun getInnerView(): View = webView

    override fun getOriginalUrl(): String? = webView.getOriginalUrl()

    override fun getProgress(): Int = webView.getProgress()

    /**
     * Below Android O the platform property does not exist, so false is reported without calling
     * the view.
     */
    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.rendererPriorityWaivedWhenNotVisible
        } else {
            false
        }
    }

    /**
     * Below Android O the priority is reported as 0 without touching the view.
     */
    override fun getRendererRequestedPriority(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.rendererRequestedPriority
        } else {
            0
        }
    }

    override fun getScale(): Float = webView.getScale()

    override fun getSettings(): WebSettings = webView.getSettings()

    override fun getTitle(): String? = webView.getTitle()

    /**
     * Night mode is not supported here, so the alpha is a fixed 1 and setSysNightModeAlpha ignores
     * its argument.
     */
    override fun getSysNightModeAlpha(): Int = 1

    override fun getUrl(): String? = webView.getUrl()

    override fun getVisibleTitleHeight(): Int = 0

    override fun getWebChromeClient(): WebChromeClient? = chromeClient

    override fun getWebScrollX(): Int = webView.getScrollX()

    override fun getWebScrollY(): Int = webView.getScrollY()

    override fun getWebView(): View = webView

    override fun getWebViewClient(): WebViewClient? = viewClient

    override fun getZoomControls(): View? = null

    override fun goBack() = webView.goBack()

    override fun goBackOrForward(steps: Int) = webView.goBackOrForward(steps)

    override fun goForward() = webView.goForward()

    /**
     * Copies the type and extra of the platform result into the library's HitTestResult, so
     * callers never hold the platform object.
     */
    override fun hitTestResult(): HitTestResult = webView.hitTestResult.let { HitTestResult(it.type, it.extra) }

    override fun invokeZoomPicker() = webView.invokeZoomPicker()

    /**
     * Always day mode, matching the no-op setDayOrNight, switchNightMode and switchToNightMode
     * below.
     */
    override fun isDayMode(): Boolean = true

    override fun isPrivateBrowsingEnabled(): Boolean = webView.isPrivateBrowsingEnabled()

    override fun isTbsWebView(): Boolean = false

    override fun isWebViewShouldBeTouched(): Boolean = webViewShouldBeTouched

    override fun loadData(data: String, mimeType: String?, encoding: String?) = webView.loadData(data, mimeType, encoding)

    override fun loadDataWithBaseURL(
        baseUrl: String?,
        data: String,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    ) = webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)

    override fun loadUrl(url: String, extraHeaders: Map<String, String>) = webView.loadUrl(url, extraHeaders)

    override fun onPause() = webView.onPause()

    override fun onResume() = webView.onResume()

    override fun overlayHorizontalScrollbar(): Boolean = webView.overlayHorizontalScrollbar()

    override fun overlayVerticalScrollbar(): Boolean = webView.overlayVerticalScrollbar()

    override fun pageDown(bottom: Boolean): Boolean = webView.pageDown(bottom)

    override fun pageUp(top: Boolean): Boolean = webView.pageUp(top)

    override fun pauseTimers() = webView.pauseTimers()

    override fun postUrl(url: String, postData: ByteArray) = webView.postUrl(url, postData)

    override fun reload() = webView.reload()

    override fun removeJavascriptInterface(interfaceName: String) = webView.removeJavascriptInterface(interfaceName)

    /**
     * All four timing arguments are ignored and a new empty JSONObject is returned on each call.
     */
    override fun reportInitPerformance(
        loadStartTime: Long,
        thirdTime: Int,
        loadCoreStartTime: Long,
        firstTime: Long
    ): JSONObject {
        return JSONObject()
    }

    override fun requestFocusNodeHref(hrefMsg: Message?) = webView.requestFocusNodeHref(hrefMsg)

    override fun requestImageRef(msg: Message) = webView.requestImageRef(msg)

    /**
     * Returns false without reading the bundle or the file; savePicture behaves the same way.
     */
    override fun restorePicture(b: Bundle, src: File): Boolean {
        return false
    }

    override fun restoreState(inState: Bundle): WebBackForwardList? = webView.restoreState(inState)

    override fun resumeTimers() = webView.resumeTimers()

    override fun savePassword(host: String, username: String, password: String) = webView.savePassword(host, username, password)

    override fun savePicture(b: Bundle, dest: File): Boolean {
        return false
    }

    override fun saveState(outState: Bundle): WebBackForwardList? = webView.saveState(outState)

    override fun saveWebArchive(filename: String) = webView.saveWebArchive(filename)

    override fun setARModeEnable(enable: Boolean) {
    }

    override fun setCertificate(certificate: SslCertificate?) = webView.setCertificate(certificate)

    override fun setDayOrNight(isDay: Boolean) {
    }

    /**
     * The platform view always gets a listener; with a null argument the wrapper simply ignores
     * download starts.
     */
    override fun setDownloadListener(listener: DownloadListener?) {
        webView.setDownloadListener(NullSafeDownloadListener(listener))
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) = webView.setHorizontalScrollbarOverlay(overlay)

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) = webView.setHttpAuthUsernamePassword(host, realm, username, password)

    override fun setInitialScale(scaleInPercent: Int) = webView.setInitialScale(scaleInPercent)

    override fun setMapTrackballToArrowKeys(setMap: Boolean) = webView.setMapTrackballToArrowKeys(setMap)

    override fun setNetworkAvailable(networkUp: Boolean) = webView.setNetworkAvailable(networkUp)

    override fun setOnScrollListener(listener: IWebView.OnScrollListener?) {
        scrollListener = listener
    }

    /**
     * Wrapped so a null listener is tolerated; the adapter hides the platform view from the
     * listener by passing null in its place.
     */
    override fun setPictureListener(listener: WebView.PictureListener?) {
        webView.setPictureListener(PictureListenerAdapter(listener))
    }

    /**
     * Ignored below Android O, where the platform method is missing.
     */
    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
        }
    }

    /**
     * Logs the view, which forces its creation if needed, and then sets both scroll bar flags on
     * it.
     */
    override fun setScrollBarEnabled(horizontalScrollEnabled: Boolean, verticalScrollEnabled: Boolean) {
        webView.also {
            FLog.d("WebKitWebView", "view is $it")
            it.isHorizontalScrollBarEnabled = horizontalScrollEnabled
            it.isVerticalScrollBarEnabled = verticalScrollEnabled
        }
    }

    override fun setScrollBarStyle(style: Int) = webView.setScrollBarStyle(style)

    override fun setSysNightModeAlpha(alpha: Int) {
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) = webView.setVerticalScrollbarOverlay(overlay)

    /**
     * Full-screen video is not handled here; false is returned and neither argument is used.
     */
    override fun setVideoFullScreen(activity: Context, enable: Boolean): Boolean {
        return false
    }

    /**
     * The library client is stored first, so getWebChromeClient reflects the new value even if
     * building the adapter fails; null clears the platform's chrome client entirely.
     */
    override fun setWebChromeClient(client: WebChromeClient?) {
        chromeClient = client
        webView.webChromeClient = if (client == null) {
            null
        } else {
            // Each override forwards to the library client, replacing any platform WebView
            // argument with this wrapper and returning the client's answer unchanged to the
            // platform.
            object : AndroidWebChromeClient() {
                override fun getDefaultVideoPoster(): Bitmap? {
                    return client.getDefaultVideoPoster()
                }

                override fun getVideoLoadingProgressView(): View? {
                    return client.getVideoLoadingProgressView()
                }

                override fun getVisitedHistory(callback: ValueCallback<Array<String>>) {
                    client.getVisitedHistory(callback)
                }

                override fun onCloseWindow(window: WebView?) {
                    client.onCloseWindow(this@WebViewWrapper)
                }

                /**
                 * The older three-argument console callback is turned into a ConsoleMessage with
                 * level TIP; the constructor takes source before line number, hence the reordered
                 * arguments.
                 */
                override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String?) {
                    client.onConsoleMessage(ConsoleMessage(message, sourceID, lineNumber, ConsoleMessage.MessageLevel.TIP))
                }

                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message
                ): Boolean {
                    // resultMsg is passed through untouched, so a client that opens a window must
                    // complete that message itself.
                    return client.onCreateWindow(this@WebViewWrapper, isDialog, isUserGesture, resultMsg)
                }

                override fun onExceededDatabaseQuota(
                    url: String?,
                    databaseIdentifier: String?,
                    quota: Long,
                    estimatedDatabaseSize: Long,
                    totalQuota: Long,
                    quotaUpdater: WebStorage.QuotaUpdater
                ) {
                    client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)
                }

                override fun onGeolocationPermissionsHidePrompt() {
                    client.onGeolocationPermissionsHidePrompt()
                }

                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback
                ) {
                    client.onGeolocationPermissionsShowPrompt(origin, callback)
                }

                override fun onHideCustomView() {
                    client.onHideCustomView()
                }

                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: AndroidJsResult): Boolean {
                    // The platform JsResult is wrapped by JsResultAdapter.wrap, and the client's
                    // boolean tells the platform whether the dialog was handled.
                    return client.onJsAlert(this@WebViewWrapper, url, message, JsResultAdapter.wrap(result))
                }

                override fun onJsBeforeUnload(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: AndroidJsResult
                ): Boolean {
                    // Same wrapping as onJsAlert; the client confirms or cancels the page unload
                    // through the wrapped result.
                    return client.onJsBeforeUnload(this@WebViewWrapper, url, message, JsResultAdapter.wrap(result))
                }

                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: AndroidJsResult
                ): Boolean {
                    return client.onJsConfirm(this@WebViewWrapper, url, message, JsResultAdapter.wrap(result))
                }

                override fun onJsPrompt(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    defaultValue: String?,
                    result: JsPromptResult
                ): Boolean {
                    // JsPromptResult is passed to the same JsResultAdapter.wrap used for the other
                    // dialogs before the client sees it.
                    return client.onJsPrompt(this@WebViewWrapper, url, message, defaultValue, JsResultAdapter.wrap(result))
                }

                override fun onJsTimeout(): Boolean {
                    return client.onJsTimeout()
                }

                override fun onPermissionRequest(request: PermissionRequest) {
                    // The platform PermissionRequest is handed over unwrapped, so the client
                    // grants or denies it directly.
                    client.onPermissionRequest(request)
                }

                override fun onPermissionRequestCanceled(request: PermissionRequest) {
                    client.onPermissionRequestCanceled(request)
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    client.onProgressChanged(this@WebViewWrapper, newProgress)
                }

                override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
                    client.onReceivedIcon(this@WebViewWrapper, icon)
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    client.onReceivedTitle(this@WebViewWrapper, title)
                }

                override fun onReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) {
                    client.onReceivedTouchIconUrl(this@WebViewWrapper, url, precomposed)
                }

                override fun onRequestFocus(view: WebView?) {
                    client.onRequestFocus(this@WebViewWrapper)
                }

                override fun onShowCustomView(view: View, customView: AndroidCustomViewCallback) {
                    // Both the custom view and its callback are passed unchanged, so hiding the
                    // view still works through the platform callback.
                    client.onShowCustomView(view, customView)
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: AndroidWebChromeClient.FileChooserParams
                ): Boolean {
                    // The platform's file path callback and chooser parameters reach the client
                    // unchanged; returning true obliges the client to invoke the callback.
                    return client.onShowFileChooser(this@WebViewWrapper, filePathCallback, fileChooserParams)
                }

                override fun onShowCustomView(view: View, requestedOrientation: Int, callback: AndroidCustomViewCallback) {
                    client.onShowCustomView(view, requestedOrientation, callback)
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    // The newer console callback passes the platform message through and returns
                    // the client's answer on whether it was handled.
                    return client.onConsoleMessage(consoleMessage)
                }
            }
        }
    }

    /**
     * A null client only clears the stored reference; the adapter already installed on the
     * platform view stays in place.
     */
    override fun setWebViewClient(client: WebViewClient?) {
        if (client == null) {
            viewClient = client
            return
        }

        // Each override forwards to the library client with this wrapper in place of the platform
        // view; handler and error objects are wrapped in the private adapters at the end of this
        // class.
        webView.setWebViewClient(object : AndroidWebViewClient() {
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                client.doUpdateVisitedHistory(this@WebViewWrapper, url, isReload)
            }

            override fun onFormResubmission(view: WebView?, dontResend: Message, resend: Message?) {
                client.onFormResubmission(this@WebViewWrapper, dontResend, resend)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                client.onLoadResource(this@WebViewWrapper, url)
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                client.onPageCommitVisible(this@WebViewWrapper, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                client.onPageFinished(this@WebViewWrapper, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                client.onPageStarted(this@WebViewWrapper, url, favicon)
            }

            override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest) {
                client.onReceivedClientCertRequest(this@WebViewWrapper, request)
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // The older error callback is forwarded with its code, description and URL as
                // received.
                client.onReceivedError(this@WebViewWrapper, errorCode, description, failingUrl)
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: AndroidHttpAuthHandler,
                host: String?,
                realm: String?
            ) {
                // The client answers the authentication challenge through HttpAuthHandlerAdapter,
                // whose cancel and proceed reach the platform handler.
                client.onReceivedHttpAuthRequest(this@WebViewWrapper, HttpAuthHandlerAdapter(handler), host, realm)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                client.onReceivedHttpError(this@WebViewWrapper, request, errorResponse)
            }

            override fun onReceivedLoginRequest(
                view: WebView?,
                realm: String?,
                account: String?,
                args: String?
            ) {
                client.onReceivedLoginRequest(this@WebViewWrapper, realm, account, args)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: AndroidSslErrorHandler,
                error: SslError?
            ) {
                // Loading stays paused until the client calls proceed or cancel on the wrapped
                // handler.
                client.onReceivedSslError(this@WebViewWrapper, SslErrorHandlerAdapter(handler), error)
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                // The client's boolean is returned as is; the platform treats false as a request
                // to end the app's process after the renderer is gone.
                return client.onRenderProcessGone(this@WebViewWrapper, RenderProcessGoneDetailAdapter(detail))
            }

            // The client is not told about safe browsing hits; the platform's default warning
            // page is shown instead.
            override fun onSafeBrowsingHit(
                view: WebView?,
                request: WebResourceRequest?,
                threatType: Int,
                callback: SafeBrowsingResponse?
            ) {
                callback?.showInterstitial(true)
            }

            override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
                client.onScaleChanged(this@WebViewWrapper, oldScale, newScale)
            }

            override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
                client.onTooManyRedirects(this@WebViewWrapper, cancelMsg, continueMsg)
            }

            override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
                client.onUnhandledKeyEvent(this@WebViewWrapper, event)
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                // Returning null from the client lets the platform load the resource itself; a
                // response replaces it.
                return client.shouldInterceptRequest(this@WebViewWrapper, url)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // The request-based overload is forwarded just like the URL-based one, so a client
                // may need to handle both.
                return client.shouldInterceptRequest(this@WebViewWrapper, request)
            }

            override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
                return client.shouldOverrideKeyEvent(this@WebViewWrapper, event)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // True from the client stops the platform from loading the URL in this view.
                return client.shouldOverrideUrlLoading(this@WebViewWrapper, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                return client.shouldOverrideUrlLoading(this@WebViewWrapper, request)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: AndroidWebResourceError) {
                // The newer error callback wraps the platform error in WebResourceErrorAdapter,
                // which exposes only the code and description.
                client.onReceivedError(this@WebViewWrapper, request, WebResourceErrorAdapter(error))
            }
        })

        // Set only after the adapter is installed, so getWebViewClient never reports a client the
        // view is not using.
        viewClient = client
    }

    override fun setWebViewShouldBeTouched(webViewShouldBeTouched: Boolean) {
        this.webViewShouldBeTouched = webViewShouldBeTouched
    }

    override fun showDebugView(title: String): Boolean {
        return false
    }

    override fun stopLoading() = webView.stopLoading()

    override fun switchNightMode(nightMode: Boolean) {
    }

    override fun switchToNightMode() {
    }

    override fun zoomIn(): Boolean = webView.zoomIn()

    override fun zoomOut(): Boolean = webView.zoomOut()

    override fun loadUrl(url: String) = webView.loadUrl(url)

    /**
     * The library's callback is wrapped in ValueCallbackAdapter, which requires it to be non-null,
     * and it receives the saved archive name from the platform.
     */
    override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>) =
        webView.saveWebArchive(basename, autoname, ValueCallbackAdapter(callback))

    /**
     * Hole rendering applies only when config is present, enables it, and HoleRenderSupport
     * accepts the view; otherwise the view becomes a child of the web view itself. In the hole
     * branch the cast requires the web view to be attached to a ViewGroup parent, and only
     * ViewGroup views are recorded for hit testing.
     */
    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        if (config?.isEnableHoleRender() == true && HoleRenderSupport.supportsHoleRender(view)) {
            // Place the view beneath the now transparent web view so it shows through
            webView.setBackgroundColor(Color.TRANSPARENT)
            (webView.parent as ViewGroup).also {
                // Inserting at the web view's current index pushes the web view up one place: if
                // it sits at index 2, the new view takes index 2 and the web view moves to 3, so
                // it draws on top.
                it.addView(view, it.indexOfChild(webView), params)
            }
            if (view is ViewGroup) {
                supportHoleRenderViews.add(view)
            }
        } else {
            webView.addView(view, params)
        }
    }

    /**
     * Does nothing, and findHierarchyView below always returns null, so hierarchy inspection is
     * not available through this wrapper.
     */
    override fun dumpViewHierarchyWithProperties(out: BufferedWriter, level: Int) {
    }

    override fun findHierarchyView(className: String, hashCode: Int): View? {
        return null
    }

    /**
     * Inner class so it can read the wrapper's touch flags, scroll listener and hole-view list
     * directly.
     */
    private inner class TouchInterceptWebView(context: Context) : WebView(context) {

        /**
         * While the flag is set, every event is stolen from the web view's child views and routed
         * to this view's onTouchEvent.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
            return if (isWebViewShouldBeTouched()) {
                true
            } else {
                super.onInterceptTouchEvent(ev)
            }
        }

        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            // Called after the platform update with the same new and old offsets, so the listener
            // sees the scroll already applied.
            scrollListener?.onScrollChanged(l, t, oldl, oldt)
        }

        /**
         * An ACTION_DOWN inside a hole view is left unconsumed, so under normal dispatch the rest
         * of that gesture does not reach the web view. For example, a down at raw (120, 340)
         * inside a visible hole view's screen rectangle returns false. ACTION_UP and ACTION_CANCEL
         * clear the intercept flag, so setting it lasts one gesture. A null event matches no
         * branch and goes to the platform handler.
         */
        override fun onTouchEvent(event: MotionEvent?): Boolean {
            touchInProgress = false
            when (event?.action) {
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    setWebViewShouldBeTouched(false)
                }
                MotionEvent.ACTION_DOWN -> {
                    touchInProgress = hitTestHoleViews(event)
                }
            }
            return if (touchInProgress) false else super.onTouchEvent(event)
        }

    }

    // Whether the touch lands on a visible hole view inside one of the views placed beneath the web view
    private fun hitTestHoleViews(event: MotionEvent?): Boolean {
        // Searches every recorded view for HoleView descendants, skipping hidden or zero-sized
        // ones. It compares the event's raw screen coordinates, truncated to Int, with each hole's
        // screen rectangle. The first hit returns true, and the cost grows with the number of hole
        // views on each down event.
        supportHoleRenderViews.forEach {
            HoleRenderSupport.findViewsOfType(it, HoleView::class.java).forEach { holeView ->
                if (holeView.visibility == View.VISIBLE && holeView.width > 0 && holeView.height > 0) {
                    val rect = HoleRenderSupport.getScreenRect(holeView)
                    // For a null event the coordinates come from orZero instead of the event.
                    val x = event?.rawX?.toInt().orZero()
                    val y = event?.rawY?.toInt().orZero()
                    if (rect.contains(x, y)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Exposes only the description and error code of the platform error; nothing else about it
     * reaches the client.
     */
    private class WebResourceErrorAdapter(private val error: AndroidWebResourceError): WebResourceError() {

        override fun getDescription(): CharSequence {
            return error.description
        }

        override fun getErrorCode(): Int {
            return error.errorCode
        }

    }

    /**
     * Passes null as the view so the listener never receives the platform WebView, and ignores
     * pictures when no listener was given.
     */
    private class PictureListenerAdapter(private val listener: WebView.PictureListener?): WebView.PictureListener {

        override fun onNewPicture(view: WebView?, picture: Picture?) {
            listener?.onNewPicture(null, picture)
        }

    }

    /**
     * Each method forwards directly to the platform handler, so the client's choice decides
     * whether the authenticated load continues.
     */
    private class HttpAuthHandlerAdapter(private val handler: AndroidHttpAuthHandler): HttpAuthHandler {

        override fun cancel() = handler.cancel()

        override fun proceed(username: String, password: String) = handler.proceed(username, password)

        override fun useHttpAuthUsernamePassword(): Boolean = handler.useHttpAuthUsernamePassword()

    }

    /**
     * Lets the platform hold a non-null listener while the library caller's listener may be null;
     * every argument is forwarded unchanged.
     */
    private class NullSafeDownloadListener(private val listener: DownloadListener?): DownloadListener {

        override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            listener?.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
        }

    }

    /**
     * Lets evaluateJavascript accept a null callback; a null value from the platform is forwarded
     * as null.
     */
    private class NullSafeValueCallback(private val callback: ValueCallback<String>?): ValueCallback<String> {

        override fun onReceiveValue(value: String?) {
            callback?.onReceiveValue(value)
        }

    }

    /**
     * Unlike NullSafeValueCallback, the wrapped callback must be non-null, matching the
     * saveWebArchive parameter.
     */
    private class ValueCallbackAdapter(private val callback: ValueCallback<String>): ValueCallback<String> {

        override fun onReceiveValue(value: String?) {
            callback.onReceiveValue(value)
        }

    }

    /**
     * Takes the platform detail but stores none of it; it only supplies an instance of the
     * library's detail type for onRenderProcessGone.
     */
    private class RenderProcessGoneDetailAdapter(detail: RenderProcessGoneDetail?): WebViewClient.RenderProcessGoneDetail

    /**
     * Forwards cancel and proceed to the platform handler; until the client calls one of them, the
     * load with the certificate error does not continue.
     */
    private class SslErrorHandlerAdapter(private val handler: AndroidSslErrorHandler): SslErrorHandler {

        override fun cancel() = handler.cancel()

        override fun proceed() = handler.proceed()

    }

}
