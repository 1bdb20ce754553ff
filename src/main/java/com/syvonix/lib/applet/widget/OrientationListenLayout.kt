/*
 * Holds at most one listener, which the setter replaces or clears, and forwards the orientation
 * from each configuration change this view receives.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A frame layout that tells its listener the screen orientation whenever its configuration changes.
 */
class OrientationListenLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OrientationChangedListener {
        fun onOrientationChanged(orientation: Int)
    }

    private var listener: OrientationChangedListener? = null

    fun setOnOrientationChangedListener(listener: OrientationChangedListener?) {
        this.listener = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The value is the orientation field of Configuration, for example
        // Configuration.ORIENTATION_LANDSCAPE; nothing is sent when no listener is set.
        listener?.onOrientationChanged(newConfig.orientation)
    }
}
