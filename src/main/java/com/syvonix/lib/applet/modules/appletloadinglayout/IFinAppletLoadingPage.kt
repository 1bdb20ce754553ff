/*
 * Contract for a loading page: a subclass supplies both layouts and must add them to itself, since
 * this base adds no children. onLoadingFailure receives the error's title and message.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * The page an applet screen shows while the applet loads, and when loading fails; a host may name
 * its own subclass (uiConfig.loadingLayoutCls), built by reflection with a (Context) constructor.
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    /** Shown while the applet loads. */
    abstract val loadingLayout: View

    /** Shown when loading failed; holds a view with id tvAppName for the applet's name. */
    abstract val failureLayout: View

    abstract fun onLoadingFailure(title: String?, message: String?)
}
