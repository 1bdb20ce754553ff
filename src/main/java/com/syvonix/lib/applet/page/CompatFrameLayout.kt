/*
 * Every setLayoutTransition call goes through a device check; on the one matched device the
 * argument, even null, is ignored and any existing transition stays in place.
 */
package com.syvonix.lib.applet.page

import android.animation.LayoutTransition
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout

internal class CompatFrameLayout : FrameLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Skips setting the layout transition on GiONEE GN9008 devices running Android API 22.
     */
    private fun setLayoutTransitionCompatibility(transition: LayoutTransition?) {
        // All three must match, so any other API level, brand or product forwards the transition
        // unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BRAND == "GiONEE" && Build.PRODUCT == "GN9008") {
            // skip on this device
        } else {
            super.setLayoutTransition(transition)
        }
    }

    override fun setLayoutTransition(transition: LayoutTransition?) = setLayoutTransitionCompatibility(transition)

}
