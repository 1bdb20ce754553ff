/*
 * Builds a pull-to-refresh header: a white frame that centers a row holding a 20dp
 * ChrysanthemumView and a grey hint label, and implements the RefreshHeader callbacks so the label
 * and animation follow the refresh cycle. onPrepare and onReset put back the pulling hint.
 * onScroll swaps between the pulling and release hints as the drag ratio crosses 1. onRefresh
 * starts the animation and shows the loading text, and onComplete stops the animation. The only
 * mutable state is willRefresh, which makes the label change once per crossing instead of on every
 * scroll event.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.modules.ext.px2sp
import com.syvonix.lib.applet.modules.log.FLog

internal class DefaultHeader : FrameLayout, RefreshHeader {

    val chrysanthemumView: ChrysanthemumView
    val textView: TextView
    /**
     * True after a non-fixed scroll reported a ratio of at least 1, until one reports below 1.
     */
    private var willRefresh = false

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))

        val refreshContentView = FrameLayout(context).also {
            addView(it, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The cast holds because FrameLayout.addView with a width and height builds
            // FrameLayout.LayoutParams.
            val lp = it.layoutParams as FrameLayout.LayoutParams
            lp.gravity = Gravity.CENTER
        }
        val contentView = RelativeLayout(context).also {
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // These margins are part of the header's measured height, which getRefreshHeight
            // returns.
            lp.topMargin = dip(32)
            lp.bottomMargin = dip(40)
            refreshContentView.addView(it, lp)
        }
        chrysanthemumView = ChrysanthemumView(context).also {
            // The id must be set before the label is added, because the label's END_OF rule refers
            // to it.
            it.id = R.id.refresh_header_chrysanthemum_view
            contentView.addView(it, RelativeLayout.LayoutParams(dip(20), dip(20)).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            })
        }
        textView = TextView(context).also {
            it.textSize = px2sp(36)
            it.setText(R.string.fin_applet_pull_down_pulling_tip)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_888888))
            contentView.addView(it, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.END_OF, chrysanthemumView.id)
                leftMargin = dip(7)
            })
        }
    }

    override fun onRefresh(refreshLayout: FinRefreshLayout) {
        FLog.d("DefaultHeader", "onRefresh")
        chrysanthemumView.startAnimation()
        textView.setText(R.string.fin_applet_loading)
    }

    override fun onReset(refreshLayout: FinRefreshLayout) {
        FLog.d("DefaultHeader", "onReset")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    /**
     * Uses the current laid-out height, so this is 0 before the first layout.
     */
    override fun getRefreshHeight(): Int  = height

    /**
     * A 100px header allows dragging up to 400px.
     */
    override fun getMaxDragHeight(): Int = height * 4

    override fun onPrepare(refreshLayout: FinRefreshLayout) {
        FLog.d("DefaultHeader", "onPrepare")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onComplete(refreshLayout: FinRefreshLayout, success: Boolean) {
        FLog.d("DefaultHeader", "onComplete")
        chrysanthemumView.stopAnimation()
    }

    override fun onScroll(refreshLayout: FinRefreshLayout, headerY: Int, headerYRation: Float, isFixed: Boolean) {
        FLog.d("DefaultHeader", "onScroll $headerY $headerYRation $isFixed $willRefresh")
        // Example: a ratio of 0.8 then 1.05 switches to the release hint once, 1.2 changes
        // nothing, and 0.9 switches back; fixed scrolls never change the text.
        if (!isFixed) {
            if (headerYRation >= 1f && !willRefresh) {
                willRefresh = true
                textView.setText(R.string.fin_applet_pull_down_will_refresh_tip)
            } else if (headerYRation < 1f && willRefresh) {
                willRefresh = false
                textView.setText(R.string.fin_applet_pull_down_pulling_tip)
            }
        }
    }

    override fun getShowDelay(): Long = 0

    override fun getHideDelay(): Long = 0
}
