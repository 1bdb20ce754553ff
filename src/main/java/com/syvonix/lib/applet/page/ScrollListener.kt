/*
 * Implementers must supply onScrollWithFlag; onScroll defaults to doing nothing.
 */
package com.syvonix.lib.applet.page

interface ScrollListener {
    fun onScrollWithFlag(l: Int, t: Int, isScrolling: Boolean)

    fun onScroll(l: Int, t: Int) {}
}
