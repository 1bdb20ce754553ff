/*
 * Measures the menu button container on screen and reports its rectangle in dp for both
 * orientations. getMenuButtonRect reads the current orientation and display metrics once. It then
 * builds a horizontal rect and a vertical rect from the same view and puts both into one JSON
 * object. Each rect takes left from the view's screen x and top from the enclosing CapsuleView's
 * top. The rect that does not match the current orientation remaps left across screen width and
 * height. Any exception leaves the returned object empty or only partly filled.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import com.syvonix.lib.applet.modules.ext.floatAppScreenHeight
import com.syvonix.lib.applet.modules.ext.floatAppScreenWidth
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import org.json.JSONObject

internal class MenuHandler(private val activity: Activity) {
    companion object {
        private const val TAG = "MenuHandler"
    }

    private val resources: Resources by lazy {
        activity.resources
    }

    /**
     * Walks up the parents to the nearest CapsuleView. If there is none, the cast eventually
     * throws, and getMenuButtonRect catches the exception.
     */
    private fun findCapsuleView(view: View): View {

        val parent = view.parent
        return if (parent is CapsuleView) {
            parent
        } else {
            findCapsuleView(parent as View)
        }
    }

    fun getMenuButtonRect(buttonContainer: View): JSONObject {

        var screenOrientation = activity.screenOrientation()
        val displayMetrics = resources.displayMetrics
        val jsonObject = JSONObject()
        try {
            val landscapeRect = getLandscapeRect(buttonContainer, screenOrientation, displayMetrics)
            val portraitRect = getPortraitRect(buttonContainer, screenOrientation, displayMetrics)
            jsonObject
                .put("horizontal", landscapeRect)
                .put("vertical", portraitRect)
            FLog.d(TAG, "getMenuButtonBoundingClientRect : $jsonObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }

    private fun getPortraitRect(
        view: View,
        screenOrientation: Int,
        displayMetrics: DisplayMetrics
    ): JSONObject {
        val density = displayMetrics.density
        // Sizes are truncated to whole dp: 264 px at density 3 gives 88.
        val dp_width = (view.width / density).toInt()
        val dp_height = (view.height / density).toInt()

        val location = IntArray(2)
        view.getLocationOnScreen(location)

        var left = location[0].toFloat()
        var top = findCapsuleView(view).top
        val jsonObject = JSONObject()

        val statusBarHeight = activity.getStatusBarHeightInPixel()
        // In landscape, the gap to the right edge is kept but measured against the app screen
        // height. With width 2400, height 1080, left 2100 and a view width of 264, the gap is 36,
        // so left becomes 1080 − 36 − 264 = 780.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            left =
                (activity.floatAppScreenHeight() - (activity.floatAppScreenWidth() - (left + view.width)) - view.width).toFloat()
        }

        val leftDp = (left / density).toInt()
        // Only the vertical rect adds the status bar height to the CapsuleView's top, which
        // View.top gives relative to its parent.
        val topDp = ((top + statusBarHeight) / density).toInt()
        val rightDp = leftDp + dp_width
        val bottomDp = topDp + dp_height

        try {
            jsonObject.put("width", dp_width)
                .put("height", dp_height)
                .put("left", leftDp)
                .put("top", topDp)
                .put("right", rightDp)
                .put("bottom", bottomDp)
            FLog.d(TAG, "getPortrait : $jsonObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }

    private fun getLandscapeRect(
        view: View,
        screenOrientation: Int,
        displayMetrics: DisplayMetrics
    ): JSONObject {
        val density = displayMetrics.density
        val dp_width = (view.width / density).toInt()
        val dp_height = (view.height / density).toInt()

        val location = IntArray(2)
        view.getLocationOnScreen(location)

        var left = location[0].toFloat()
        var top = findCapsuleView(view).top
        val jsonObject = JSONObject()

        // Applies the same remap as the vertical rect, but only when the screen is not in
        // landscape.
        if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            left =
                (activity.floatAppScreenHeight() - (activity.floatAppScreenWidth() - (left + view.width)) - view.width).toFloat()
        }

        val leftDp = (left / density).toInt()
        // No status bar height is added to top here.
        val topDp = (top / density).toInt()
        val rightDp = leftDp + dp_width
        val bottomDp = topDp + dp_height

        try {
            jsonObject.put("width", dp_width)
                .put("height", dp_height)
                .put("left", leftDp)
                .put("top", topDp)
                .put("right", rightDp)
                .put("bottom", bottomDp)
            FLog.d(TAG, "getLandscape : $jsonObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }
}
