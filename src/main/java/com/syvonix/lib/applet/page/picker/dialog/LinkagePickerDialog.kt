/*
 * Wires a LinkagePickerView to the given items and formatter inside the shared picker layout, with
 * fixed wheel styling. The caller's positions become the start selection. On confirm, the selected
 * positions are passed along with the matching selected items, and then the dialog closes.
 */
package com.syvonix.lib.applet.page.picker.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter
import com.syvonix.lib.applet.page.picker.provider.LinkageDataProvider
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * A picker of up to three linked columns ([items] and their children, shown through [formatter]),
 * opened at [positions]; confirm reports the selected position and item of each shown column,
 * cancel (button or back) calls [onCancel].
 */
class LinkagePickerDialog(
    context: Context,
    private val items: List<Any>,
    private val formatter: TextFormatter<*>,
    private val positions: IntArray,
    private val onCancel: () -> Unit,
    private val onConfirm: (IntArray, List<Any?>) -> Unit
) : BasePickerDialog(context) {

    override fun getLayoutId(): Int = R.layout.fin_applet_datetime_picker_dialog

    override fun initViews() {
        // Registers for turns so that BasePickerDialog refits the window width.
        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)
        val picker = findViewById<LinkagePickerView>(R.id.lpv).apply {
            setTextFormatter(formatter)
            // LinkageDataProvider supplies each item's children, which is how later wheels follow
            // the earlier selection.
            setData(items, LinkageDataProvider())
            setVisibleItems(7)
            setTextSize(18f)
            setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
            setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
            setShowDivider(true)
            setDividerColorRes(R.color.fin_color_divider_picker_auto)
            setDividerHeight(0.5f)
            setSelectedPositions(positions)
        }
        // The layout's title row stays hidden for this picker.
        findViewById<LinearLayout>(R.id.llTitle).visibility = View.GONE
        findViewById<Button>(R.id.btnCancel).setOnClickListener { cancel() }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            val selected = picker.getSelectedPositions()
            // All three linked items are read, and only as many are kept as there are selected
            // positions: two columns give two items.
            val selectedItems = listOf<Any?>(
                picker.getLinkage1SelectedItem<Any>(),
                picker.getLinkage2SelectedItem<Any>(),
                picker.getLinkage3SelectedItem<Any>()
            ).take(selected.size)
            onConfirm(selected, selectedItems)
            dismiss()
        }
        // Fires on back or on cancel(); the dismiss() after confirm does not trigger it.
        setOnCancelListener { onCancel() }
    }
}
