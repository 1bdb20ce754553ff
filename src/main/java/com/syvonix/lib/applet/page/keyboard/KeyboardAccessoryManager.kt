/*
 * Keeps a page's keyboard accessory views as children of one touch layer and finds each again by a
 * tag equal to its input id. put creates or updates a view, hasAccessory places it above the
 * keyboard and decides whether the layer shows, and hide, removeView and onDestroy take the layer
 * away. Events from accessory content pass unchanged to the page core or its activity.
 */
package com.syvonix.lib.applet.page.keyboard

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.page.PageView2

/**
 * A page's keyboard accessories, one per input (by input id), in [layout]: a layer over the page,
 * shown while an accessory is, whose drag (a touch outside the accessory) hides the keyboard.
 */
internal class KeyboardAccessoryManager(private val pageCore: PageView2) : KeyboardAccessoryController {

    /**
     * Hidden until hasAccessory shows it; because it is clickable, it consumes the touches that
     * land on it instead of passing them to the page.
     */
    val layout = TouchDismissLayout(pageCore.activity).apply {
        visibility = View.GONE
        isClickable = true
    }

    /** Adds input [params].id's accessory, or updates the one it has. */
    fun put(params: KeyboardAccessoryParams) {
        val view = findView(params.id)
        if (view != null) {
            view.update(params)
            return
        }
        val accessory = KeyboardAccessoryView(pageCore.activity, params)
        // The accessory is added at the bottom with zero height and then hidden; hasAccessory
        // later moves it above the keyboard through its bottom margin.
        layout.addView(accessory, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM))
        accessory.hide()
    }

    /**
     * Finds a child whose tag equals id, so each accessory view must carry its input id as its
     * tag.
     */
    override fun findView(id: Long): KeyboardAccessoryView? = layout.findViewWithTag(id)

    /** Shows input [id]'s accessory (unless it is hidden) right above a keyboard [keyboardHeight] pixels tall; false when it has none shown. */
    override fun hasAccessory(id: Long, keyboardHeight: Int): Boolean {
        val view = findView(id) ?: return false
        view.updateBottomMargin(keyboardHeight)
        // The layer shows only while this accessory is visible and the page's keyboardHeld is
        // false; otherwise the whole layer is hidden, even if another accessory is visible.
        layout.visibility = if (view.visibility == View.VISIBLE && !pageCore.keyboardHeld) View.VISIBLE else View.GONE
        return view.visibility == View.VISIBLE
    }

    /** The shown accessory's height in pixels; null with none shown. */
    fun getAccessoryHeight(): Int? {
        if (layout.visibility != View.VISIBLE) return null
        // Takes the first visible child's height; any later visible child is ignored.
        return (0 until layout.childCount).map { layout.getChildAt(it) }.firstOrNull { it.visibility == View.VISIBLE }?.height
    }

    /** Hides input [inputId]'s accessory (its keyboard went). */
    fun hide(inputId: Long) {
        findView(inputId)?.hide()
        layout.visibility = View.GONE
    }

    /** An event of an accessory's content for the applet's service. */
    override fun sendMessage(eventName: String, data: String) {
        pageCore.notifySubscribers(eventName, data)
    }

    /** A value of an accessory's content for the page. */
    override fun putValue(eventName: String, value: String) {
        pageCore.subscribeHandler(eventName, value)
    }

    /** An event for the web view [id]. */
    override fun sendEvent(id: Int, name: String, data: String) {
        pageCore.activity.subscribeHandler(name, data, id, null)
    }

    override fun removeView(inputId: Long) {
        findView(inputId)?.let { layout.removeView(it) }
        // Hides the empty layer so it stops covering the page.
        if (layout.childCount == 0) layout.visibility = View.GONE
    }

    override fun getCount(): Int = layout.childCount

    override fun onDestroy() {
        layout.removeAllViews()
        layout.visibility = View.GONE
    }
}
