/*
 * Lays out a bar as a FrameLayout with three aligned groups: back and home at the start, the
 * spinner and title centered, and the capsule host and an optional right icon button at the end.
 * Setters change only the views' visibility, text, color or listeners; the navigation style is
 * merely stored for callers to read. The capsule view is moved between bars by re-parenting it
 * into this bar's host.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.modules.ext.dip

/**
 * A page's navigation bar: back and home buttons on the left, the title (with a loading spinner)
 * in the middle and the capsule on the right; its style ("default", "custom", "hide") says
 * whether the page shows it.
 */
class NavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val backButton = TextView(context).apply {
        text = "‹"
        textSize = 28f
        gravity = Gravity.CENTER
        visibility = View.GONE
        // The default back action presses back on the hosting activity when the context is one;
        // setOnLeftButtonClickListener replaces it.
        setOnClickListener { (context as? android.app.Activity)?.onBackPressed() }
    }
    private val homeButton = TextView(context).apply {
        text = "⌂"
        textSize = 20f
        gravity = Gravity.CENTER
        visibility = View.GONE
    }
    private val titleView = TextView(context).apply {
        textSize = 17f
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
    }
    private val loadingView = ProgressBar(context).apply { visibility = View.GONE }
    private val rightButton = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        visibility = View.GONE
    }
    /**
     * Empty until setCapsuleView puts the capsule in; it wraps the capsule's width.
     */
    private val capsuleLayout = FrameLayout(context)
    private var navigationStyle: String? = null
    /**
     * Read only while setCapsuleView runs, so it must be set before that call for the title to be
     * limited.
     */
    private var adaptToCapsule = false

    init {
        // All groups and the bar's minimum height share this one height.
        val barHeight = dip(44)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(backButton, LinearLayout.LayoutParams(dip(44), barHeight))
            addView(homeButton, LinearLayout.LayoutParams(dip(44), barHeight))
        }, LayoutParams(LayoutParams.WRAP_CONTENT, barHeight, Gravity.START or Gravity.CENTER_VERTICAL))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(loadingView, LinearLayout.LayoutParams(dip(18), dip(18)))
            addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }, LayoutParams(LayoutParams.WRAP_CONTENT, barHeight, Gravity.CENTER))
        addView(capsuleLayout, LayoutParams(LayoutParams.WRAP_CONTENT, barHeight, Gravity.END or Gravity.CENTER_VERTICAL))
        // The right button shares the end position with the capsule host and is drawn over it,
        // since it is added later.
        addView(rightButton, LayoutParams(dip(44), barHeight, Gravity.END or Gravity.CENTER_VERTICAL))
        minimumHeight = barHeight
    }

    /** True keeps the title clear of the capsule on the right. */
    fun setAdaptToCapsule(adapt: Boolean) {
        adaptToCapsule = adapt
    }

    /** The capsule (shared by the pages) moves into this bar; [listener] is told of its clicks when given. */
    fun setCapsuleView(capsuleView: View, listener: OnClickListener?) {
        (capsuleView.parent as? android.view.ViewGroup)?.takeIf { it !== capsuleLayout }?.removeView(capsuleView)
        // The line before detaches the capsule from any other parent, because a view can have only
        // one parent; if the capsule already sits here, it is kept rather than added twice.
        if (capsuleView.parent == null) capsuleLayout.addView(capsuleView)
        // A null listener leaves the capsule's current click listener in place.
        listener?.let { capsuleView.setOnClickListener(it) }
        if (adaptToCapsule) {
            // This leaves 100 dp on each side: on a 1080 px screen at density 3, maxWidth is 1080
            // - 600 = 480 px.
            titleView.maxWidth = resources.displayMetrics.widthPixels - 2 * dip(100)
        }
    }

    fun getNavigationStyle(): String? = navigationStyle

    /**
     * Only stored; nothing in the bar changes its look.
     */
    fun setNavigationStyle(style: String) {
        navigationStyle = style
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setTitleTextColor(color: Int) {
        titleView.setTextColor(color)
    }

    /** The back and home buttons' color. */
    fun setLeftBtnColor(color: Int) {
        backButton.setTextColor(color)
        homeButton.setTextColor(color)
    }

    fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingView.visibility = View.GONE
    }

    /** Sets which of the back and home buttons show (null: as it is) and their [color] (null: as it is). */
    fun setButtonsState(backVisible: Boolean?, homeVisible: Boolean?, color: Int?) {
        // A null argument leaves that part unchanged: (true, null, null) only shows back.
        backVisible?.let { backButton.visibility = if (it) View.VISIBLE else View.GONE }
        homeVisible?.let { homeButton.visibility = if (it) View.VISIBLE else View.GONE }
        color?.let { setLeftBtnColor(it) }
    }

    /** Shows or hides the left (back) button. */
    fun setLeftButtonVisible(visible: Boolean) {
        backButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Sets what the left (back) button does, in place of the screen's back. */
    fun setOnLeftButtonClickListener(listener: OnClickListener?) {
        // Replaces the default back action of the hosting activity; null removes the listener.
        backButton.setOnClickListener(listener)
    }

    fun hideBackButton() {
        backButton.visibility = View.GONE
    }

    /** Shows the back button, in [color] when given. */
    fun showBackButton(context: Context, color: Int?) {
        backButton.visibility = View.VISIBLE
        // A null color keeps the current text color.
        color?.let { backButton.setTextColor(it) }
    }

    /** Shows the right button with the icon [resId] (a screen's own action, where no capsule sits). */
    fun setRightButtonIcon(resId: Int) {
        rightButton.setImageResource(resId)
        // Setting an icon also shows the button.
        rightButton.visibility = View.VISIBLE
    }

    /** Sets what the right button does. */
    fun setOnRightButtonClickListener(listener: OnClickListener?) {
        rightButton.setOnClickListener(listener)
    }

    /** Sets what the home button does. */
    fun setOnHomeClickListener(listener: OnClickListener?) {
        homeButton.setOnClickListener(listener)
    }

    init {
        // Init blocks run in order, so the white background is applied after the child views are
        // added.
        setBackgroundColor(Color.WHITE)
    }
}
