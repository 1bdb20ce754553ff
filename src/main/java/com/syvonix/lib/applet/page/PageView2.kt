package com.syvonix.lib.applet.page

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.widget.ToastView

/**
 * The core view of one applet page, the web view that shows it (the page comes with the JS engine):
 * here what the launch states use of a page that failed to load.
 */
abstract class PageView2(context: Context) : FrameLayout(context) {

    abstract val path: String?

    /** The page's load error, null while it loads or shows. */
    abstract val error: Error?

    abstract val htmlWebLayout: View

    abstract val toastView: ToastView

    abstract val errorView: ErrorView

    abstract fun disablePullDownRefresh()

    abstract fun reLaunchIfNeeded()

    /** The page's error notice, with a retry button that can be hidden. */
    abstract class ErrorView(context: Context) : FrameLayout(context) {

        abstract var title: String?

        abstract fun setRetryVisible(visible: Boolean)
    }
}
