package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/** The frame a native view sits in over a page; the view itself is its first child. */
class NativeViewLayout(context: Context) : FrameLayout(context)
