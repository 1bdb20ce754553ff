package com.syvonix.lib.applet.page.view.refreshlayout

/** The header a [FinRefreshLayout] shows above its content while it is pulled and refreshing. */
interface RefreshHeader {

    /** The refresh started (the header stays at its refresh height). */
    fun onRefresh(refreshLayout: FinRefreshLayout)

    /** The header went back up, out of sight. */
    fun onReset(refreshLayout: FinRefreshLayout)

    /** How far the header must be pulled for a refresh. */
    fun getRefreshHeight(): Int

    /** How far the header can be pulled at most. */
    fun getMaxDragHeight(): Int

    /** A pull begins. */
    fun onPrepare(refreshLayout: FinRefreshLayout)

    /** The refresh ended. */
    fun onComplete(refreshLayout: FinRefreshLayout, success: Boolean)

    /** The header is at [headerY], [headerYRation] of its refresh height; [isFixed]: held while refreshing. */
    fun onScroll(refreshLayout: FinRefreshLayout, headerY: Int, headerYRation: Float, isFixed: Boolean)

    /** Milliseconds before the header shows. */
    fun getShowDelay(): Long

    /** Milliseconds before the header hides once the refresh ends. */
    fun getHideDelay(): Long
}
