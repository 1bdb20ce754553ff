package com.syvonix.lib.applet.page.embed.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Marks the area of a native view that shows through the transparent web view; touches there go
 * to the native view.
 */
open class HoleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
