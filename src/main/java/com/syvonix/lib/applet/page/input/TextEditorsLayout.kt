package com.syvonix.lib.applet.page.input

import android.content.Context
import android.widget.FrameLayout

/** The layer over a page that holds its native inputs' edit texts, placed at their inputs' positions. */
internal class TextEditorsLayout(context: Context) : FrameLayout(context)
