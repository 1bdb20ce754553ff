package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.core.page.PageState

/**
 * Issue 5's hand-over type for the page's HTML web layout, which issue 6 brings with the web views
 * (this file goes then): the layout and the state it shows.
 */
abstract class WebViewBridge(context: Context) : FrameLayout(context) {

    /** What the layout shows now; null until a state is applied. */
    var pageState: PageState? = null

    /** Set once the page in it reports its DOM ready. */
    abstract fun setDomReady(ready: Boolean)

    companion object {
        @JvmStatic
        fun applyState(layout: WebViewBridge, state: PageState) {
            layout.pageState = state
        }
    }
}
