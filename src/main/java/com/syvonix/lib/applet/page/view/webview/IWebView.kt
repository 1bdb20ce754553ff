package com.syvonix.lib.applet.page.view.webview

/** A page's web view as its page sees it: the id the applet's events name it by. */
interface IWebView {

    /** The id, unique in the process, that page events address this web view by. */
    val viewId: Int

    /** The page a web view shows in, as the web view asks it. */
    interface Host {

        /** True when the page is the first on the applet's page stack (nothing to go back to). */
        fun isFirstPage(): Boolean
    }
}
