/*
 * Declares what a page does with the debug console: places its view, passes on orientation and
 * navigation style, steps aside for html web views, and shows the console when the applet asks.
 * isEnabled tells whether a screen has a console.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.view.View
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The applet's debug console that moves with the top page (below its navigation bar); a screen
 * has one when its container holds one ([isEnabled]).
 */
interface VConsole {

    /** The console's view, which the top page puts in its layout. */
    fun getView(): View

    fun onOrientationChanged(orientation: Int)

    fun setNavigationStyle(style: String)

    fun onHtmlWebViewInserted()

    fun onHtmlWebViewRemoved()

    /** The applet asked for its console (initVConsole): it shows on the screen. */
    fun init()

    companion object {
        /** True when [activity]'s applet has a console. */
        fun isEnabled(activity: FinAppHomeActivity): Boolean = activity.finAppletContainer.hasVConsole()
    }
}
