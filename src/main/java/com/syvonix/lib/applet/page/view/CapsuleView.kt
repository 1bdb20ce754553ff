/*
 * Builds a row of two text buttons inside an inner container. Callers toggle the buttons, set
 * their click listeners, switch their text color and read the inner container for its bounds.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The capsule at the screen's top right: the more button (the page's menu) and the close button.
 */
class CapsuleView(context: Context) : LinearLayout(context) {

    private val moreButton = TextView(context).apply { text = "···"; gravity = Gravity.CENTER }

    private val closeButton = TextView(context).apply { text = "✕"; gravity = Gravity.CENTER }

    /** The layout the two buttons lie in (getMenuButtonBoundingClientRect measures it). */
    private val buttonContainer = LinearLayout(context).apply {
        addView(moreButton)
        addView(closeButton)
    }

    init {
        addView(buttonContainer)
    }

    fun getButtonContainer(): View = buttonContainer

    /** [closeHidden] hides the close button, [moreVisible] shows the more button. */
    fun setupButtons(closeHidden: Boolean, moreVisible: Boolean) = setButtonsVisible(moreVisible, !closeHidden)

    /**
     * setupButtons maps onto this call: closeHidden false with moreVisible true shows both
     * buttons.
     */
    fun setButtonsVisible(moreVisible: Boolean, closeVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button frees its space and the row closes up.
        moreButton.visibility = if (moreVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (closeVisible) View.VISIBLE else View.GONE
    }

    fun setOnMoreButtonClickListener(listener: View.OnClickListener) = moreButton.setOnClickListener(listener)

    fun setOnCloseButtonClickListener(listener: View.OnClickListener) = closeButton.setOnClickListener(listener)

    /** "light": white buttons (for a dark bar); else dark ones. */
    fun setButtonStyle(style: String) {
        // Any style other than exactly "light" gives black.
        val color = if (style == "light") Color.WHITE else Color.BLACK
        moreButton.setTextColor(color)
        closeButton.setTextColor(color)
    }
}
