/*
 * Default loading page built in code: a centred loading animation over a hidden failure column,
 * both stacked at full size in the FrameLayout.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * The SDK's own loading page: [FinAppletLoadingSurfaceView] while loading; on failure the applet's name, the error's
 * title and its message.
 */
class FinAppletDefaultLoadingPage(context: Context) : IFinAppletLoadingPage(context) {

    /**
     * Declared before failureLayout, whose initializer adds it. Kotlin runs property initializers
     * in order, so declaring these later would hand null views to addView.
     */
    private val titleView = TextView(context)

    private val messageView = TextView(context)

    override val loadingLayout: View = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        addView(FinAppletLoadingSurfaceView(context))
    }

    override val failureLayout: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
        addView(TextView(context).apply { id = R.id.tvAppName })
        addView(titleView)
        addView(messageView)
    }

    init {
        addView(loadingLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(failureLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Only fills the two texts and changes no visibility, so failureLayout stays GONE until
     * something else shows it.
     */
    override fun onLoadingFailure(title: String?, message: String?) {
        titleView.text = title
        messageView.text = message
    }
}
