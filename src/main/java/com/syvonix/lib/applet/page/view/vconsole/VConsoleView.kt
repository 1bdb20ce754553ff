/*
 * Overlays a page with a draggable "vConsole" button and, once requested, a full-size console web
 * view behind it. Touches reach a ViewDragHelper driven by VConsoleDragCallback, which reads this
 * view's margins and windowWidth and windowHeight. Those two fields are set by updateWindowSize,
 * which layoutConsole calls with its top and left margins. The button starts invisible and is only
 * revealed by the work that updateWindowSize posts when told the layout changed.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.customview.widget.ViewDragHelper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.FinWebViewClient

class VConsoleView(context: Context) : FrameLayout(context) {

    /**
     * Slack used twice: the drag callback lets the button overhang edges by this much, and it is
     * subtracted from windowHeight to get the resting bottom margin.
     */
    internal val minBottomMargin: Int
    /**
     * Floor for every bottom margin computed here, so the button never rests closer than this to
     * the bottom edge.
     */
    internal val defaultBottomMargin: Int
    private val dragHelper: ViewDragHelper

    val vConsoleBtn: TextView

    /**
     * Written only by updateWindowSize; through layoutConsole they receive its topMargin and
     * leftMargin, in that order.
     */
    internal var windowWidth = 0
    internal var windowHeight = 0

    var vConsoleWebView: FinWebView? = null

    init {
        vConsoleBtn = TextView(context).apply {
            // Stays hidden until the posted block in updateWindowSize runs while the console web
            // view is not visible.
            visibility = View.INVISIBLE
            setBackgroundResource(R.drawable.fin_applet_btn_console)
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            setTextColor(Color.WHITE)
            text = "vConsole"
        }

        defaultBottomMargin = dip(15)
        minBottomMargin = dip(10.5f)

        dragHelper = ViewDragHelper.create(this, VConsoleDragCallback(this))
        val layoutParams = LayoutParams(dip(106), dip(48))
        layoutParams.gravity = Gravity.END or Gravity.BOTTOM
        layoutParams.bottomMargin = defaultBottomMargin
        // The button is added first; web views are later inserted at index 0, so the button always
        // draws above them.
        addView(vConsoleBtn, layoutParams)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Intercepts only once the helper starts a drag, which tryCaptureView limits to the
        // button, so other touches still reach children.
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        // Every event is fed to the helper, but this view never reports itself as consuming one.
        return false
    }

    /**
     * Each call builds a new hidden, transparent web view, replaces the field and adds another
     * child. A FinWebViewClient with the activity's mAppConfig is attached only when the context
     * is a FinAppHomeActivity.
     */
    fun createVConsoleWebView(): FinWebView {
        vConsoleWebView = FinWebView(context).apply {
            visibility = View.GONE
            getWebView().setBackgroundColor(Color.TRANSPARENT)
        }
        if (context is FinAppHomeActivity) {
            val activity = context as FinAppHomeActivity
            vConsoleWebView!!.setWebViewClient(FinWebViewClient(activity.mAppConfig, null))
        }
        addView(vConsoleWebView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return vConsoleWebView!!
    }

    /** The console web view, created on first use. */
    internal val host: FinWebView
        get() = vConsoleWebView ?: createVConsoleWebView()

    /**
     * Places the console below [topMargin] (the page's navigation/tab bar), with [leftMargin] as
     * the button's lower inset; [forceUpdate] re-clamps the button after the next layout.
     */
    internal fun layoutConsole(topMargin: Int, leftMargin: Int, forceUpdate: Boolean) {
        vConsoleWebView?.let { webView ->
            val params = webView.layoutParams as? LayoutParams ?: return@let
            // Params are reassigned only on a real change, since setting layoutParams requests a
            // new layout.
            if (params.topMargin != topMargin) {
                params.topMargin = topMargin
                webView.layoutParams = params
            }
        }
        updateWindowSize(topMargin, leftMargin, forceUpdate)
    }

    /** Puts the button back at its place for the current window size (after a rotation). */
    internal fun invalidateLayout() {
        updateBtnPosition()
    }

    fun updateBtnPosition() {
        val layoutParams = vConsoleBtn.layoutParams as LayoutParams
        layoutParams.gravity = Gravity.BOTTOM or Gravity.END
        // Example: windowHeight 200 and slack 30 give 170; windowHeight 40 gives 10, which is
        // raised to defaultBottomMargin.
        layoutParams.bottomMargin = (windowHeight - minBottomMargin).coerceAtLeast(defaultBottomMargin)
        vConsoleBtn.layoutParams = layoutParams
    }

    fun updateWindowSize(width: Int, height: Int, isLayoutChanged: Boolean) {
        this.windowWidth = width
        this.windowHeight = height
        if (isLayoutChanged) {
            // Runs after layout so that the view and button sizes are known.
            post {
                val viewHeight = this.height
                // A zero height means the view has not been measured yet, so no clamping is done.
                if (viewHeight == 0) return@post
                val layoutParams = vConsoleBtn.layoutParams as LayoutParams
                // Largest allowed bottom margin. Example: view 2000 px tall, width 150, button 144
                // and slack 30 give 1736.
                val maxBottomMargin = viewHeight - width - vConsoleBtn.height + minBottomMargin
                if (layoutParams.bottomMargin > maxBottomMargin) {
                    layoutParams.bottomMargin = maxBottomMargin.coerceAtLeast(defaultBottomMargin)
                    vConsoleBtn.layoutParams = layoutParams
                }
                // The button's bottom edge is checked against that limit minus height; past it,
                // the margin is reset the way updateBtnPosition does.
                if (vConsoleBtn.bottom > maxBottomMargin - height) {
                    layoutParams.bottomMargin = (windowHeight - minBottomMargin).coerceAtLeast(defaultBottomMargin)
                    vConsoleBtn.layoutParams = layoutParams
                }
                // The button shows only while the console itself is hidden.
                if (vConsoleWebView?.visibility != View.VISIBLE) {
                    vConsoleBtn.visibility = View.VISIBLE
                }
            }
        }
    }
}
