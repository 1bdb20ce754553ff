/*
 * A FrameLayout that shows one keyboard accessory, configured by params whose id becomes the
 * view's tag. The style's height is applied when the view is attached and again when update brings
 * a new style. Visibility follows params.hide only when updateBottomMargin runs, and the view
 * consumes every touch it receives.
 */
package com.syvonix.lib.applet.page.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.model.KeyboardAccessoryStyle
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.modules.ext.parseSize
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.keyboard.KeyboardAccessory

internal class KeyboardAccessoryView : FrameLayout, KeyboardAccessory {

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    /**
     * params must be set before the view is attached or updated, since onAttachedToWindow and
     * update both read it.
     */
    constructor(context: Context, params: KeyboardAccessoryParams) : this(context, null as AttributeSet?) {
        this.params = params
        tag = params.id
    }

    override fun updateBottomMargin(bottomMargin: Int) {
        visibility = if (params.hide) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // The cast requires FrameLayout layout params, so the parent must be a FrameLayout.
        val lp = layoutParams as LayoutParams
        lp.bottomMargin = bottomMargin
        requestLayout()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consumes every touch so nothing beneath the accessory receives it.
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyStyle(params.style)
    }

    override fun hide() {
        visibility = View.GONE
    }

    fun update(keyboardAccessoryParams: KeyboardAccessoryParams) {
        FLog.d(TAG, "update\r\n" +
                "keyboardAccessoryParams : $keyboardAccessoryParams\r\n" +
                "params: ${this.params}")
        if (keyboardAccessoryParams == this.params) return
        val oldStyle = this.params.style
        val newStyle = keyboardAccessoryParams.style
        // A null incoming style never counts as a change. Example: if only hide flips and the new
        // style is null, the stored params become a copy that keeps the old style.
        val needUpdateStyle = null != newStyle && newStyle != oldStyle
        val needUpdateVisibility = this.params.hide != keyboardAccessoryParams.hide

        if (!needUpdateStyle && !needUpdateVisibility) {
            return
        }
        // A changed hide flag is only stored here; the view's visibility changes on the next
        // updateBottomMargin call.
        this.params = if (null == newStyle) keyboardAccessoryParams.copy(style = oldStyle) else keyboardAccessoryParams
        applyStyle(this.params.style)
    }

    private fun applyStyle(style: KeyboardAccessoryStyle?) {
        // Height is capped at 200 before conversion to pixels.
        val height = parseSize(style?.height).coerceAtMost(200f)
        (layoutParams as LayoutParams).apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            this.height = dip(context, height)
        }
    }

    companion object {
        private const val TAG = "KeyboardAccessory"
    }


    lateinit var params: KeyboardAccessoryParams

}
