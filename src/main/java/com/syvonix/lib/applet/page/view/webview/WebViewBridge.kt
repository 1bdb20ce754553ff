package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.core.page.PageState
import com.syvonix.lib.applet.tbs.IWebView as TbsIWebView
import com.syvonix.lib.applet.tbs.WebChromeClient
import com.syvonix.lib.applet.tbs.WebViewClient

/**
 * A page's HTML web layout: the web page a `<web-view>` component shows over the page (inserted by
 * the page's "insertHTMLWebView", taken away by "removeHTMLWebView"), and the state the launch
 * states apply to it. [callback] is told of the web page's navigation and title.
 */
open class WebViewBridge(context: Context, private val callback: Callback?) : FrameLayout(context) {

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
