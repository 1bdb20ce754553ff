/*
 * Measures the soft keyboard height with two one-pixel-wide, full-height popups that have no
 * background and are anchored at the bottom-left of the activity window. The adjust popup resizes
 * for the input method, so its bottom rises when the keyboard opens, while the measure popup does
 * not take the input method into account. Each layout change of the adjust popup shows the measure
 * popup again. On the measure popup's next layout, the difference between the two bottoms goes to
 * dispatchChange together with the current orientation. dismiss removes both popups and the adjust
 * listener.
 */
package com.syvonix.lib.applet.utils.orientation

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager.LayoutParams
import android.widget.PopupWindow
import com.syvonix.lib.applet.modules.ext.justAs

@Suppress("unused")
internal class KeyboardHeightMonitor(activity: Activity) : OrientationDispatcher(activity) {

    private var callback: Callback? = null

    private val measurePopup: PopupWindow

    private val adjustPopup: PopupWindow

    private val layoutListener: KeyboardLayoutListener

    init {
        measurePopup = callback?.createMeasurePopup(activity) ?: PopupWindow(activity).apply {
            contentView = View(activity)
            setBackgroundDrawable(null)
            // With a width of one pixel and no touch or focus, the popup takes no input from the
            // page beneath.
            width = 1
            height = MATCH_PARENT
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            isTouchable = false
            isOutsideTouchable = false
            isFocusable = false
        }

        adjustPopup = callback?.createAdjustPopup(activity) ?: PopupWindow(activity).apply {
            contentView = View(activity)
            setBackgroundDrawable(null)
            width = 1
            height = MATCH_PARENT
            // ADJUST_RESIZE together with INPUT_METHOD_NEEDED makes this popup shrink above the
            // keyboard, and the measure popup has neither setting.
            softInputMode = LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            isTouchable = false
            isOutsideTouchable = false
            isFocusable = false
        }

        layoutListener = KeyboardLayoutListener(activity)
    }

    private fun getDecorView(): View {
        // The popups' content views use the constructor's activity as their context, so this
        // resolves to that activity's window.
        val window = measurePopup.contentView.context.justAs<Activity>().window
        return window.decorView
    }

    fun show() {
        adjustPopup.showAtLocation(getDecorView(), Gravity.BOTTOM or Gravity.START, 0, 0)
        adjustPopup.contentView.addOnLayoutChangeListener(layoutListener)
    }

    fun hide() {
        dismiss()
    }

    fun dismiss() {
        if (measurePopup.isShowing) {
            measurePopup.dismiss()
        }
        // The adjust popup is dismissed without an isShowing check, unlike the measure popup.
        adjustPopup.dismiss()
        adjustPopup.contentView.removeOnLayoutChangeListener(layoutListener)
    }

    private class Callback {
        fun createMeasurePopup(activity: Activity): PopupWindow? {
            return null
        }

        fun createAdjustPopup(activity: Activity): PopupWindow? {
            return null
        }

        fun onHeightChanged(view: View?, height: Int, offsetTop: Int) {}
    }

    inner class KeyboardLayoutListener(private val activity: Activity) :
        View.OnLayoutChangeListener {

        private val measureRect = Rect()

        private val adjustRect = Rect()

        override fun onLayoutChange(
            view: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            leftWas: Int,
            topWas: Int,
            rightWas: Int,
            bottomWas: Int
        ) {
            view ?: return
            // Dismissing and showing again gives the measure popup a fresh layout pass, which the
            // new one-shot listener below picks up.
            if (measurePopup.isShowing) {
                measurePopup.dismiss()
            }
            measurePopup.showAtLocation(getDecorView(), Gravity.BOTTOM or Gravity.START, 0, 0)
            // A new listener is added for each adjust layout, and each one removes itself on its
            // first callback.
            measurePopup.contentView.addOnLayoutChangeListener(OneShotLayoutListener())
        }

        inner class OneShotLayoutListener : View.OnLayoutChangeListener {

            override fun onLayoutChange(
                view: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                leftWas: Int,
                topWas: Int,
                rightWas: Int,
                bottomWas: Int
            ) {
                view ?: return
                measurePopup.contentView.removeOnLayoutChangeListener(this)

                measurePopup.contentView.getGlobalVisibleRect(measureRect)
                adjustPopup.contentView.getGlobalVisibleRect(adjustRect)

                // For example, a measure bottom of 2340 and an adjust bottom of 1500 give 840,
                // reported as shown; equal bottoms give 0, reported as hidden.
                val measuredHeight = measureRect.bottom - adjustRect.bottom
                dispatchChange(measuredHeight, activity.resources.configuration.orientation, measuredHeight > 0)

                callback?.onHeightChanged(view, adjustRect.bottom, measureRect.bottom)
            }

        }

    }

}
