/*
 * Wraps a chosen IWebView implementation in a FrameLayout, so callers see one view type whichever
 * engine backs it. By default, WebViewFactory builds that implementation after TbsChecker decides
 * whether the X5 engine is allowed; init then adds its view as a full-size child. Nearly every
 * IWebView call is forwarded unchanged to the inner implementation. The touch flag is the
 * exception: it is also mirrored in a local field. The companion holds process-wide switches for
 * content debugging and the data directory suffix. Each switch picks the TBS or the system WebView
 * class by whether the TBS SDK is on the classpath.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import android.widget.FrameLayout

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isTrue
import com.syvonix.lib.applet.modules.log.FLog

import java.io.BufferedWriter
import java.io.File

import org.json.JSONObject

open class WebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val webView: IWebView = defaultWebView(context)
) : FrameLayout(context, attrs, defStyleAttr), IWebView {

    companion object {

        /**
         * Holds the last value applied by applyDebuggingEnabled and is shared by every instance in
         * the process. It is null until the first call, so that first call always reaches the
         * engine.
         */
        private var setDebuggingEnabled: Boolean? = null

        /**
         * Reaches the engine only when enabled differs from the cached value. For example, calling
         * it with true twice in a row calls the engine once, and a later false calls it again.
         */
        fun applyDebuggingEnabled(enabled: Boolean) {
            if (setDebuggingEnabled == enabled) {
                return
            }
            setDebuggingEnabled = enabled
            // The TBS class is used whenever its SDK is present, without the version or config
            // checks that canUseTbsWithX5 makes.
            if (TbsChecker().hasTbsSdk()) {
                // Fully qualified names are needed because the simple name WebView in this file
                // means this class.
                com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(enabled)
            } else {
                android.webkit.WebView.setWebContentsDebuggingEnabled(enabled)
            }
        }

        /**
         * When enabled is true and the TBS SDK is present, sets the suffix on the TBS engine. If
         * that call throws an Exception, it logs and falls back to the system WebView. In every
         * other case only the system WebView gets the suffix. Android requires the system call to
         * come before the first WebView is created in the process.
         */
        fun applyDataDirectorySuffix(enabled: Boolean, suffix: String) {
            if (enabled.isTrue() && TbsChecker().hasTbsSdk()) {
                try {
                    com.tencent.smtt.sdk.WebView.setDataDirectorySuffix(suffix)
                } catch (e: Exception) {
                    FLog.w("WebView", "setDataDirectorySuffix error", e)
                    android.webkit.WebView.setDataDirectorySuffix(suffix)
                }
            } else {
                android.webkit.WebView.setDataDirectorySuffix(suffix)
            }
        }

        // Chooses the TBS (X5) backed implementation only when the applet config and installed SDK allow it.
        private fun defaultWebView(context: Context): IWebView {
            // The config is read only when the context is a FinAppHomeActivity. Any other context
            // passes null, which skips the disable check and leaves the choice to SDK presence and
            // version.
            return WebViewFactory.createWebView(
                context,
                TbsChecker().canUseTbsWithX5(context, (context as? FinAppHomeActivity)?.finAppletContainer?.finAppConfig),
                (context as? FinAppHomeActivity)?.finAppletContainer?.finAppConfig
            )
        }
    }

    /**
     * Copy of the last value passed to setWebViewShouldBeTouched, false until then. The getter
     * reads this copy rather than asking the inner implementation.
     */
    private var isWebViewShouldBeTouched = false

    override fun isWebViewShouldBeTouched(): Boolean {
        return isWebViewShouldBeTouched
    }

    init {
        initWebView()
        val activity = context as? FinAppHomeActivity
        // Debug mode only ever turns debugging on. The flag is process-wide, so a WebView created
        // later for a non-debug applet keeps debugging enabled, and repeat debug-mode WebViews do
        // no engine work because of the cache.
        if (activity != null && activity.finAppletContainer.finAppConfig.isDebugMode) {
            WebView.applyDebuggingEnabled(true)
        }
    }

    private fun initWebView() {
        // Passing -1 for width and height means MATCH_PARENT, so the engine view fills this frame.
        addView(getWebView(), -1, -1)
    }

    /**
     * Overrides View's own setter without calling super, so the style lands on the inner engine
     * view and not on this frame.
     */
    override fun setScrollBarStyle(style: Int) {
        webView.setScrollBarStyle(style)
    }

    override fun addJavascriptInterface(obj: Any, interfaceName: String) {
        webView.addJavascriptInterface(obj, interfaceName)
    }

    /**
     * Unlike addView on this frame, both overloads place the view inside the inner
     * implementation's own view.
     */
    override fun addToInnerView(view: View, width: Int, height: Int) {
        webView.addToInnerView(view, width, height)
    }

    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        webView.addToInnerView(view, params)
    }

    override fun canGoBack(): Boolean {
        return webView.canGoBack()
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return webView.canGoBackOrForward(steps)
    }

    override fun canGoForward(): Boolean {
        return webView.canGoForward()
    }

    override fun canZoomIn(): Boolean {
        return webView.canZoomIn()
    }

    override fun canZoomOut(): Boolean {
        return webView.canZoomOut()
    }

    override fun capturePicture(): Picture? {
        return webView.capturePicture()
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        webView.clearCache(includeDiskFiles)
    }

    override fun clearFormData() {
        webView.clearFormData()
    }

    override fun clearHistory() {
        webView.clearHistory()
    }

    override fun clearSslPreferences() {
        webView.clearSslPreferences()
    }

    override fun clearView() {
        webView.clearView()
    }

    override fun copyBackForwardList(): WebBackForwardList? {
        return webView.copyBackForwardList()
    }

    override fun createPrintDocumentAdapter(documentName: String): Any? {
        return webView.createPrintDocumentAdapter(documentName)
    }

    override fun customDiskCachePathEnabled(enabled: Boolean, suffix: String?) {
        webView.customDiskCachePathEnabled(enabled, suffix)
    }

    override fun destroy() {
        webView.destroy()
    }

    override fun documentHasImages(response: Message) {
        webView.documentHasImages(response)
    }

    override fun dumpViewHierarchyWithProperties(out: BufferedWriter, level: Int) {
        webView.dumpViewHierarchyWithProperties(out, level)
    }

    /**
     * The callback may be null and is passed through as given, so any null handling belongs to the
     * inner implementation.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        webView.evaluateJavascript(script, resultCallback)
    }

    override fun findHierarchyView(className: String, hashCode: Int): View? {
        return webView.findHierarchyView(className, hashCode)
    }

    override fun flingScroll(vx: Int, vy: Int) {
        webView.flingScroll(vx, vy)
    }

    override fun freeMemory() {
        webView.freeMemory()
    }

    override fun getCertificate(): SslCertificate? {
        return webView.getCertificate()
    }

    override fun getContentHeight(): Int {
        return webView.getContentHeight()
    }

    override fun getContentWidth(): Int {
        return webView.getContentWidth()
    }

    override fun getFavicon(): Bitmap? {
        return webView.getFavicon()
    }

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? {
        return webView.getHttpAuthUsernamePassword(host, realm)
    }

    override fun getInnerView(): View? {
        return webView.getInnerView()
    }

    override fun getOriginalUrl(): String? {
        return webView.getOriginalUrl()
    }

    override fun getProgress(): Int {
        return webView.getProgress()
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return webView.getRendererPriorityWaivedWhenNotVisible()
    }

    override fun getRendererRequestedPriority(): Int {
        return webView.getRendererRequestedPriority()
    }

    override fun getScale(): Float {
        return webView.getScale()
    }

    /**
     * Returns the inner engine's settings object, so changes made through it act on whichever
     * engine was chosen at construction.
     */
    override fun getSettings(): WebSettings {
        return webView.getSettings()
    }

    override fun getSysNightModeAlpha(): Int {
        return webView.getSysNightModeAlpha()
    }

    override fun setSysNightModeAlpha(value: Int) {
        webView.setSysNightModeAlpha(value)
    }

    override fun getTitle(): String? {
        return webView.getTitle()
    }

    /**
     * Forwards first, then mirrors the value so isWebViewShouldBeTouched can answer without asking
     * the inner implementation.
     */
    override fun setWebViewShouldBeTouched(value: Boolean) {
        webView.setWebViewShouldBeTouched(value)
        isWebViewShouldBeTouched = value
    }

    override fun getUrl(): String? {
        return webView.getUrl()
    }

    override fun getVisibleTitleHeight(): Int {
        return webView.getVisibleTitleHeight()
    }

    /**
     * WebChromeClient and WebViewClient here are this package's types, not android.webkit's, since
     * neither is imported.
     */
    override fun getWebChromeClient(): WebChromeClient? {
        return webView.getWebChromeClient()
    }

    /**
     * Reports the inner implementation's scroll offset, which is separate from this frame's own
     * scrollX and scrollY.
     */
    override fun getWebScrollX(): Int {
        return webView.getWebScrollX()
    }

    override fun getWebScrollY(): Int {
        return webView.getWebScrollY()
    }

    /**
     * Returns the same view that initWebView added as this frame's child.
     */
    override fun getWebView(): View {
        return webView.getWebView()
    }

    override fun getWebViewClient(): WebViewClient? {
        return webView.getWebViewClient()
    }

    override fun getZoomControls(): View? {
        return webView.getZoomControls()
    }

    override fun goBack() {
        webView.goBack()
    }

    override fun goBackOrForward(steps: Int) {
        webView.goBackOrForward(steps)
    }

    override fun goForward() {
        webView.goForward()
    }

    /**
     * HitTestResult here is this package's data class of a type code and an optional extra string.
     */
    override fun hitTestResult(): HitTestResult {
        return webView.hitTestResult()
    }

    override fun invokeZoomPicker() {
        return webView.invokeZoomPicker()
    }

    override fun isDayMode(): Boolean {
        return webView.isDayMode()
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return webView.isPrivateBrowsingEnabled()
    }

    /**
     * Both report on the inner implementation, whose engine was fixed when this wrapper was
     * constructed.
     */
    override fun isTbsWebView(): Boolean {
        return webView.isTbsWebView()
    }

    override fun isUseX5Core(): Boolean {
        return webView.isUseX5Core()
    }

    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        webView.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    override fun loadUrl(url: String, extraHeaders: Map<String, String>) {
        webView.loadUrl(url, extraHeaders)
    }

    override fun onPause() {
        webView.onPause()
    }

    override fun onResume() {
        webView.onResume()
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return webView.overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return webView.overlayVerticalScrollbar()
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return webView.pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return webView.pageUp(top)
    }

    override fun pauseTimers() {
        webView.pauseTimers()
    }

    override fun postUrl(url: String, postData: ByteArray) {
        webView.postUrl(url, postData)
    }

    override fun refreshPlugins(reloadOpenPages: Boolean) {
        webView.refreshPlugins(reloadOpenPages)
    }

    override fun reload() {
        webView.reload()
    }

    override fun removeJavascriptInterface(interfaceName: String) {
        webView.removeJavascriptInterface(interfaceName)
    }

    override fun reportInitPerformance(originUrl: Long, time: Int, width: Long, height: Long): JSONObject? {
        return webView.reportInitPerformance(originUrl, time, width, height)
    }

    override fun requestFocusNodeHref(hrefMsg: Message?) {
        webView.requestFocusNodeHref(hrefMsg)
    }

    override fun requestImageRef(msg: Message) {
        webView.requestImageRef(msg)
    }

    override fun restorePicture(b: Bundle, src: File): Boolean {
        return webView.restorePicture(b, src)
    }

    override fun restoreState(inState: Bundle): WebBackForwardList? {
        return webView.restoreState(inState)
    }

    override fun resumeTimers() {
        webView.resumeTimers()
    }

    override fun savePassword(host: String, username: String, password: String) {
        webView.savePassword(host, username, password)
    }

    override fun savePicture(b: Bundle, dest: File): Boolean {
        return webView.savePicture(b, dest)
    }

    override fun saveState(outState: Bundle): WebBackForwardList? {
        return webView.saveState(outState)
    }

    override fun saveWebArchive(filename: String) {
        webView.saveWebArchive(filename)
    }

    override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>) {
        webView.saveWebArchive(basename, autoname, callback)
    }

    override fun setARModeEnable(enable: Boolean) {
        webView.setARModeEnable(enable)
    }

    override fun setCertificate(certificate: SslCertificate?) {
        webView.setCertificate(certificate)
    }

    override fun setDayOrNight(isDay: Boolean) {
        webView.setDayOrNight(isDay)
    }

    override fun setDownloadListener(listener: DownloadListener?) {
        webView.setDownloadListener(listener)
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        webView.setHorizontalScrollbarOverlay(overlay)
    }

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
        webView.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    override fun setInitialScale(scaleInPercent: Int) {
        webView.setInitialScale(scaleInPercent)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        webView.setMapTrackballToArrowKeys(setMap)
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        webView.setNetworkAvailable(networkUp)
    }

    /**
     * The listener type is IWebView's own OnScrollListener, and null is passed through unchanged.
     */
    override fun setOnScrollListener(onScrollListener: IWebView.OnScrollListener?) {
        webView.setOnScrollListener(onScrollListener)
    }

    /**
     * Takes the platform's PictureListener type even when the inner engine is TBS.
     */
    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        webView.setPictureListener(listener)
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        webView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    }

    override fun setScrollBarEnabled(horizontalEnabled: Boolean, verticalEnabled: Boolean) {
        webView.setScrollBarEnabled(horizontalEnabled, verticalEnabled)
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        webView.setVerticalScrollbarOverlay(overlay)
    }

    /**
     * Uses the Context given by the caller, which may differ from this view's own context.
     */
    override fun setVideoFullScreen(context: Context, flag: Boolean): Boolean {
        return webView.setVideoFullScreen(context, flag)
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        webView.setWebChromeClient(client)
    }

    override fun setWebViewClient(client: WebViewClient?) {
        webView.setWebViewClient(client)
    }

    override fun showDebugView(label: String): Boolean {
        return webView.showDebugView(label)
    }

    override fun stopLoading() {
        webView.stopLoading()
    }

    override fun switchNightMode(isOn: Boolean) {
        webView.switchNightMode(isOn)
    }

    override fun switchToNightMode() {
        webView.switchToNightMode()
    }

    /**
     * zoomIn and zoomOut return whatever the inner implementation reports; nothing here checks
     * canZoomIn or canZoomOut first.
     */
    override fun zoomIn(): Boolean {
        return webView.zoomIn()
    }

    override fun zoomOut(): Boolean {
        return webView.zoomOut()
    }
}
