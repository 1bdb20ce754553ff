/*
 * Runnable that refreshes the given page's navigation bar when run.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.page.PageView

internal class PageRunnable(private val page: PageView) : Runnable {
    override fun run() {
        page.refreshNavigationBar()
    }
}
