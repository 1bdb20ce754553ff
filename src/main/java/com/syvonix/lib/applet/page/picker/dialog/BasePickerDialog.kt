/*
 * onCreate sets the subclass's layout, fits the window, then calls initViews, so subclasses can
 * look up their views there; an orientation change fits the window again.
 */
package com.syvonix.lib.applet.page.picker.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.widget.OrientationListenLayout
import android.app.Dialog

/**
 * A picker dialog at the bottom of the screen, as wide as the screen (also after a turn): its
 * layout ([getLayoutId]) is set, then the subclass sets its views up ([initViews]).
 */
abstract class BasePickerDialog(context: Context) : Dialog(context, R.style.FinCommonDialogTheme),
    OrientationListenLayout.OrientationChangedListener {

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        fitWindow()
        initViews()
    }

    /**
     * Fires only if a layout has registered this dialog as its listener, as subclasses do in
     * initViews.
     */
    override fun onOrientationChanged(orientation: Int) {
        fitWindow()
    }

    /**
     * Bottom gravity with full width and wrap-content height pins the dialog to the screen's
     * bottom edge.
     */
    private fun fitWindow() {
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
