package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/** The plain frame layout the SDK's page layers (such as the WebRTC layer) are built on. */
open class BaseLayout(context: Context) : FrameLayout(context)
