package com.syvonix.lib.applet.page

/**
 * Issue 5's hand-over type for page/PageView.java, which issue 6 brings in (this file goes then):
 * one page of the running applet, as the home screen's files call it.
 */
interface PageView {

    val pageCore: PageView2?

    val pagePath: String?

    fun refreshNavigationBar()

    fun clearDialogMessage()

    fun onMoreButtonClick()
}
