/*
 * Stacks the page's content under a refresh header and moves the content down by the header's
 * refresh height while a refresh runs. A refreshing flag makes start and stop each run only once
 * per refresh, and each calls the header's hooks in a fixed order.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * A page's pull-down refresh: the page's content under a [RefreshHeader] that shows while a
 * refresh runs ([startRefresh] from the page's API or the user's pull, [stopRefresh] when the
 * applet says it is done); [onRefreshListener] is told when a refresh starts.
 */
class FinRefreshLayout(context: Context) : FrameLayout(context) {

    /** Told when a refresh starts. */
    fun interface OnRefreshListener {
        fun onRefresh()
    }

    private var header: RefreshHeader = DefaultHeader(context)
    private var refreshing = false
    var onRefreshListener: OnRefreshListener? = null

    /** The content (the page's web view), under the header. */
    var contentView: View? = null
        private set

    init {
        (header as View).visibility = View.GONE
        // The header is always cast to View, so any header used here must be a View.
        addView(header as View, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setContentView(view: View) {
        contentView?.let { removeView(it) }
        contentView = view
        // Adding at index 0 keeps the content under the header; any previous content view is
        // removed first.
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getHeader(): RefreshHeader = header

    fun isRefreshing(): Boolean = refreshing

    /** Shows the header at its refresh height and tells [onRefreshListener] if [notify]. */
    fun startRefresh(notify: Boolean) {
        if (refreshing) return
        refreshing = true
        header.onPrepare(this)
        val headerView = header as View
        headerView.visibility = View.VISIBLE
        // Brought to the front so the header draws over the content.
        headerView.bringToFront()
        // Reports a pull at exactly the refresh height, with ratio 1 and fixed, before calling
        // onRefresh.
        header.onScroll(this, header.getRefreshHeight(), 1f, true)
        header.onRefresh(this)
        // The content moves down by the same height, and stopRefresh moves it back to 0.
        contentView?.translationY = header.getRefreshHeight().toFloat()
        // Without notify, the header shows but the listener hears nothing.
        if (notify) onRefreshListener?.onRefresh()
    }

    /** Ends the refresh: the header hides and the content goes back up. */
    fun stopRefresh() {
        if (!refreshing) return
        refreshing = false
        header.onComplete(this, true)
        contentView?.translationY = 0f
        (header as View).visibility = View.GONE
        header.onReset(this)
    }
}
