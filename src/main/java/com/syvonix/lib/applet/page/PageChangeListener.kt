/*
 * Detects page switches by checking the container's current page on every layout change of the
 * view this listens to. When that page differs from the last one seen by path or view id, the old
 * page gets a hide report with its close type and duration. The new page gets a referrer built
 * from the old one and then a show report. Each report calls the page's own hook and then records
 * an event through eventRecorder. visiblePage is the only state.
 */
package com.syvonix.lib.applet.page

import android.view.View
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo

internal class PageChangeListener(private val activity: FinAppHomeActivity) : View.OnLayoutChangeListener {
    /**
     * This is the last page reported as shown. It is null until the first layout change finds a
     * page and is never reset to null afterwards.
     */
    private var visiblePage: PageView2? = null

    /**
     * This is a getter, so the activity's container is read on every access.
     */
    private val appletContainer get() = activity.finAppletContainer

    private fun reportPageShow(page: PageView2) {
        val pageId = page.pageWebView.viewId
        val pagePath = page.path
        FLog.d(TAG, "onPageShow pageId : $pageId & pagePath : $pagePath")
        page.onPageShow()
        val finAppInfo = activity.mFinAppInfo

        val startParams = finAppInfo.startParams
        val eventInfo = ExtDataEventInfo.createExtInfo(
                pageView = page,
                scene = startParams?.scene ?: "",
                shareDepth = startParams?.shareDepth.orDefault(),
        )

        eventRecorder.recordPageShow(
                finAppInfo.appId ?: "",
                finAppInfo.appVersion ?: "",
                finAppInfo.sequence.orDefault(),
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion ?: "",
                finAppInfo.groupId ?: "",
                appletContainer.config.apiServer,
                pageId.toString(),
                pagePath,
                System.currentTimeMillis(),
                eventInfo
        )
    }

    private fun reportPageHide(page: PageView2) {
        val pageId = page.pageWebView.viewId
        val pagePath = page.path

        FLog.d(TAG, "onPageHide pageId : $pageId & pagePath : $pagePath")
        page.onPageHide()
        val finAppInfo = activity.mFinAppInfo

        // showDuration is divided by 1000, so for example 2500 is reported as 2.5.
        val eventInfo = ExtDataEventInfo.createExtInfo(
                pageView = page,
                eventDuration = page.showDuration / 1e3f
        )

        eventRecorder.recordPageHide(
                finAppInfo.appId ?: "",
                finAppInfo.appVersion ?: "",
                finAppInfo.sequence.orDefault(),
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion ?: "",
                finAppInfo.groupId ?: "",
                appletContainer.config.apiServer,
                pageId.toString(),
                pagePath,
                System.currentTimeMillis(),
                eventInfo
        )
    }

    override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
    ) {
        // Returning here when no page is available leaves visiblePage unchanged, so no hide report
        // is sent.
        val currentPage = appletContainer.eventDispatcher?.pageView?.pageCore
        if (currentPage == null) {
            FLog.d(TAG, "onLayoutChange pageCore is null")
            return
        }
        FLog.d(
                TAG,
                "onLayoutChange pageCore pageId : ${currentPage.pageWebView.viewId} & pagePath : ${currentPage.path}"
        )
        // A relayout of the page already shown returns here, so each page is reported only once
        // per visit.
        if (isSamePage(visiblePage, currentPage)) {
            FLog.d(TAG, "onLayoutChange isSamePage")
            return
        }
        val pageReferrer = PageReferrer()
        // This block is skipped for the first page, which then gets an empty PageReferrer.
        // closeType is copied from the new page's openType before the hide report runs.
        visiblePage?.run {
            closeType = currentPage.openType
            pageReferrer.title = page.getNavigationBarTitle(path)
            pageReferrer.path = path
            reportPageHide(this)
        }
        // visiblePage is assigned before reportPageShow, so the page counts as visible even if
        // that report throws.
        visiblePage = currentPage
        currentPage.page?.referrer = pageReferrer
        reportPageShow(currentPage)
    }

    private fun isSamePage(previous: PageView2?, current: PageView2?): Boolean {
        if (previous == null || current == null) {
            return false
        }
        // Path and view id must both match, so two open instances of the same path count as
        // different pages.
        return previous.path == current.path && previous.pageWebView.viewId == current.pageWebView.viewId
    }

    companion object {
        private const val TAG = "OnPageChangeListener"
    }
}
