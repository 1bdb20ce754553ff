/*
 * A FrameLayout that makes one plug-in web view the first time insertWebView runs, keeps it in
 * appletWebView and reuses it for later URLs until removeWebView destroys it and hides the layout.
 * Page-finished and title events from that web view go to the Callback. Back presses, activity
 * results, URL reads and script evaluation pass through to the web view while one is inserted and
 * do nothing otherwise. getWebView finds the inner FinWebView inside appletWebView, so it answers
 * null as soon as appletWebView is cleared. pageState is only stored, by applyState.
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import com.syvonix.lib.applet.core.page.PageState
import com.syvonix.lib.applet.tbs.IWebView as TbsIWebView
import com.syvonix.mop.plugins.R
import com.syvonix.mop.plugins.client.FinPluginClient
import com.syvonix.mop.plugins.modules.webview.FinAppletWebView

/**
 * A page's HTML web layout: the web page a `<web-view>` component shows over the page, in the
 * plug-ins' [FinAppletWebView] (inserted by
 * the page's "insertHTMLWebView", taken away by "removeHTMLWebView"), and the state the launch
 * states apply to it. [callback] is told of the web page's navigation and title.
 */
open class WebViewBridge(
    context: Context,
    private val callback: Callback?,
    private val webViewId: Int = 0
) : FrameLayout(context) {

    /** The view id of the page the web page lies over. */
    fun getWebViewId(): Int = webViewId

    /** Told of the web page's navigation (back may change) and of its document title. */
    interface Callback {
        /**
         * Called after each page finishes loading and after the web view is removed, so a listener
         * can check again whether back is possible.
         */
        fun onNavigationChanged()

        /**
         * Gets the title from the web chrome client, and it may be null.
         */
        fun onReceivedTitle(title: String?)
    }

    /** What the layout shows now; null until a state is applied. */
    var pageState: PageState? = null

    /**
     * Non-null exactly from the first insertWebView until removeWebView, so it also serves as the
     * "inserted" flag that isWebViewShowing and onBackPressed check.
     */
    private var appletWebView: FinAppletWebView? = null

    /** The plug-ins' web view showing the page ([FinAppletWebView]), null while none is inserted. */
    fun getAppletWebView(): FinAppletWebView? = appletWebView

    /** The web view of the page shown, null while none is inserted. */
    fun getWebView(): FinWebView? = appletWebView?.findViewById(R.id.finWebView)

    /**
     * Shows [url] in the plug-ins' web view over the page (made the first time, by
     * [FinPluginClient.uiManager]): its calls go to an API registry of its own for the screen.
     */
    fun insertWebView(url: String) {
        // The elvis reuses a web view that is already inserted. Callbacks, the file picker,
        // onCreate and addView therefore run once per web view, and a second insertWebView only
        // loads the new URL.
        val view = appletWebView ?: FinPluginClient.uiManager.createFinAppletWebView(context).also { view ->
            view.setWebviewClientCallback(object : FinAppletWebView.WebviewClientCallback {
                // Only finished loads are reported. Started loads are ignored.
                override fun onPageFinished(webView: TbsIWebView, url: String?) {
                    callback?.onNavigationChanged()
                }

                override fun onPageStarted(webView: TbsIWebView, url: String?, bitmap: Bitmap?) = Unit

                // Returning false in both overloads lets the web view load every URL itself, with
                // nothing intercepted.
                override fun shouldOverrideUrlLoading(webView: TbsIWebView, url: String?): Boolean = false

                override fun shouldOverrideUrlLoading(webView: TbsIWebView, request: WebResourceRequest): Boolean = false
            })
            view.setWebChromeClientCallback(object : FinAppletWebView.WebChromeClientCallback {
                override fun onReceivedTitle(title: String?) {
                    callback?.onReceivedTitle(title)
                }
            })
            (context as? Activity)?.let { view.initFilePicker(it) }
            // The web view's own lifecycle starts once, before it is attached to this layout and
            // stored.
            view.onCreate()
            // The web page fills the whole layout, covering the page beneath it.
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            appletWebView = view
        }
        // Set on every insert, because removeWebView leaves the layout GONE.
        visibility = View.VISIBLE
        view.loadUrl(url)
    }

    /** Takes the web view away; its APIs end with it. */
    fun removeWebView() {
        appletWebView?.let {
            removeView(it)
            it.onDestroy()
            // getWebView still finds the inner FinWebView here, because appletWebView is cleared
            // only on the next line. The inner view is destroyed after the wrapper's onDestroy.
            getWebView()?.destroy()
        }
        appletWebView = null
        visibility = View.GONE
        // The callback is told even when no web view was inserted.
        callback?.onNavigationChanged()
    }

    /** True while a web page shows. */
    fun isWebViewShowing(): Boolean = appletWebView != null && visibility == View.VISIBLE

    /**
     * Null while no web view is inserted.
     */
    fun getUrl(): String? = getWebView()?.getUrl()

    fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?) {
        // A leading "javascript:" scheme is stripped, so "javascript:foo()" runs as "foo()".
        // Nothing runs while no web view is inserted.
        getWebView()?.evaluateJavascript(js.removePrefix("javascript:"), valueCallback)
    }

    /** The web page goes back if it can: true when it did. */
    fun onBackPressed(): Boolean {
        val view = appletWebView ?: return false
        // False when nothing is inserted or the layout is hidden. Otherwise the answer is the web
        // view's own go-back result, so the caller handles back itself when the page history is
        // empty.
        return isWebViewShowing() && view.webViewGoBack()
    }

    /** A result for the web page (a file chooser it opened, an activity its APIs started). */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dropped when no web view is inserted.
        appletWebView?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        @JvmStatic
        fun applyState(layout: WebViewBridge, state: PageState) {
            layout.pageState = state
        }
    }
}
