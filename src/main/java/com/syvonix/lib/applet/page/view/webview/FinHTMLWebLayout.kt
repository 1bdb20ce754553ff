package com.syvonix.lib.applet.page.view.webview

import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.tbs.IWebView as TbsIWebView
import com.syvonix.lib.applet.tbs.WebChromeClient
import com.syvonix.lib.applet.tbs.WebViewClient
import java.io.File
import java.io.FileInputStream
import java.net.URLConnection

/**
 * A web page in a layout of its own (an offline web applet's page): its scripts call the applet's
 * APIs through [apisManager] on the web view's bridge, their web events go to [pageCore] (the page
 * the layout stands in, null when it stands alone), the applet's "finfile://" files are read from
 * its folders ([appConfig]), [url] is loaded at once when given, and
 * [listener] is told of the page's navigation and title.
 */
class FinHTMLWebLayout(
    activity: FinAppHomeActivity,
    private val appConfig: AppConfig,
    private val apisManager: ApisManager,
    private val pageCore: PageView2?,
    url: String?,
    private val listener: Listener?
) : FrameLayout(activity) {

    /** Told after each navigation of the page (back may change) and of its document title. */
    interface Listener {
        fun onNavigationChanged()

        fun onReceivedTitle(title: String)
    }

    val webView: FinWebView = FinWebView(activity)

    private val bridge = object : IBridge {
        override fun invoke(event: String?, params: String?, callbackId: String?) =
            apisManager.invoke(Event(event, params, callbackId), this)

        override fun invoke(event: String?, params: String?): String? = apisManager.invokeSync(Event(event, params))

        override fun publish(event: String?, params: String?, viewIds: String?) =
            webPublish(event, params, viewIds)

        override fun callback(callbackId: String?, result: String?) =
            webView.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result))

        override fun webInvoke(event: String?, params: String?, callbackId: String?) {
            pageCore?.webInvoke(event, params, callbackId)
        }

        override fun webPublish(event: String?, params: String?, viewIds: String?) {
            pageCore?.webPublish(event, params, viewIds)
        }

        override fun webCallback(callbackId: String?, result: String?) = callback(callbackId, result)
    }

    /**
     * The settings, bridge and clients are all in place before the final loadUrl, so the first
     * page already has them.
     */
    init {
        webView.getSettings().setJavaScriptEnabled(true)
        webView.getSettings().setAllowFileAccess(true)
        webView.setJsHandler(bridge)
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: TbsIWebView, url: String?) {
                listener?.onNavigationChanged()
            }

            /** The applet's own files ("finfile://" urls) are read from its folders. */
            override fun shouldInterceptRequest(view: TbsIWebView, url: String?): WebResourceResponse? {
                // Returning null leaves the web view to load the url itself, and the same happens
                // for a finfile url with no file behind it.
                if (url == null || !url.startsWith("finfile://")) return null
                val file = File(appConfig.getLocalFileAbsolutePath(context, url))
                if (!file.isFile) return null
                // The type comes from the file name, so "a.png" gives "image/png"; names with no
                // known type are sent as "application/octet-stream".
                val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
                // The stream is handed to the web view, which reads it.
                return WebResourceResponse(type, "UTF-8", FileInputStream(file))
            }
        })
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(webView: TbsIWebView, title: String?) {
                // A null title is passed on as an empty string.
                listener?.onReceivedTitle(title.orEmpty())
            }
        })
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        url?.let { webView.loadUrl(it) }
    }

    fun canGoBack(): Boolean = webView.canGoBack()

    /** The page goes back one step; the listener hears of it as of any navigation. */
    fun goBack() {
        webView.goBack()
        // This is reported as soon as goBack returns, not only through onPageFinished.
        listener?.onNavigationChanged()
    }
}
