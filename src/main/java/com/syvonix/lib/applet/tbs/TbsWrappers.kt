/*
 * Adapts the X5 engine to platform types mostly by wrapping: settings, history, requests and
 * dialog results become thin objects that forward each call to the X5 object they hold, so they
 * always show its current state. Resource responses are the exception and are rebuilt as new
 * objects in either direction. Enums that both engines share are converted by constant name.
 */
package com.syvonix.lib.applet.tbs

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebBackForwardList
import android.webkit.WebHistoryItem
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import com.tencent.smtt.sdk.WebView as TbsWebView
import com.tencent.smtt.sdk.WebSettings as TbsWebSettings
import com.tencent.smtt.export.external.interfaces.WebResourceRequest as TbsWebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse as TbsWebResourceResponse

/**
 * Converts between X5 (TBS) types and the platform or package types that IWebView callers see.
 */
internal object TbsWrappers {

    /** A null X5 list reads as an empty history. */
    fun wrap(list: com.tencent.smtt.sdk.WebBackForwardList?): WebBackForwardList = BackForwardListAdapter(list)

    /**
     * A new adapter is made on each call; it stores no values, so every getter asks X5.
     */
    fun wrap(settings: TbsWebSettings, webView: TbsWebView): WebSettings = WebSettingsAdapter(settings, webView)

    /**
     * Lets dialog code answer an X5 alert or confirm through the engine-neutral JsResult.
     */
    fun wrap(result: com.tencent.smtt.export.external.interfaces.JsResult): JsResult = object : JsResult {
        override fun cancel() = result.cancel()

        override fun confirm() = result.confirm()
    }

    /**
     * The prompt form also carries the typed text back to X5 on confirm(value).
     */
    fun wrap(result: com.tencent.smtt.export.external.interfaces.JsPromptResult): JsPromptResult = object : JsPromptResult {
        override fun cancel() = result.cancel()

        override fun confirm() = result.confirm()

        override fun confirm(value: String?) = result.confirm(value)
    }

    /**
     * Every getter reads the X5 request when it is called; nothing is captured at wrap time.
     */
    fun wrap(request: TbsWebResourceRequest): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = request.url

        override fun isForMainFrame(): Boolean = request.isForMainFrame

        override fun isRedirect(): Boolean = request.isRedirect

        override fun hasGesture(): Boolean = request.hasGesture()

        override fun getMethod(): String = request.method

        // The header names and values are those X5 reports, handed over unchanged.
        override fun getRequestHeaders(): Map<String, String> = request.requestHeaders
    }

    /** The platform constructor throws for a status code or reason phrase it does not accept. */
    fun wrap(response: TbsWebResourceResponse): WebResourceResponse = WebResourceResponse(
        response.mimeType, response.encoding, response.statusCode, response.reasonPhrase,
        response.responseHeaders, response.data
    )

    /** The status is copied only when the platform response has a reason phrase. */
    fun wrap(response: WebResourceResponse): TbsWebResourceResponse =
        TbsWebResourceResponse(response.mimeType, response.encoding, response.data).apply {
            // The headers are set on the new X5 response before the status.
            responseHeaders = response.responseHeaders
            response.reasonPhrase?.let { setStatusCodeAndReasonPhrase(response.statusCode, it) }
        }

    /**
     * Every method reads the X5 list live; with no list, the index is -1, the size is 0 and every
     * item is null.
     */
    private class BackForwardListAdapter(private val list: com.tencent.smtt.sdk.WebBackForwardList?) : WebBackForwardList() {
        /**
         * Each call wraps the current item in a new adapter, so two calls give different objects
         * for the same item.
         */
        override fun getCurrentItem(): WebHistoryItem? = list?.currentItem?.let { HistoryItemAdapter(it) }

        override fun getCurrentIndex(): Int = list?.currentIndex ?: -1

        override fun getItemAtIndex(index: Int): WebHistoryItem? = list?.getItemAtIndex(index)?.let { HistoryItemAdapter(it) }

        override fun getSize(): Int = list?.size ?: 0

        /**
         * The clone wraps the same X5 list, so it is not a snapshot: later navigation shows in
         * both.
         */
        override fun clone(): WebBackForwardList = BackForwardListAdapter(list)
    }

    /**
     * Forwards url, title and favicon to the X5 item it holds.
     */
    private class HistoryItemAdapter(private val item: com.tencent.smtt.sdk.WebHistoryItem) : WebHistoryItem() {
        /**
         * Every wrapped item reports id 0, whatever X5 holds.
         */
        override fun getId(): Int = 0

        override fun getUrl(): String? = item.url

        override fun getOriginalUrl(): String? = item.originalUrl

        override fun getTitle(): String? = item.title

        override fun getFavicon(): Bitmap? = item.favicon

        /**
         * The clone shares the X5 item rather than copying it.
         */
        override fun clone(): WebHistoryItem = HistoryItemAdapter(item)
    }

    /** X5 has the same enum constants, except TEXT_AUTOSIZING, which becomes NARROW_COLUMNS. */
    private fun toTbs(value: WebSettings.LayoutAlgorithm): TbsWebSettings.LayoutAlgorithm = when (value) {
        // NORMAL and SINGLE_COLUMN map to the X5 constants of the same name.
        WebSettings.LayoutAlgorithm.NORMAL -> TbsWebSettings.LayoutAlgorithm.NORMAL
        WebSettings.LayoutAlgorithm.SINGLE_COLUMN -> TbsWebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // For example, setting TEXT_AUTOSIZING stores NARROW_COLUMNS in X5.
        WebSettings.LayoutAlgorithm.NARROW_COLUMNS,
        WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING -> TbsWebSettings.LayoutAlgorithm.NARROW_COLUMNS
    }

    /**
     * Forwards each platform setting to the X5 settings of webView. Settings X5 does not have are
     * ignored, and their getters return the platform default.
     */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    private class WebSettingsAdapter(
        private val settings: TbsWebSettings,
        private val webView: TbsWebView
    ) : WebSettings() {

        /**
         * From here on, a setter and its getter forward to the same-named X5 setting, so a getter
         * returns what X5 kept rather than a value stored here.
         */
        override fun setNavDump(value: Boolean) = settings.setNavDump(value)

        override fun getNavDump(): Boolean = settings.getNavDump()

        override fun setSupportZoom(value: Boolean) = settings.setSupportZoom(value)

        override fun supportZoom(): Boolean = settings.supportZoom()

        override fun setMediaPlaybackRequiresUserGesture(value: Boolean) = settings.setMediaPlaybackRequiresUserGesture(value)

        override fun getMediaPlaybackRequiresUserGesture(): Boolean = settings.getMediaPlaybackRequiresUserGesture()

        override fun setBuiltInZoomControls(value: Boolean) = settings.setBuiltInZoomControls(value)

        override fun getBuiltInZoomControls(): Boolean = settings.getBuiltInZoomControls()

        override fun setDisplayZoomControls(value: Boolean) = settings.setDisplayZoomControls(value)

        override fun getDisplayZoomControls(): Boolean = settings.getDisplayZoomControls()

        override fun setAllowFileAccess(value: Boolean) = settings.setAllowFileAccess(value)

        override fun getAllowFileAccess(): Boolean = settings.getAllowFileAccess()

        override fun setAllowContentAccess(value: Boolean) = settings.setAllowContentAccess(value)

        override fun getAllowContentAccess(): Boolean = settings.getAllowContentAccess()

        override fun setLoadWithOverviewMode(value: Boolean) = settings.setLoadWithOverviewMode(value)

        override fun getLoadWithOverviewMode(): Boolean = settings.getLoadWithOverviewMode()

        override fun setEnableSmoothTransition(value: Boolean) = settings.setEnableSmoothTransition(value)

        override fun enableSmoothTransition(): Boolean = settings.enableSmoothTransition()

        override fun setUseWebViewBackgroundForOverscrollBackground(value: Boolean) = settings.setUseWebViewBackgroundForOverscrollBackground(value)

        override fun getUseWebViewBackgroundForOverscrollBackground(): Boolean = settings.getUseWebViewBackgroundForOverscrollBackground()

        override fun setSaveFormData(value: Boolean) = settings.setSaveFormData(value)

        override fun getSaveFormData(): Boolean = settings.getSaveFormData()

        override fun setSavePassword(value: Boolean) = settings.setSavePassword(value)

        override fun getSavePassword(): Boolean = settings.getSavePassword()

        /**
         * Text zoom is a percent passed unchanged; for example, 100 means normal size.
         */
        override fun setTextZoom(value: Int) = settings.setTextZoom(value)

        override fun getTextZoom(): Int = settings.getTextZoom()

        /**
         * Third-party cookies are not forwarded: the setter does nothing and the getter always
         * gives false.
         */
        override fun setAcceptThirdPartyCookies(value: Boolean) {}

        override fun getAcceptThirdPartyCookies(): Boolean = false

        /**
         * Mapped by constant name through valueOf, so FAR goes to X5's FAR; null passes as null,
         * and a name X5 lacks throws IllegalArgumentException.
         */
        override fun setDefaultZoom(value: ZoomDensity?) = settings.setDefaultZoom(value?.let { TbsWebSettings.ZoomDensity.valueOf(it.name) })

        /**
         * The reverse mapping, by the X5 constant's name.
         */
        override fun getDefaultZoom(): ZoomDensity? = settings.getDefaultZoom()?.let { ZoomDensity.valueOf(it.name) }

        override fun setLightTouchEnabled(value: Boolean) = settings.setLightTouchEnabled(value)

        override fun getLightTouchEnabled(): Boolean = settings.getLightTouchEnabled()

        /**
         * The integer user-agent mode is not forwarded and getUserAgent always gives 0, while
         * setUserAgentString below does reach X5.
         */
        override fun setUserAgent(value: Int) {}

        override fun getUserAgent(): Int = 0

        override fun setUseWideViewPort(value: Boolean) = settings.setUseWideViewPort(value)

        override fun getUseWideViewPort(): Boolean = settings.getUseWideViewPort()

        override fun setSupportMultipleWindows(value: Boolean) = settings.setSupportMultipleWindows(value)

        override fun supportMultipleWindows(): Boolean = settings.supportMultipleWindows()

        /**
         * toTbs handles the one constant X5 lacks, so this setter never looks up a missing name.
         */
        override fun setLayoutAlgorithm(value: LayoutAlgorithm?) = settings.setLayoutAlgorithm(value?.let { toTbs(it) })

        /**
         * Mapped back by name, so after TEXT_AUTOSIZING was set this returns NARROW_COLUMNS.
         */
        override fun getLayoutAlgorithm(): LayoutAlgorithm? = settings.getLayoutAlgorithm()?.let { LayoutAlgorithm.valueOf(it.name) }

        override fun setStandardFontFamily(value: String?) = settings.setStandardFontFamily(value)

        override fun getStandardFontFamily(): String? = settings.getStandardFontFamily()

        override fun setFixedFontFamily(value: String?) = settings.setFixedFontFamily(value)

        override fun getFixedFontFamily(): String? = settings.getFixedFontFamily()

        override fun setSansSerifFontFamily(value: String?) = settings.setSansSerifFontFamily(value)

        override fun getSansSerifFontFamily(): String? = settings.getSansSerifFontFamily()

        override fun setSerifFontFamily(value: String?) = settings.setSerifFontFamily(value)

        override fun getSerifFontFamily(): String? = settings.getSerifFontFamily()

        override fun setCursiveFontFamily(value: String?) = settings.setCursiveFontFamily(value)

        override fun getCursiveFontFamily(): String? = settings.getCursiveFontFamily()

        override fun setFantasyFontFamily(value: String?) = settings.setFantasyFontFamily(value)

        override fun getFantasyFontFamily(): String? = settings.getFantasyFontFamily()

        /**
         * Font sizes go over as plain ints, with no range check here.
         */
        override fun setMinimumFontSize(value: Int) = settings.setMinimumFontSize(value)

        override fun getMinimumFontSize(): Int = settings.getMinimumFontSize()

        override fun setMinimumLogicalFontSize(value: Int) = settings.setMinimumLogicalFontSize(value)

        override fun getMinimumLogicalFontSize(): Int = settings.getMinimumLogicalFontSize()

        override fun setDefaultFontSize(value: Int) = settings.setDefaultFontSize(value)

        override fun getDefaultFontSize(): Int = settings.getDefaultFontSize()

        override fun setDefaultFixedFontSize(value: Int) = settings.setDefaultFixedFontSize(value)

        override fun getDefaultFixedFontSize(): Int = settings.getDefaultFixedFontSize()

        override fun setLoadsImagesAutomatically(value: Boolean) = settings.setLoadsImagesAutomatically(value)

        override fun getLoadsImagesAutomatically(): Boolean = settings.getLoadsImagesAutomatically()

        override fun setBlockNetworkImage(value: Boolean) = settings.setBlockNetworkImage(value)

        override fun getBlockNetworkImage(): Boolean = settings.getBlockNetworkImage()

        override fun setBlockNetworkLoads(value: Boolean) = settings.setBlockNetworkLoads(value)

        override fun getBlockNetworkLoads(): Boolean = settings.getBlockNetworkLoads()

        /**
         * The JavaScript switch reaches X5, and getJavaScriptEnabled below reads it back.
         */
        override fun setJavaScriptEnabled(value: Boolean) = settings.setJavaScriptEnabled(value)

        override fun setAllowUniversalAccessFromFileURLs(value: Boolean) = settings.setAllowUniversalAccessFromFileURLs(value)

        override fun setAllowFileAccessFromFileURLs(value: Boolean) = settings.setAllowFileAccessFromFileURLs(value)

        override fun setPluginsEnabled(value: Boolean) = settings.setPluginsEnabled(value)

        /**
         * PluginState is converted by constant name, as ZoomDensity is.
         */
        override fun setPluginState(value: PluginState?) = settings.setPluginState(value?.let { TbsWebSettings.PluginState.valueOf(it.name) })

        /**
         * Database paths are passed as given, null included.
         */
        override fun setDatabasePath(value: String?) = settings.setDatabasePath(value)

        override fun setGeolocationDatabasePath(value: String?) = settings.setGeolocationDatabasePath(value)

        override fun setDatabaseEnabled(value: Boolean) = settings.setDatabaseEnabled(value)

        /**
         * The DOM storage switch is read back by getDomStorageEnabled.
         */
        override fun setDomStorageEnabled(value: Boolean) = settings.setDomStorageEnabled(value)

        override fun getDomStorageEnabled(): Boolean = settings.getDomStorageEnabled()

        override fun getDatabasePath(): String? = settings.getDatabasePath()

        override fun getDatabaseEnabled(): Boolean = settings.getDatabaseEnabled()

        /**
         * Geolocation has a setter only, with no matching getter overridden here.
         */
        override fun setGeolocationEnabled(value: Boolean) = settings.setGeolocationEnabled(value)

        override fun getJavaScriptEnabled(): Boolean = settings.getJavaScriptEnabled()

        override fun getAllowUniversalAccessFromFileURLs(): Boolean = false

        override fun getAllowFileAccessFromFileURLs(): Boolean = false

        override fun getPluginsEnabled(): Boolean = settings.getPluginsEnabled()

        override fun getPluginState(): PluginState? = settings.getPluginState()?.let { PluginState.valueOf(it.name) }

        override fun setJavaScriptCanOpenWindowsAutomatically(value: Boolean) = settings.setJavaScriptCanOpenWindowsAutomatically(value)

        override fun getJavaScriptCanOpenWindowsAutomatically(): Boolean = settings.getJavaScriptCanOpenWindowsAutomatically()

        override fun setDefaultTextEncodingName(value: String?) = settings.setDefaultTextEncodingName(value)

        override fun getDefaultTextEncodingName(): String? = settings.getDefaultTextEncodingName()

        /**
         * A null user-agent string is passed to X5 as is.
         */
        override fun setUserAgentString(value: String?) = settings.setUserAgentString(value)

        override fun getUserAgentString(): String? = settings.getUserAgentString()

        override fun setNeedInitialFocus(value: Boolean) = settings.setNeedInitialFocus(value)

        /**
         * RenderPriority is converted by constant name; it is set-only, with no getter.
         */
        override fun setRenderPriority(value: RenderPriority?) = settings.setRenderPriority(value?.let { TbsWebSettings.RenderPriority.valueOf(it.name) })

        /**
         * Cache and mixed-content modes are ints passed unchanged in both directions.
         */
        override fun setCacheMode(value: Int) = settings.setCacheMode(value)

        override fun getCacheMode(): Int = settings.getCacheMode()

        override fun setMixedContentMode(value: Int) = settings.setMixedContentMode(value)

        override fun getMixedContentMode(): Int = settings.getMixedContentMode()

        /**
         * The encrypted-video overlay, offscreen pre-raster and disabled action-mode items are not
         * forwarded: their setters do nothing and their getters give false or 0.
         */
        override fun setVideoOverlayForEmbeddedEncryptedVideoEnabled(value: Boolean) {}

        override fun getVideoOverlayForEmbeddedEncryptedVideoEnabled(): Boolean = false

        override fun setOffscreenPreRaster(value: Boolean) {}

        override fun getOffscreenPreRaster(): Boolean = false

        /**
         * Safe browsing is forwarded to X5 and read back from it.
         */
        override fun setSafeBrowsingEnabled(value: Boolean) = settings.setSafeBrowsingEnabled(value)

        override fun getSafeBrowsingEnabled(): Boolean = settings.getSafeBrowsingEnabled()

        override fun setDisabledActionModeMenuItems(value: Int) {}

        override fun getDisabledActionModeMenuItems(): Int = 0
    }
}
