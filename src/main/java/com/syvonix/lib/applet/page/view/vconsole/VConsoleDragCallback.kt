/*
 * Limits how ViewDragHelper may drag the vConsole button in a VConsoleView. Only that button is
 * captured, and its position is clamped using the host's size, its margins and its windowWidth and
 * windowHeight. Each move is written into the button's layout params, so the next layout keeps it
 * where it was dropped.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper

class VConsoleDragCallback(private val vConsoleView: VConsoleView) : ViewDragHelper.Callback() {

    override fun tryCaptureView(child: View, pointerId: Int): Boolean {
        return child == vConsoleView.vConsoleBtn
    }

    /**
     * The button may overhang each side by minBottomMargin; with the host 1080 px wide, the button
     * 300 px and the margin 30 px, left stays within -30 to 810.
     */
    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
        val leftBound = -vConsoleView.minBottomMargin
        return left.coerceAtMost(vConsoleView.width - child.width + vConsoleView.minBottomMargin).coerceAtLeast(leftBound)
    }


    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
        val topBound = vConsoleView.height - child.height - (vConsoleView.windowHeight - vConsoleView.minBottomMargin).coerceAtLeast(vConsoleView.defaultBottomMargin)
        val bottomBound = -vConsoleView.minBottomMargin + vConsoleView.windowWidth
        // The lower limit is applied last, so it wins if the two limits cross.
        return top.coerceAtMost(topBound).coerceAtLeast(bottomBound)
    }

    /**
     * A positive range on both axes lets ViewDragHelper take over a drag even when the button
     * itself is clickable.
     */
    override fun getViewHorizontalDragRange(child: View): Int {
        return 1
    }

    override fun getViewVerticalDragRange(child: View): Int {
        return 1
    }

    override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
        if (changedView == vConsoleView.vConsoleBtn) {
            val layoutParams = vConsoleView.vConsoleBtn.layoutParams as FrameLayout.LayoutParams
            // Plain BOTTOM gravity plus a left margin and a distance from the host's bottom edge
            // reproduces the dragged spot, so relayout does not snap the button back to the END
            // corner.
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.leftMargin = vConsoleView.vConsoleBtn.left
            layoutParams.bottomMargin = vConsoleView.height - vConsoleView.vConsoleBtn.bottom
        }
    }
}
