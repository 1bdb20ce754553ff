/*
 * A single factory the SDK calls whenever it needs a web view; the view is built on the context
 * passed in.
 */
package com.syvonix.mop.plugins.sdk.api

import android.content.Context
import com.syvonix.mop.plugins.modules.webview.FinAppletWebView

/**
 * Makes the plug-ins' views that the SDK shows: the web view of an applet page's `<web-view>`.
 */
interface IUIManager {

    /**
     * The context given is the one the new web view is created with.
     */
    fun createFinAppletWebView(context: Context): FinAppletWebView
}
