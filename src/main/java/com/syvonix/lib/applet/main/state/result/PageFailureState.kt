/*
 * Shows a failure for a single page inside its page view, choosing between a page-not-found state
 * and the page's error view. Page-not-found is recognised by comparing the error title with two
 * localized strings. Either way the page host is told the page has loaded. The applet-open report
 * is sent only when the previous state was a hot start. Unlike the other result states, this class
 * does not call syncShow from init.
 */
package com.syvonix.lib.applet.main.state.result

import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.core.page.PageState
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AppletBase
import com.syvonix.lib.applet.main.state.AppletState
import com.syvonix.lib.applet.main.o.loadstate.HotStartState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.view.webview.WebViewBridge

internal class PageFailureState(
    activity: FinAppHomeActivity,
    preState: AppletState,
    private val pageCore: PageView2,
    private val error: Error
) : AppletBase(activity) {

    /**
     * This is captured once at construction from the state that preceded this one.
     */
    private val fromLoading = preState is HotStartState

    override fun syncShow() {
        super.syncShow()
        if (error.title == activity.getString(R.string.fin_applet_page_not_found) ||
            error.title == AppletTextUtils.orDefault(activity.getString(R.string.fin_applet_page_not_found_notice))
        ) {
            showPageNotFound()
        } else {
            showErrorView()
        }
        pageHost.onPageLoaded(pageCore.path)
        if (fromLoading) {
            loadHost.appletStore.queryApplet(appInfo.appId, appInfo.appType)?.let { applet ->
                if (loadHost.isLoadingFinished()) {
                    reporter.reportAppletOpen(appInfo, applet, loadHost.eventCallback)
                }
            }
        }
    }

    private fun showPageNotFound() {
        pageCore.htmlWebLayout.visibility = View.VISIBLE
        // The HTML layout is made visible and set to LEGAL, and pull-to-refresh and the toast are
        // turned off before reLaunchIfNeeded.
        WebViewBridge.applyState(pageCore.htmlWebLayout, PageState.LEGAL)
        pageCore.disablePullDownRefresh()
        pageCore.toastView.hide()
        pageCore.reLaunchIfNeeded()
    }

    private fun showErrorView() {
        // Only code 12017 offers a retry button.
        if (error.errCode == 12017) {
            pageCore.errorView.setRetryVisible(true)
        } else {
            pageCore.errorView.setRetryVisible(false)
        }
        // The code is appended to the title, so title "Load failed" with code 404 gives "Load
        // failed(404)".
        pageCore.errorView.title = AppletTextUtils.orDefault(error.title + "(" + error.errCode + ")")
        pageCore.errorView.visibility = View.VISIBLE
    }
}
