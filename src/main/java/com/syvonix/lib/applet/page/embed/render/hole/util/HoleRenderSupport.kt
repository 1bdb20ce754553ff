/*
 * Gathers the hole-rendering helpers. The support value lists every embedded component as true;
 * for example, components video and map give "{video: true, map: true}". The other helpers search
 * a view tree for HoleViews recursively and turn a view's on-screen location into a Rect.
 */
package com.syvonix.lib.applet.page.embed.render.hole.util

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.page.embed.EmbeddedWidgetManager
import com.syvonix.lib.applet.page.embed.widget.HoleView

/**
 * Helpers for hole rendering, where native views sit beneath a transparent web view and show
 * through HoleViews.
 */
object HoleRenderSupport {

    /**
     * The pages' same-layer support as the page's script reads it (window.isSupportFinclipTongceng)
     * when hole rendering is on: every embedded component, since each native view shows through
     * its hole.
     */
    fun getSupportValue(): String =
        EmbeddedWidgetManager.embeddedComponents.joinToString(", ", "{", "}") { "$it: true" }

    /** A view supports hole rendering when it is, or contains, a HoleView. */
    fun supportsHoleRender(view: View): Boolean {
        // A HoleView counts by itself; otherwise the whole subtree is searched, even though one
        // match would be enough.
        return view is HoleView || (view is ViewGroup && findViewsOfType(view, HoleView::class.java).isNotEmpty())
    }

    /** Every descendant of parent that is a type, depth first. */
    fun <T : View> findViewsOfType(parent: ViewGroup, type: Class<T>): List<T> {
        val result = mutableListOf<T>()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (type.isInstance(child)) {
                // isInstance was checked just above, so this cast can't fail.
                result.add(type.cast(child)!!)
            }
            // A matching ViewGroup is searched too, so nested matches are found. Each parent comes
            // before its descendants, and children are visited in index order.
            if (child is ViewGroup) {
                result.addAll(findViewsOfType(child, type))
            }
        }
        return result
    }

    /** The view's bounds in screen coordinates. */
    fun getScreenRect(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // The location is the top-left corner on screen, and the view's current size is added to
        // get right and bottom. For example, a view at (100, 200) sized 50x30 gives Rect(100, 200,
        // 150, 230).
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
