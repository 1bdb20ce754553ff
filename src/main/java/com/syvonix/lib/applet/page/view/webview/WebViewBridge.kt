package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.core.page.PageState
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.tbs.IWebView as TbsIWebView
import com.syvonix.lib.applet.tbs.WebChromeClient
import com.syvonix.lib.applet.tbs.WebViewClient

/**
 * A page's HTML web layout: the web page a `<web-view>` component shows over the page (inserted by
 * the page's "insertHTMLWebView", taken away by "removeHTMLWebView"), and the state the launch
 * states apply to it. [callback] is told of the web page's navigation and title. The web page's
 * scripts call the applet's APIs through this bridge (the screen's APIs, WebModuleApi's
 * invokeMiniProgramAPI among them); their events go to the service as the page [webViewId]'s.
 */
open class WebViewBridge(
    context: Context,
    private val callback: Callback?,
    private val webViewId: Int = 0
) : FrameLayout(context), IBridge {

    /** The view id of the page the web page lies over. */
    fun getWebViewId(): Int = webViewId

    private val apisManager get() = (context as FinAppHomeActivity).finAppletContainer.apiEngine

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        apisManager?.invoke(Event(event, params, callbackId), this)
    }

    override fun invoke(event: String?, params: String?): String? = apisManager?.invokeSync(Event(event, params))

    override fun publish(event: String?, params: String?, viewIds: String?) {
        (context as FinAppHomeActivity).notifyServiceSubscribeHandler(event, params, webViewId)
    }

    override fun callback(callbackId: String?, result: String?) {
        webView?.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result))
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) = invoke(event, params, callbackId)

    override fun webPublish(event: String?, params: String?, viewIds: String?) = publish(event, params, viewIds)

    override fun webCallback(callbackId: String?, result: String?) = callback(callbackId, result)

    /** Told of the web page's navigation (back may change) and of its document title. */
    interface Callback {
        fun onNavigationChanged()

        fun onReceivedTitle(title: String?)
    }

    /** What the layout shows now; null until a state is applied. */
    var pageState: PageState? = null

    private var webView: FinWebView? = null

    /** The web view of the page shown, null while none is inserted. */
    fun getWebView(): FinWebView? = webView

    /** Shows [url] in a web view over the page (made the first time). */
    fun insertWebView(url: String) {
        val view = webView ?: FinWebView(context).also { view ->
            view.getSettings().setJavaScriptEnabled(true)
            view.setJsHandler(this)
            view.setWebViewClient(object : WebViewClient() {
                override fun onPageFinished(view: TbsIWebView, url: String?) {
                    callback?.onNavigationChanged()
                }
            })
            view.setWebChromeClient(object : WebChromeClient() {
                override fun onReceivedTitle(webView: TbsIWebView, title: String?) {
                    callback?.onReceivedTitle(title)
                }
            })
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            webView = view
        }
        visibility = View.VISIBLE
        view.loadUrl(url)
    }

    /** Takes the web view away. */
    fun removeWebView() {
        webView?.let {
            removeView(it)
            it.destroy()
        }
        webView = null
        visibility = View.GONE
        callback?.onNavigationChanged()
    }

    /** True while a web page shows. */
    fun isWebViewShowing(): Boolean = webView != null && visibility == View.VISIBLE

    fun getUrl(): String? = webView?.getUrl()

    fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?) {
        webView?.evaluateJavascript(js.removePrefix("javascript:"), valueCallback)
    }

    /** The web page goes back if it can: true when it did. */
    fun onBackPressed(): Boolean {
        val view = webView ?: return false
        if (isWebViewShowing() && view.canGoBack()) {
            view.goBack()
            return true
        }
        return false
    }

    /** A result for the web page (a file chooser it opened): nothing it waits for here. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    companion object {
        @JvmStatic
        fun applyState(layout: WebViewBridge, state: PageState) {
            layout.pageState = state
        }
    }
}
