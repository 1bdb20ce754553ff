/*
 * Declares the browser contract the rest of the package drives, so callers load pages, move
 * through history, zoom, change settings and register callbacks without depending on a concrete
 * engine. The displayable Android view is reached through getWebView or getInnerView, since the
 * interface itself is not a View. Page events come back through the WebViewClient,
 * WebChromeClient, DownloadListener, PictureListener and OnScrollListener passed to the setters.
 * isUseX5Core and isTbsWebView let a caller ask which engine backs an instance before using
 * engine-specific members such as the night-mode, AR or debug calls.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File

interface IWebView {
    /**
     * Returns the View to add to a layout; the interface instance is not itself a View.
     */
    fun getWebView(): View

    /**
     * The parameter is nullable, so callers may pass null as well as a client; the same holds for
     * the chrome client, download, scroll and picture listener setters.
     */
    fun setWebViewClient(client: WebViewClient?)

    fun getWebViewClient(): WebViewClient?

    fun setWebChromeClient(client: WebChromeClient?)

    fun getWebChromeClient(): WebChromeClient?

    fun addJavascriptInterface(obj: Any, interfaceName: String)

    fun removeJavascriptInterface(interfaceName: String)

    fun setDownloadListener(listener: DownloadListener?)

    fun loadUrl(url: String)

    /**
     * Overload of loadUrl that also carries a map of extra request headers.
     */
    fun loadUrl(url: String, extraHeaders: Map<String, String>)

    /**
     * The request body is sent as raw bytes, so callers must encode form data themselves.
     */
    fun postUrl(url: String, postData: ByteArray)

    fun loadData(data: String, mimeType: String?, encoding: String?)

    /**
     * baseUrl, mimeType, encoding and historyUrl may all be null; only the data string is
     * required.
     */
    fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?)

    fun clearView()

    fun getProgress(): Int

    fun getScale(): Float

    fun setOnScrollListener(listener: OnScrollListener?)

    fun setPictureListener(listener: android.webkit.WebView.PictureListener?)

    /**
     * Works in a pair with restoreState through the same Bundle; both return a nullable history
     * list.
     */
    fun saveState(outState: Bundle): WebBackForwardList?

    fun restoreState(inState: Bundle): WebBackForwardList?

    fun zoomIn(): Boolean

    fun zoomOut(): Boolean

    fun getTitle(): String?

    fun getFavicon(): Bitmap?

    fun getUrl(): String?

    fun getOriginalUrl(): String?

    fun hitTestResult(): HitTestResult

    fun canGoBack(): Boolean

    /**
     * steps counts history entries from the current one; canGoBackOrForward should be checked
     * before goBackOrForward.
     */
    fun canGoBackOrForward(steps: Int): Boolean

    fun goBack()

    fun goBackOrForward(steps: Int)

    fun copyBackForwardList(): WebBackForwardList?

    fun clearHistory()

    fun clearFormData()

    fun reload()

    fun refreshPlugins(reloadOpenPages: Boolean)

    fun getCertificate(): SslCertificate?

    fun setCertificate(certificate: SslCertificate?)

    fun destroy()

    fun canGoForward(): Boolean

    fun goForward()

    fun savePassword(host: String, username: String, password: String)

    /**
     * Returns an array of strings or null, and both host and realm may be null.
     */
    fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>?

    fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?)

    fun savePicture(b: Bundle, dest: File): Boolean

    fun restorePicture(b: Bundle, src: File): Boolean

    fun setScrollBarStyle(style: Int)

    fun setScrollBarEnabled(horizontalEnabled: Boolean, verticalEnabled: Boolean)

    /**
     * Stops loading
     */
    fun stopLoading()

    fun clearSslPreferences()

    fun documentHasImages(response: Message)

    fun saveWebArchive(filename: String)

    /**
     * Unlike the one-argument overload, this one reports its result as a String through the
     * callback.
     */
    fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>)

    fun clearCache(includeDiskFiles: Boolean)

    fun isPrivateBrowsingEnabled(): Boolean

    fun capturePicture(): Picture?

    fun getRendererPriorityWaivedWhenNotVisible(): Boolean

    fun getRendererRequestedPriority(): Int

    /**
     * Sets together the values read back by getRendererRequestedPriority and
     * getRendererPriorityWaivedWhenNotVisible.
     */
    fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean)

    fun getSettings(): WebSettings

    /**
     * Typed as Any? instead of a print adapter type, so callers must cast the result and handle
     * null.
     */
    fun createPrintDocumentAdapter(documentName: String): Any?

    fun freeMemory()

    fun pageDown(bottom: Boolean): Boolean

    fun pageUp(top: Boolean): Boolean

    fun getZoomControls(): View?

    fun canZoomIn(): Boolean

    fun canZoomOut(): Boolean

    fun invokeZoomPicker()

    fun requestFocusNodeHref(hrefMsg: Message?)

    fun requestImageRef(msg: Message)

    fun overlayHorizontalScrollbar(): Boolean

    fun overlayVerticalScrollbar(): Boolean

    fun getVisibleTitleHeight(): Int

    fun pauseTimers()

    fun resumeTimers()

    fun onPause()

    fun onResume()

    fun isTbsWebView(): Boolean

    fun showDebugView(title: String): Boolean

    fun getContentWidth(): Int

    fun getContentHeight(): Int

    /**
     * Named apart from View.getScrollX and getScrollY, so page scroll offsets are read through
     * these two.
     */
    fun getWebScrollX(): Int

    fun getWebScrollY(): Int

    fun dumpViewHierarchyWithProperties(out: BufferedWriter, level: Int)

    fun findHierarchyView(className: String, hashCode: Int): View?

    fun setARModeEnable(enable: Boolean)

    fun flingScroll(velocityX: Int, velocityY: Int)

    /**
     * Paired with isWebViewShouldBeTouched, which reads the same flag.
     */
    fun setWebViewShouldBeTouched(touch: Boolean)

    fun isWebViewShouldBeTouched(): Boolean

    fun setSysNightModeAlpha(sysNightModeAlpha: Int)

    fun getSysNightModeAlpha(): Int

    fun isDayMode(): Boolean

    /**
     * Polarity is the opposite of switchNightMode: true here means day, while true there means
     * night.
     */
    fun setDayOrNight(isDay: Boolean)

    fun isUseX5Core(): Boolean

    /**
     * initSharedCoreFailed is an Int, not a Boolean, and the three spend arguments are durations
     * measured against initStartTime; the result may be null.
     */
    fun reportInitPerformance(
            initStartTime: Long,
            initSharedCoreFailed: Int,
            initSharedCoreSpend: Long,
            initWebViewFactorySpend: Long): JSONObject?

    fun addToInnerView(child: View, params: ViewGroup.LayoutParams)

    /**
     * Overload taking plain width and height instead of a LayoutParams object.
     */
    fun addToInnerView(child: View, width: Int, height: Int)

    fun getInnerView(): View?

    fun setVideoFullScreen(activity: Context, fullscreen: Boolean): Boolean

    fun setNetworkAvailable(networkUp: Boolean)

    fun setInitialScale(scaleInPercent: Int)

    fun setVerticalScrollbarOverlay(overlay: Boolean)

    fun setHorizontalScrollbarOverlay(overlay: Boolean)

    fun setMapTrackballToArrowKeys(setMap: Boolean)

    fun switchNightMode(isNight: Boolean)

    /**
     * Takes no argument, unlike switchNightMode, which chooses either mode.
     */
    fun switchToNightMode()

    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?)

    fun customDiskCachePathEnabled(enabled: Boolean, path: String?)

    /**
     * Each callback carries both the old and the new offsets, so a listener can work out the
     * change itself; for example ox=0 and x=120 means a move of 120 along x.
     */
    interface OnScrollListener {
        /**
         * @param ox the value of scrollX before scrolling
         * @param oy the value of scrollY before scrolling
         * @param x current scrollX
         * @param y current scrollY
         */
        fun onScrollChanged(ox: Int, oy: Int, x: Int, y: Int)
    }
}
