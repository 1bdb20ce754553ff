/*
 * Calls onLoadMore when scrolling stops with the adapter's final item as the last laid-out child
 * and the most recent nonzero dy positive, meaning the content moved toward its end.
 */
package com.syvonix.mop.plugins.maps.listener

import androidx.recyclerview.widget.RecyclerView

abstract class LoadMoreScrollListener : RecyclerView.OnScrollListener() {

    /**
     * Reset to 0 on every idle, so a later idle without fresh movement does not trigger another
     * load.
     */
    private var lastDy = 0

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (recyclerView.childCount > 0) {
                val pos =
                    recyclerView.getChildAdapterPosition(recyclerView.getChildAt(recyclerView.childCount - 1))
                if (pos == recyclerView.adapter.itemCount - 1) {
                    if (lastDy > 0) {
                        onLoadMore()
                    }
                }
            }
            lastDy = 0
        }
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        // Events with zero dy are skipped so they cannot erase the direction of the last real
        // movement.
        if (dy != 0) {
            lastDy = dy
        }
    }

    abstract fun onLoadMore()

}
