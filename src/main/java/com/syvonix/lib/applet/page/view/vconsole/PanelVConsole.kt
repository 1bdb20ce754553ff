/*
 * Adapts the VConsoleManager's panel to the VConsole calls by forwarding each one to the manager.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * The applet's debug console as the standalone panel [manager] draws it: shown over the screen once
 * the applet asks for it, out of the way while a page shows an html web view.
 */
internal class PanelVConsole(private val manager: VConsoleManager) : VConsole {

    override fun getView(): View = manager.view

    override fun onOrientationChanged(orientation: Int) = manager.onOrientationChanged(orientation)

    override fun setNavigationStyle(style: String) = manager.setNavigationStyle(style)

    /**
     * The panel is hidden while an html web view is in place and restored when that web view is
     * removed.
     */
    override fun onHtmlWebViewInserted() = manager.hideView()

    override fun onHtmlWebViewRemoved() = manager.restoreVisibility()

    override fun init() {
        val root = (manager.view.context as com.syvonix.lib.applet.main.FinAppHomeActivity).rootLayout
        // A view that already has a parent is not added again, so a second init only shows it.
        if (manager.view.parent == null) {
            root.addView(manager.view, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        manager.showView()
    }
}
