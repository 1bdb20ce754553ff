/*
 * Presents a com.tencent.smtt WebView through the IWebView interface, so callers work with
 * android.webkit types rather than the SDK's own. One SDK view is built lazily on first use, and
 * most members simply forward to it or convert its return values through TbsWrappers. Setting a
 * chrome or view client installs an anonymous SDK client that relays each SDK callback to the
 * caller's client, hands over this wrapper in place of the SDK WebView, and wraps SDK arguments in
 * the private adapter classes at the bottom. Two pieces of state are shared with the inner
 * RestorableWebView: the touch flag, which it reads and clears during a gesture, and the scroll
 * listener, which it calls after each scroll change.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import com.syvonix.lib.applet.modules.ext.createWithConfigurationRestore
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.export.external.interfaces.ClientCertRequest
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.PermissionRequest
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebStorage
import com.tencent.smtt.sdk.WebView
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Each instance owns exactly one SDK WebView, created from the constructor's context, and every
 * IWebView call on this object acts on that view.
 */
internal class TbsWebViewImpl(context: Context) : IWebView {

    /**
     * The view is created on first access by any member, including getters such as getInnerView,
     * so the first call pays the construction cost. Kotlin's default lazy is synchronized, so
     * concurrent first calls still produce one view. The view is built inside the lambda passed to
     * context.createWithConfigurationRestore, and RestorableWebView gets the constructor's
     * context.
     */
    private val tbsWebView: WebView by lazy {
        context.createWithConfigurationRestore {
            RestorableWebView(context)
        }
    }

    /**
     * A one-gesture switch. setWebViewShouldBeTouched turns it on, RestorableWebView reads it to
     * intercept touches and feed them to the inner view, and onTouchEvent turns it off again when
     * an ACTION_UP or ACTION_CANCEL arrives.
     */
    private var webViewShouldBeTouched: Boolean = false
    /**
     * Held here and never registered with the SDK. RestorableWebView.onScrollChanged reads it on
     * every scroll change, so replacing or clearing it takes effect on the next change.
     */
    private var onScrollListener: IWebView.OnScrollListener? = null

    /**
     * These keep the caller's own client objects so the getters return exactly what was set, not
     * the anonymous SDK clients that wrap them.
     */
    private var webViewClient: WebViewClient? = null
    private var webChromeClient: WebChromeClient? = null

    /**
     * Exposes obj to scripts in the page under interfaceName. Pages already loaded may not see it
     * until the next load, as with the platform WebView.
     */
    override fun addJavascriptInterface(obj: Any, interfaceName: String) {
        tbsWebView.addJavascriptInterface(obj, interfaceName)
    }

    /**
     * Casts the SDK's inner view to ViewGroup; if that view is not a ViewGroup the cast throws
     * ClassCastException before anything is added.
     */
    override fun addToInnerView(view: View, width: Int, height: Int) {
        (getInnerView() as ViewGroup).addView(view, width, height)
    }

    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        (getInnerView() as ViewGroup).addView(view, params)
    }

    override fun canGoBack(): Boolean {
        return tbsWebView.canGoBack()
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return tbsWebView.canGoBackOrForward(steps)
    }

    override fun canGoForward(): Boolean {
        return tbsWebView.canGoForward()
    }

    override fun canZoomIn(): Boolean {
        return tbsWebView.canZoomIn()
    }

    override fun canZoomOut(): Boolean {
        return tbsWebView.canZoomOut()
    }

    override fun capturePicture(): Picture? {
        return tbsWebView.capturePicture()
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        tbsWebView.clearCache(includeDiskFiles)
    }

    override fun clearFormData() {
        tbsWebView.clearFormData()
    }

    override fun clearHistory() {
        tbsWebView.clearHistory()
    }

    override fun clearSslPreferences() {
        tbsWebView.clearSslPreferences()
    }

    override fun clearView() {
        tbsWebView.clearView()
    }

    /**
     * The SDK's history list is converted by TbsWrappers.wrap, so callers get an
     * android.webkit.WebBackForwardList. saveState and restoreState below convert their results
     * the same way.
     */
    override fun copyBackForwardList(): WebBackForwardList {
        val r = tbsWebView.copyBackForwardList()
        return TbsWrappers.wrap(r)
    }

    override fun createPrintDocumentAdapter(documentName: String): Any? {
        return tbsWebView.createPrintDocumentAdapter(documentName)
    }

    override fun customDiskCachePathEnabled(enable: Boolean, customPath: String?) {
        tbsWebView.customDiskCachePathEnabled(enable, customPath)
    }

    override fun destroy() {
        tbsWebView.destroy()
    }

    override fun documentHasImages(response: Message) {
        tbsWebView.documentHasImages(response)
    }

    override fun dumpViewHierarchyWithProperties(writer: BufferedWriter, level: Int) {
        tbsWebView.dumpViewHierarchyWithProperties(writer, level)
    }

    /**
     * The adapter is created even when resultCallback is null, so the SDK always gets a callback
     * object. With a null callback the script still runs and its result is dropped.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        tbsWebView.evaluateJavascript(script, NullSafeValueCallbackAdapter(resultCallback))
    }

    override fun findHierarchyView(className: String, hashCode: Int): View {
        return tbsWebView.findHierarchyView(className, hashCode)
    }

    override fun flingScroll(vx: Int, vy: Int) {
        tbsWebView.flingScroll(vx, vy)
    }

    override fun freeMemory() {
        tbsWebView.freeMemory()
    }

    override fun getCertificate(): SslCertificate? {
        return tbsWebView.certificate
    }

    override fun getContentHeight(): Int {
        return tbsWebView.contentHeight
    }

    override fun getContentWidth(): Int {
        return tbsWebView.contentWidth
    }

    override fun getFavicon(): Bitmap? {
        return tbsWebView.favicon
    }

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? {
        return tbsWebView.getHttpAuthUsernamePassword(host, realm)
    }

    /**
     * Returns the SDK's inner view, which differs from getWebView below (the outer SDK WebView).
     * RestorableWebView sends touch events to this inner view, and the addToInnerView methods add
     * children to it.
     */
    override fun getInnerView(): View {
        return tbsWebView.view
    }

    override fun getOriginalUrl(): String? {
        return tbsWebView.originalUrl
    }

    override fun getProgress(): Int {
        return tbsWebView.progress
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return tbsWebView.rendererPriorityWaivedWhenNotVisible
    }

    override fun getRendererRequestedPriority(): Int {
        return tbsWebView.rendererRequestedPriority
    }

    override fun getScale(): Float {
        return tbsWebView.scale
    }

    /**
     * Copies the lazy property into a local so the view is resolved once and the same instance is
     * used both to read settings and as the second argument to the wrapper.
     */
    override fun getSettings(): WebSettings {
        val tbsWebView = this.tbsWebView
        return TbsWrappers.wrap(tbsWebView.settings, tbsWebView)
    }

    override fun getSysNightModeAlpha(): Int {
        return tbsWebView.sysNightModeAlpha
    }

    override fun getTitle(): String? {
        return tbsWebView.title
    }

    override fun getUrl(): String? {
        return tbsWebView.url
    }

    override fun getVisibleTitleHeight(): Int {
        return tbsWebView.visibleTitleHeight
    }

    /**
     * Returns the stored caller object, or null if none was set or it was cleared, never the
     * SDK-side adapter.
     */
    override fun getWebChromeClient(): WebChromeClient? {
        return webChromeClient
    }

    override fun getWebScrollX(): Int {
        return tbsWebView.webScrollX
    }

    override fun getWebScrollY(): Int {
        return tbsWebView.webScrollY
    }

    /**
     * Returns the outer SDK WebView itself, typed as a plain View. setScrollBarEnabled uses this
     * to set scrollbar flags on the outer view.
     */
    override fun getWebView(): View {
        return tbsWebView
    }

    override fun getWebViewClient(): WebViewClient? {
        return webViewClient
    }

    override fun getZoomControls(): View {
        return tbsWebView.zoomControls
    }

    override fun goBack() {
        tbsWebView.goBack()
    }

    override fun goBackOrForward(steps: Int) {
        tbsWebView.goBackOrForward(steps)
    }

    override fun goForward() {
        tbsWebView.goForward()
    }

    /**
     * Copies the SDK hit-test type and extra into a new HitTestResult when called, so later
     * touches do not change the returned object.
     */
    override fun hitTestResult(): HitTestResult {
        val tbsHitTestResult = tbsWebView.hitTestResult
        return HitTestResult(tbsHitTestResult.type, tbsHitTestResult.extra)
    }

    override fun invokeZoomPicker() {
        tbsWebView.invokeZoomPicker()
    }

    override fun isDayMode(): Boolean {
        return tbsWebView.isDayMode
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return tbsWebView.isPrivateBrowsingEnabled
    }

    /**
     * Constant true: callers can use this to tell this implementation apart from other IWebView
     * implementations.
     */
    override fun isTbsWebView(): Boolean {
        return true
    }

    /**
     * True exactly when the SDK exposes an x5WebViewExtension. setScrollBarEnabled uses the same
     * null test to decide whether the extension also gets the scrollbar settings.
     */
    override fun isUseX5Core(): Boolean {
        return tbsWebView.x5WebViewExtension != null
    }

    /**
     * Reports the one-gesture flag. RestorableWebView calls this instead of reading the field
     * directly.
     */
    override fun isWebViewShouldBeTouched(): Boolean {
        return webViewShouldBeTouched
    }

    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        tbsWebView.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(
        baseUrl: String?,
        data: String,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    ) {
        tbsWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String, extraHeaders: Map<String, String>) {
        tbsWebView.loadUrl(url, extraHeaders)
    }

    override fun loadUrl(url: String) {
        tbsWebView.loadUrl(url)
    }

    override fun onPause() {
        tbsWebView.onPause()
    }

    override fun onResume() {
        tbsWebView.onResume()
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return tbsWebView.overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return tbsWebView.overlayVerticalScrollbar()
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return tbsWebView.pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return tbsWebView.pageUp(top)
    }

    override fun pauseTimers() {
        tbsWebView.pauseTimers()
    }

    override fun postUrl(url: String, postData: ByteArray) {
        tbsWebView.postUrl(url, postData)
    }

    override fun refreshPlugins(reloadOpenPages: Boolean) {
        tbsWebView.refreshPlugins(reloadOpenPages)
    }

    override fun reload() {
        tbsWebView.reload()
    }

    override fun removeJavascriptInterface(interfaceName: String) {
        tbsWebView.removeJavascriptInterface(interfaceName)
    }

    override fun reportInitPerformance(
        start: Long,
        playerId: Int,
        end: Long,
        reportId: Long
    ): JSONObject {
        return tbsWebView.reportInitPerformance(start, playerId, end, reportId)
    }

    override fun requestFocusNodeHref(response: Message?) {
        tbsWebView.requestFocusNodeHref(response)
    }

    override fun requestImageRef(response: Message) {
        tbsWebView.requestImageRef(response)
    }

    override fun restorePicture(b: Bundle, dest: File): Boolean {
        return tbsWebView.restorePicture(b, dest)
    }

    override fun restoreState(inState: Bundle): WebBackForwardList {
        val r = tbsWebView.restoreState(inState)
        return TbsWrappers.wrap(r)
    }

    override fun resumeTimers() {
        tbsWebView.resumeTimers()
    }

    override fun savePassword(host: String, username: String, password: String) {
        tbsWebView.savePassword(host, username, password)
    }

    override fun savePicture(b: Bundle, dest: File): Boolean {
        return tbsWebView.savePicture(b, dest)
    }

    override fun saveState(outState: Bundle): WebBackForwardList {
        val r = tbsWebView.saveState(outState)
        return TbsWrappers.wrap(r)
    }

    override fun saveWebArchive(filename: String) {
        tbsWebView.saveWebArchive(filename)
    }

    /**
     * Unlike evaluateJavascript, this callback is non-null and ValueCallbackAdapter forwards
     * without a null check, so the caller's callback gets every value the SDK reports, including
     * null.
     */
    override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>) {
        tbsWebView.saveWebArchive(basename, autoname, ValueCallbackAdapter(callback))
    }

    override fun setARModeEnable(enable: Boolean) {
        tbsWebView.setARModeEnable(enable)
    }

    override fun setCertificate(certificate: SslCertificate?) {
        tbsWebView.certificate = certificate
    }

    override fun setDayOrNight(isDay: Boolean) {
        tbsWebView.setDayOrNight(isDay)
    }

    /**
     * The SDK always receives a listener object. When listener is null, download starts reach that
     * object and go no further.
     */
    override fun setDownloadListener(listener: DownloadListener?) {
        tbsWebView.setDownloadListener(NullSafeDownloadListenerAdapter(listener))
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        tbsWebView.setHorizontalScrollbarOverlay(overlay)
    }

    override fun setHttpAuthUsernamePassword(
        host: String?,
        realm: String?,
        username: String?,
        password: String?
    ) {
        tbsWebView.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    override fun setInitialScale(scaleInPercent: Int) {
        tbsWebView.setInitialScale(scaleInPercent)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        tbsWebView.setMapTrackballToArrowKeys(setMap)
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        tbsWebView.setNetworkAvailable(networkUp)
    }

    /**
     * Only stored. The SDK view has no scroll listener of its own here;
     * RestorableWebView.onScrollChanged does the calling.
     */
    override fun setOnScrollListener(listener: IWebView.OnScrollListener?) {
        this.onScrollListener = listener
    }

    /**
     * A PictureListenerAdapter is installed even for a null listener, and it passes null instead
     * of a WebView to the caller's onNewPicture.
     */
    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        return tbsWebView.setPictureListener(PictureListenerAdapter(listener))
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        tbsWebView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    }

    /**
     * Scrollbar visibility is applied in two places: first on the outer view's standard View
     * flags, then on the x5 extension when there is one. For example, setScrollBarEnabled(false,
     * true) hides horizontal bars on the outer view and, with an extension present, also on the
     * extension.
     */
    override fun setScrollBarEnabled(horizontalEnable: Boolean, verticalEnable: Boolean) {
        getWebView().let {
            FLog.d(TAG, "view is $it")
            it.isHorizontalScrollBarEnabled = horizontalEnable
            it.isVerticalScrollBarEnabled = verticalEnable
        }

        // Without an extension only the outer view's flags change and a debug line is logged. With
        // one, its scrollbar flags are set to the same values and both track drawables are cleared
        // to null.
        val ix5WebViewExtension = tbsWebView.x5WebViewExtension
        if (tbsWebView.x5WebViewExtension == null) {
            FLog.d(TAG, "ix5WebViewExtension is null")
        } else {
            FLog.d(TAG, "ix5WebViewExtension is $ix5WebViewExtension")
            ix5WebViewExtension.setHorizontalScrollBarEnabled(horizontalEnable)
            ix5WebViewExtension.setVerticalScrollBarEnabled(verticalEnable)
            ix5WebViewExtension.setHorizontalTrackDrawable(null)
            ix5WebViewExtension.setVerticalTrackDrawable(null)
        }
    }

    override fun setScrollBarStyle(style: Int) {
        tbsWebView.setScrollBarStyle(style)
    }

    override fun setSysNightModeAlpha(sysNightModeAlpha: Int) {
        tbsWebView.sysNightModeAlpha = sysNightModeAlpha
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        tbsWebView.setVerticalScrollbarOverlay(overlay)
    }

    override fun setVideoFullScreen(activity: Context, isFullScreen: Boolean): Boolean {
        return tbsWebView.setVideoFullScreen(activity, isFullScreen)
    }

    /**
     * Records the caller's client first so getWebChromeClient reflects it, then either clears the
     * SDK client (null) or installs an anonymous SDK client that relays each callback. Every
     * relayed callback that receives an SDK WebView passes this@TbsWebViewImpl to the client
     * instead, and every SDK callback object is wrapped so the client deals only in android.webkit
     * types.
     */
    override fun setWebChromeClient(client: WebChromeClient?) {
        this.webChromeClient = client
        tbsWebView.setWebChromeClient(
            if (client == null) null else object : com.tencent.smtt.sdk.WebChromeClient() {
                override fun getDefaultVideoPoster(): Bitmap? {
                    return client.getDefaultVideoPoster()
                }

                override fun getVideoLoadingProgressView(): View? {
                    return client.getVideoLoadingProgressView()
                }

                // The data flows the other way here: the SDK supplies the callback and the client
                // fills it, so the SDK callback is wrapped as an android.webkit.ValueCallback.
                override fun getVisitedHistory(v: com.tencent.smtt.sdk.ValueCallback<Array<String>>) {
                    client.getVisitedHistory(StringArrayCallbackAdapter(v))
                }

                override fun onCloseWindow(window: WebView?) {
                    client.onCloseWindow(this@TbsWebViewImpl)
                }

                // Rebuilds an android.webkit.ConsoleMessage from the SDK message's text, source id
                // and line number. The when has no else branch, so it compiles only while it names
                // every SDK level; a new level in the SDK enum would need a branch here.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    return client.onConsoleMessage(
                        android.webkit.ConsoleMessage(
                            consoleMessage.message(),
                            consoleMessage.sourceId(),
                            consoleMessage.lineNumber(),
                            when (consoleMessage.messageLevel()) {
                                ConsoleMessage.MessageLevel.WARNING -> android.webkit.ConsoleMessage.MessageLevel.WARNING
                                ConsoleMessage.MessageLevel.TIP -> android.webkit.ConsoleMessage.MessageLevel.TIP
                                ConsoleMessage.MessageLevel.LOG -> android.webkit.ConsoleMessage.MessageLevel.LOG
                                ConsoleMessage.MessageLevel.DEBUG -> android.webkit.ConsoleMessage.MessageLevel.DEBUG
                                ConsoleMessage.MessageLevel.ERROR -> android.webkit.ConsoleMessage.MessageLevel.ERROR
                            }
                        )
                    )
                }

                // resultMsg is passed through unwrapped, so whatever the client does with it goes
                // straight back to the SDK.
                override fun onCreateWindow(window: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    return client.onCreateWindow(this@TbsWebViewImpl, isDialog, isUserGesture, resultMsg)
                }

                // All sizes are passed through unchanged. Only the updater is wrapped, so the
                // client's updateQuota call reaches the SDK's updater.
                override fun onExceededDatabaseQuota(
                    url: String?, databaseIdentifier: String?, currentQuota: Long,
                    estimatedSize: Long, totalUsedQuota: Long, quotaUpdater: WebStorage.QuotaUpdater
                ) {
                    client.onExceededDatabaseQuota(
                        url,
                        databaseIdentifier,
                        currentQuota,
                        estimatedSize,
                        totalUsedQuota,
                        QuotaUpdaterAdapter(quotaUpdater)
                    )
                }

                override fun onGeolocationPermissionsHidePrompt() {
                    client.onGeolocationPermissionsHidePrompt()
                }

                // The adapter forwards the client's invoke(origin, allow, retain) to the SDK
                // callback unchanged.
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?, callback: GeolocationPermissionsCallback
                ) {
                    client.onGeolocationPermissionsShowPrompt(
                        origin,
                        GeolocationPermissionsCallbackAdapter(callback)
                    )
                }

                override fun onHideCustomView() {
                    client.onHideCustomView()
                }

                // The SDK result object is converted with TbsWrappers.wrap, so the client answers
                // the dialog through an android.webkit result type. onJsBeforeUnload and
                // onJsConfirm below do the same, and onJsPrompt wraps its prompt result the same
                // way.
                override fun onJsAlert(
                    window: WebView?, url: String?, message: String?, result: com.tencent.smtt.export.external.interfaces.JsResult
                ): Boolean {
                    return client.onJsAlert(
                        this@TbsWebViewImpl,
                        url,
                        message,
                        TbsWrappers.wrap(result)
                    )
                }

                override fun onJsBeforeUnload(
                    window: WebView?, url: String?, message: String?, result: com.tencent.smtt.export.external.interfaces.JsResult
                ): Boolean {
                    return client.onJsBeforeUnload(
                        this@TbsWebViewImpl,
                        url,
                        message,
                        TbsWrappers.wrap(result)
                    )
                }

                override fun onJsConfirm(
                    window: WebView?, url: String?, message: String?, result: com.tencent.smtt.export.external.interfaces.JsResult
                ): Boolean {
                    return client.onJsConfirm(
                        this@TbsWebViewImpl,
                        url,
                        message,
                        TbsWrappers.wrap(result)
                    )
                }

                // defaultValue is passed through unchanged, alongside the wrapped prompt result.
                override fun onJsPrompt(
                    window: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult
                ): Boolean {
                    return client.onJsPrompt(
                        this@TbsWebViewImpl,
                        url,
                        message,
                        defaultValue,
                        TbsWrappers.wrap(result)
                    )
                }

                override fun onJsTimeout(): Boolean {
                    return client.onJsTimeout()
                }

                // Permission requests and their cancellations use separate adapter classes, but
                // both forward origin, resources, grant and deny straight to the SDK request.
                override fun onPermissionRequest(request: PermissionRequest) {
                    client.onPermissionRequest(PermissionRequestAdapter(request))
                }

                override fun onPermissionRequestCanceled(request: PermissionRequest) {
                    client.onPermissionRequestCanceled(PermissionRequestCanceledAdapter(request))
                }

                override fun onProgressChanged(window: WebView?, newProgress: Int) {
                    client.onProgressChanged(this@TbsWebViewImpl, newProgress)
                }

                // Uses AppCacheQuotaUpdaterAdapter rather than the database one; both forward
                // updateQuota unchanged.
                override fun onReachedMaxAppCacheSize(
                    requiredStorage: Long, quota: Long, quotaUpdater: WebStorage.QuotaUpdater
                ) {
                    client.onReachedMaxAppCacheSize(
                        requiredStorage,
                        quota,
                        AppCacheQuotaUpdaterAdapter(quotaUpdater)
                    )
                }

                override fun onReceivedIcon(window: WebView?, icon: Bitmap) {
                    client.onReceivedIcon(this@TbsWebViewImpl, icon)
                }

                override fun onReceivedTitle(window: WebView?, title: String) {
                    client.onReceivedTitle(this@TbsWebViewImpl, title)
                }

                override fun onReceivedTouchIconUrl(window: WebView?, url: String, precomposed: Boolean) {
                    client.onReceivedTouchIconUrl(this@TbsWebViewImpl, url, precomposed)
                }

                override fun onRequestFocus(window: WebView?) {
                    client.onRequestFocus(this@TbsWebViewImpl)
                }

                // Two overloads: the one with requestedOrientation uses
                // LegacyCustomViewCallbackAdapter. Both adapters pass onCustomViewHidden straight
                // to the SDK callback. The view itself is passed unwrapped.
                override fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback) {
                    client.onShowCustomView(view, CustomViewCallbackAdapter(callback))
                }

                override fun onShowCustomView(
                    view: View, requestedOrientation: Int, callback: IX5WebChromeClient.CustomViewCallback
                ) {
                    client.onShowCustomView(
                        view,
                        requestedOrientation,
                        LegacyCustomViewCallbackAdapter(callback)
                    )
                }

                // Both the result callback and the chooser parameters are adapted. The client's
                // URIs go back to the SDK unchanged, and the parameter adapter reads every field
                // live from the SDK object.
                override fun onShowFileChooser(
                    window: WebView?,
                    filePathCallback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>,
                    fileChooserParams: com.tencent.smtt.sdk.WebChromeClient.FileChooserParams
                ): Boolean {
                    return client.onShowFileChooser(
                        this@TbsWebViewImpl,
                        UriArrayCallbackAdapter(
                            filePathCallback
                        ),
                        FileChooserParamsAdapter(fileChooserParams)
                    )
                }

                // The single-file chooser path; acceptType and capture are passed as given, and
                // the chosen Uri goes back through UriCallbackAdapter.
                override fun openFileChooser(
                    uploadMsg: com.tencent.smtt.sdk.ValueCallback<Uri>,
                    acceptType: String,
                    capture: String
                ) {
                    client.openFileChooser(UriCallbackAdapter(uploadMsg), acceptType, capture)
                }
            }
        )
    }

    /**
     * A null client clears the SDK client; otherwise an anonymous SDK client relays every
     * callback. Every callback that receives an SDK WebView passes this@TbsWebViewImpl instead. In
     * both branches the field is updated last, after the SDK has its client.
     */
    override fun setWebViewClient(client: WebViewClient?) {
        if (client == null) {
            this.tbsWebView.webViewClient = null
        } else {
            this.tbsWebView.setWebViewClient(object : com.tencent.smtt.sdk.WebViewClient() {
                override fun doUpdateVisitedHistory(window: WebView?, url: String?, isReload: Boolean) {
                    client.doUpdateVisitedHistory(this@TbsWebViewImpl, url, isReload)
                }

                // Carries no window argument, so both values are forwarded as received.
                override fun onDetectedBlankScreen(url: String?, blankScreenDetected: Int) {
                    client.onDetectedBlankScreen(url, blankScreenDetected)
                }

                override fun onFormResubmission(window: WebView?, dontResend: Message, resend: Message?) {
                    client.onFormResubmission(this@TbsWebViewImpl, dontResend, resend)
                }

                override fun onLoadResource(window: WebView?, url: String?) {
                    client.onLoadResource(this@TbsWebViewImpl, url)
                }

                override fun onPageCommitVisible(window: WebView?, url: String?) {
                    client.onPageCommitVisible(this@TbsWebViewImpl, url)
                }

                override fun onPageFinished(window: WebView?, url: String?) {
                    client.onPageFinished(this@TbsWebViewImpl, url)
                }

                override fun onPageStarted(window: WebView?, url: String?, favIcon: Bitmap?) {
                    client.onPageStarted(this@TbsWebViewImpl, url, favIcon)
                }

                // The client sees an android.webkit.ClientCertRequest whose every member calls
                // into the SDK request.
                override fun onReceivedClientCertRequest(window: WebView?, request: ClientCertRequest) {
                    client.onReceivedClientCertRequest(
                        this@TbsWebViewImpl,
                        ClientCertRequestAdapter(request)
                    )
                }

                override fun onReceivedError(window: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    client.onReceivedError(this@TbsWebViewImpl, errorCode, description, failingUrl)
                }

                // request goes through TbsWrappers.wrap. A null error still yields an adapter
                // object, whose description is null and whose error code is 0.
                override fun onReceivedError(
                    window: WebView?,
                    request: WebResourceRequest,
                    error: com.tencent.smtt.export.external.interfaces.WebResourceError?
                ) {
                    client.onReceivedError(
                        this@TbsWebViewImpl, TbsWrappers.wrap(request), WebResourceErrorAdapter(
                            error
                        )
                    )
                }

                // The SDK may hand over a null handler. The adapter is built anyway, and the
                // client's cancel or proceed calls then do nothing.
                override fun onReceivedHttpAuthRequest(
                    window: WebView?,
                    handler: com.tencent.smtt.export.external.interfaces.HttpAuthHandler?,
                    host: String?,
                    realm: String?
                ) {
                    client.onReceivedHttpAuthRequest(
                        this@TbsWebViewImpl,
                        HttpAuthHandlerAdapter(handler),
                        host,
                        realm
                    )
                }

                override fun onReceivedHttpError(
                    window: WebView?,
                    request: WebResourceRequest,
                    errorResponse: com.tencent.smtt.export.external.interfaces.WebResourceResponse
                ) {
                    // Any exception thrown while wrapping the request or response or inside the
                    // client is caught and its stack trace printed, so it does not propagate back
                    // into the SDK. The other relayed callbacks have no such guard.
                    try {
                        client.onReceivedHttpError(this@TbsWebViewImpl, TbsWrappers.wrap(request), TbsWrappers.wrap(errorResponse))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onReceivedLoginRequest(window: WebView?, realm: String?, account: String?, args: String?) {
                    client.onReceivedLoginRequest(this@TbsWebViewImpl, realm, account, args)
                }

                // The SDK error is rebuilt as android.net.http.SslError from its primary error,
                // certificate and URL, so the client sees just that one primary error. A null
                // handler gives an adapter whose proceed and cancel do nothing.
                override fun onReceivedSslError(
                    window: WebView?,
                    handler: com.tencent.smtt.export.external.interfaces.SslErrorHandler?,
                    error: SslError
                ) {
                    client.onReceivedSslError(
                        this@TbsWebViewImpl,
                        SslErrorHandlerAdapter(handler),
                        android.net.http.SslError(error.primaryError, error.certificate, error.url)
                    )
                }

                // The SDK detail, null or not, is replaced by a RenderProcessGoneDetailAdapter
                // instance, and the client's Boolean goes back to the SDK.
                override fun onRenderProcessGone(window: WebView?, detail: com.tencent.smtt.sdk.WebViewClient.RenderProcessGoneDetail?): Boolean {
                    return client.onRenderProcessGone(
                        this@TbsWebViewImpl,
                        RenderProcessGoneDetailAdapter(detail)
                    )
                }

                override fun onScaleChanged(window: WebView?, oldScale: Float, newScale: Float) {
                    client.onScaleChanged(this@TbsWebViewImpl, oldScale, newScale)
                }

                override fun onTooManyRedirects(window: WebView?, cancelMsg: Message?, continueMsg: Message?) {
                    client.onTooManyRedirects(this@TbsWebViewImpl, cancelMsg, continueMsg)
                }

                override fun onUnhandledKeyEvent(window: WebView?, event: KeyEvent?) {
                    client.onUnhandledKeyEvent(this@TbsWebViewImpl, event)
                }

                // In all three shouldInterceptRequest overloads, a null response from the client
                // stays null, and a non-null one is converted with TbsWrappers.wrap into the SDK's
                // response type. The request forms also wrap the incoming request, and the Bundle
                // overload passes extra through.
                override fun shouldInterceptRequest(window: WebView?, url: String?): WebResourceResponse? {
                    return client.shouldInterceptRequest(this@TbsWebViewImpl, url)
                        ?.let { TbsWrappers.wrap(it) }
                }

                override fun shouldInterceptRequest(
                    window: WebView?,
                    request: com.tencent.smtt.export.external.interfaces.WebResourceRequest
                ): WebResourceResponse? {
                    return client.shouldInterceptRequest(this@TbsWebViewImpl, TbsWrappers.wrap(request))
                        ?.let { TbsWrappers.wrap(it) }
                }

                override fun shouldInterceptRequest(
                    window: WebView?,
                    request: com.tencent.smtt.export.external.interfaces.WebResourceRequest,
                    extra: Bundle?
                ): WebResourceResponse? {
                    return client.shouldInterceptRequest(this@TbsWebViewImpl, TbsWrappers.wrap(request), extra)
                        ?.let { TbsWrappers.wrap(it) }
                }

                override fun shouldOverrideKeyEvent(window: WebView?, event: KeyEvent?): Boolean {
                    return client.shouldOverrideKeyEvent(this@TbsWebViewImpl, event)
                }

                // Both overloads return the client's decision directly; the request overload wraps
                // the SDK request first.
                override fun shouldOverrideUrlLoading(window: WebView?, url: String?): Boolean {
                    return client.shouldOverrideUrlLoading(this@TbsWebViewImpl, url)
                }

                override fun shouldOverrideUrlLoading(
                    window: WebView?,
                    request: com.tencent.smtt.export.external.interfaces.WebResourceRequest
                ): Boolean {
                    return client.shouldOverrideUrlLoading(this@TbsWebViewImpl, TbsWrappers.wrap(request))
                }
            })
        }
        this.webViewClient = client
    }

    /**
     * Setting this to true affects the gesture in progress or the next one. RestorableWebView
     * resets it to false when that gesture ends with UP or CANCEL.
     */
    override fun setWebViewShouldBeTouched(webViewShouldBeTouched: Boolean) {
        this.webViewShouldBeTouched = webViewShouldBeTouched
    }

    override fun showDebugView(type: String): Boolean {
        return tbsWebView.showDebugView(type)
    }

    override fun stopLoading() {
        tbsWebView.stopLoading()
    }

    override fun switchNightMode(nightMode: Boolean) {
        tbsWebView.switchNightMode(nightMode)
    }

    override fun switchToNightMode() {
        tbsWebView.switchToNightMode()
    }

    override fun zoomIn(): Boolean {
        return tbsWebView.zoomIn()
    }

    override fun zoomOut(): Boolean {
        return tbsWebView.zoomOut()
    }

    /**
     * An inner class, so it can read the touch flag and scroll listener of the owning
     * TbsWebViewImpl. It is the view the lazy property creates.
     */
    private inner class RestorableWebView(
        context: Context
    ) : WebView(context) {
        /**
         * While the flag is set, every event is intercepted, so this view's onTouchEvent receives
         * the gesture instead of its child views. With the flag off, the SDK's own interception
         * logic decides.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
            return if (isWebViewShouldBeTouched()) {
                // 需要时拦截全部触摸事件
                true
            } else {
                super.onInterceptTouchEvent(ev)
            }
        }

        /**
         * Example gesture with the flag on: DOWN is intercepted and sent both to the inner view
         * and to super. MOVE is handled the same way. UP is also delivered to the inner view,
         * because the flag is checked before it is cleared; then the flag turns off, and the next
         * DOWN follows normal dispatch. super runs for every event and supplies the return value.
         */
        override fun onTouchEvent(event: MotionEvent?): Boolean {
            if (isWebViewShouldBeTouched()) {
                // 需要时把事件同时交给内部视图处理
                view.onTouchEvent(event)
            }
            if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                setWebViewShouldBeTouched(false)
            }
            return super.onTouchEvent(event)
        }

        /**
         * super runs first so the view's own scroll handling is done before the listener sees the
         * new offsets l and t and the old ones oldl and oldt.
         */
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            onScrollListener?.onScrollChanged(l, t, oldl, oldt)
        }
    }

    /**
     * Bridges the SDK picture callback to the platform interface. The caller's listener receives
     * null as its WebView argument and the picture unchanged, and a null delegate makes each call
     * a no-op.
     */
    private class PictureListenerAdapter(private val delegate: android.webkit.WebView.PictureListener?) : com.tencent.smtt.sdk.WebView.PictureListener {
        override fun onNewPicture(webView: com.tencent.smtt.sdk.WebView?, picture: Picture?) {
            delegate?.onNewPicture(null, picture)
        }
    }

    /**
     * Lets the SDK hold a listener object even when the caller supplied none; each download start
     * then does nothing.
     */
    private class NullSafeDownloadListenerAdapter(
        private val delegate: DownloadListener?
    ) : com.tencent.smtt.sdk.DownloadListener {
        override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            delegate?.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
        }
    }

    /**
     * Used for evaluateJavascript. A null delegate discards the result; otherwise the value, which
     * may itself be null, is passed on.
     */
    private class NullSafeValueCallbackAdapter(
        private val delegate: ValueCallback<String>?
    ) : com.tencent.smtt.sdk.ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            delegate?.onReceiveValue(value)
        }
    }

    /**
     * Requires a delegate, so every value the SDK reports is forwarded, including null.
     */
    private class ValueCallbackAdapter(
        private val delegate: ValueCallback<String>
    ) : com.tencent.smtt.sdk.ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            delegate.onReceiveValue(value)
        }
    }

    /**
     * Adapts in the opposite direction to the others: an SDK callback exposed as an
     * android.webkit.ValueCallback, so the chrome client can fill the SDK's visited-history
     * request.
     */
    private class StringArrayCallbackAdapter(
        private val delegate: com.tencent.smtt.sdk.ValueCallback<Array<String>>
    ) : ValueCallback<Array<String>> {
        override fun onReceiveValue(value: Array<String>?) {
            delegate.onReceiveValue(value)
        }
    }

    /**
     * Used for exceeded database quotas. It passes the client's new quota straight to the SDK
     * updater.
     */
    private class QuotaUpdaterAdapter(
        private val delegate: WebStorage.QuotaUpdater
    ) : android.webkit.WebStorage.QuotaUpdater {
        override fun updateQuota(newQuota: Long) {
            delegate.updateQuota(newQuota)
        }
    }

    /**
     * Forwards the client's origin, allow and retain decision unchanged to the SDK geolocation
     * callback.
     */
    private class GeolocationPermissionsCallbackAdapter(
        private val delegate: GeolocationPermissionsCallback
    ) : GeolocationPermissions.Callback {
        override fun invoke(origin: String?, allow: Boolean, retain: Boolean) {
            delegate.invoke(origin, allow, retain)
        }
    }

    /**
     * Each member reads from or acts on the SDK request when called, so grant and deny take effect
     * on the SDK side immediately.
     */
    private class PermissionRequestAdapter(
        private val delegate: PermissionRequest
    ) : android.webkit.PermissionRequest() {
        override fun deny() {
            delegate.deny()
        }

        override fun getOrigin(): Uri {
            return delegate.origin
        }

        override fun getResources(): Array<String> {
            return delegate.resources
        }

        override fun grant(resources: Array<String>?) {
            delegate.grant(resources)
        }
    }

    /**
     * Used for cancellation notices. Its behaviour matches PermissionRequestAdapter member for
     * member.
     */
    private class PermissionRequestCanceledAdapter(
        private val delegate: PermissionRequest
    ) : android.webkit.PermissionRequest() {
        override fun deny() {
            delegate.deny()
        }

        override fun getOrigin(): Uri {
            return delegate.origin
        }

        override fun getResources(): Array<String> {
            return delegate.resources
        }

        override fun grant(resources: Array<String>?) {
            delegate.grant(resources)
        }
    }

    /**
     * Used for the app cache size limit; it forwards updateQuota exactly as QuotaUpdaterAdapter
     * does.
     */
    private class AppCacheQuotaUpdaterAdapter(
        private val delegate: WebStorage.QuotaUpdater
    ) : android.webkit.WebStorage.QuotaUpdater {
        override fun updateQuota(newQuota: Long) {
            delegate.updateQuota(newQuota)
        }
    }

    /**
     * Lets the client tell the SDK that the full-screen custom view was dismissed.
     */
    private class CustomViewCallbackAdapter(
        private val delegate: IX5WebChromeClient.CustomViewCallback
    ) : android.webkit.WebChromeClient.CustomViewCallback {
        override fun onCustomViewHidden() {
            delegate.onCustomViewHidden()
        }
    }

    /**
     * Used by the onShowCustomView overload that carries requestedOrientation; it forwards the
     * same single call.
     */
    private class LegacyCustomViewCallbackAdapter(
        private val delegate: IX5WebChromeClient.CustomViewCallback
    ) : android.webkit.WebChromeClient.CustomViewCallback {
        override fun onCustomViewHidden() {
            delegate.onCustomViewHidden()
        }
    }

    /**
     * Passes the client's chosen URIs, or null, straight to the SDK file-chooser callback.
     */
    private class UriArrayCallbackAdapter(
        private val delegate: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>
    ) : ValueCallback<Array<Uri>> {
        override fun onReceiveValue(value: Array<Uri>?) {
            delegate.onReceiveValue(value)
        }
    }

    /**
     * Every member delegates on each call rather than copying values up front, so createIntent and
     * the getters reflect the SDK object as it is at that moment.
     */
    private class FileChooserParamsAdapter(
        private val delegate: com.tencent.smtt.sdk.WebChromeClient.FileChooserParams
    ) : android.webkit.WebChromeClient.FileChooserParams() {
        override fun createIntent(): Intent {
            return delegate.createIntent()
        }

        override fun getAcceptTypes(): Array<String> {
            return delegate.acceptTypes
        }

        override fun getFilenameHint(): String? {
            return delegate.filenameHint
        }

        override fun getMode(): Int {
            return delegate.mode
        }

        override fun getTitle(): CharSequence? {
            return delegate.title
        }

        override fun isCaptureEnabled(): Boolean {
            return delegate.isCaptureEnabled
        }
    }

    /**
     * Passes the single Uri chosen through openFileChooser, or null, back to the SDK.
     */
    private class UriCallbackAdapter(
        private val delegate: com.tencent.smtt.sdk.ValueCallback<Uri>
    ) : ValueCallback<Uri> {
        override fun onReceiveValue(value: Uri?) {
            delegate.onReceiveValue(value)
        }
    }

    /**
     * Tolerates a null SDK error. In that case getDescription returns null and getErrorCode
     * returns 0.
     */
    private class WebResourceErrorAdapter(
        private val delegate: com.tencent.smtt.export.external.interfaces.WebResourceError?
    ) : WebResourceError() {
        override fun getDescription(): CharSequence? {
            return delegate?.description
        }

        override fun getErrorCode(): Int {
            return delegate?.errorCode ?: 0
        }
    }

    /**
     * With a null SDK handler, cancel and proceed are no-ops and useHttpAuthUsernamePassword
     * returns false.
     */
    private class HttpAuthHandlerAdapter(
        private val delegate: com.tencent.smtt.export.external.interfaces.HttpAuthHandler?
    ) : HttpAuthHandler {
        override fun cancel() {
            delegate?.cancel()
        }

        override fun proceed(username: String, password: String) {
            delegate?.proceed(username, password)
        }

        override fun useHttpAuthUsernamePassword(): Boolean {
            return delegate?.useHttpAuthUsernamePassword() ?: false
        }
    }

    /**
     * With a null SDK handler, both proceed and cancel return without doing anything.
     */
    private class SslErrorHandlerAdapter(
        private val delegate: com.tencent.smtt.export.external.interfaces.SslErrorHandler?
    ) : SslErrorHandler {
        override fun cancel() {
            delegate?.cancel()
        }

        override fun proceed() {
            delegate?.proceed()
        }
    }

    /**
     * The instance passed to WebViewClient.onRenderProcessGone in place of the SDK detail object.
     */
    private class RenderProcessGoneDetailAdapter(
        detail: com.tencent.smtt.sdk.WebViewClient.RenderProcessGoneDetail?
    ) : WebViewClient.RenderProcessGoneDetail

    /**
     * Every member forwards to the SDK request: host, port, key types and principals are read on
     * each call, and proceed, ignore and cancel act on it.
     */
    private class ClientCertRequestAdapter(
        private val delegate: com.tencent.smtt.export.external.interfaces.ClientCertRequest
    ) : android.webkit.ClientCertRequest() {
        override fun cancel() {
            delegate.cancel()
        }

        override fun getHost(): String {
            return delegate.host
        }

        override fun getKeyTypes(): Array<String>? {
            return delegate.keyTypes
        }

        override fun getPort(): Int {
            return delegate.port
        }

        override fun getPrincipals(): Array<Principal>? {
            return delegate.principals
        }

        override fun ignore() {
            delegate.ignore()
        }

        /**
         * The private key and certificate chain, either possibly null, reach the SDK exactly as
         * the client passed them.
         */
        override fun proceed(privateKey: PrivateKey?, chain: Array<out X509Certificate>?) {
            delegate.proceed(privateKey, chain)
        }

    }

    companion object {
        /**
         * Log tag for the FLog.d debug lines written by setScrollBarEnabled.
         */
        private const val TAG = "TbsWebView"
    }

}
