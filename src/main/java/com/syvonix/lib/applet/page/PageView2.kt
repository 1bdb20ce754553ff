package com.syvonix.lib.applet.page

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.view.webview.WebViewBridge
import com.syvonix.lib.applet.widget.ToastView

/**
 * The core view of one applet page, the web view that shows it (the page comes with the JS engine):
 * here what the launch states use of a page that failed to load.
 */
abstract class PageView2(context: Context) : FrameLayout(context) {

    abstract val path: String

    /** The page's load error, null while it loads or shows. */
    abstract val error: Error?

    abstract val htmlWebLayout: WebViewBridge

    /** The web view the page's own content runs in. */
    abstract val pageWebView: WebViewBridge

    /** The page's DOM is ready (its "__DOMReady" event came). */
    abstract fun onDomReady()

    abstract val toastView: ToastView

    abstract val errorView: ErrorView

    abstract fun disablePullDownRefresh()

    abstract fun reLaunchIfNeeded()

    /** An active page takes the applet's events; a hidden one doesn't. */
    abstract fun setActive(active: Boolean)

    /** The page's error notice, with a retry button that can be hidden. */
    abstract class ErrorView(context: Context) : FrameLayout(context) {

        abstract var title: String?

        abstract fun setRetryVisible(visible: Boolean)
    }
}
