/*
 * Shows a linked two-column wheel picker in a dialog and reports the chosen pair through
 * callbacks. initViews configures the LinkagePickerView with the supplied item tree, shows the
 * title row only when a title is given, preselects the initial pair and wires both buttons.
 * Confirm reads each column's selected item, removes the localized unit text, passes both strings
 * to onConfirm and dismisses. Cancel goes through the dialog's cancel listener, which calls
 * onCancel.
 */
package com.syvonix.lib.applet.page.picker.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.page.picker.formatter.PaddedTextFormatter
import com.syvonix.lib.applet.page.picker.model.LinkageItem
import com.syvonix.lib.applet.page.picker.provider.LinkageDataProvider
import com.syvonix.lib.applet.page.picker.util.PickerTextUtils
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * selectedItem holds the raw first and second column texts; they go through
 * PickerTextUtils.toDisplayText, the same conversion PaddedTextFormatter applies to every wheel
 * item.
 */
class DateTimePickerDialog(
    context: Context,
    private val levelModelList: List<LinkageItem>,
    private val selectedItem: Pair<String, String>,
    private val title: String?,
    private val onCancel: (() -> Unit)?,
    private val onConfirm: ((String, String) -> Unit)?
) : BasePickerDialog(context) {

    override fun getLayoutId(): Int {
        return R.layout.fin_applet_datetime_picker_dialog
    }

    override fun initViews() {
        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        findViewById<LinkagePickerView>(R.id.lpv).apply {
            setAutoFitTextSize(true)
            setTextFormatter(PaddedTextFormatter())
            setData(levelModelList, LinkageDataProvider())
            setVisibleItems(7)
            setTextSize(18f)
            setCurved(true)
            setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
            setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
            setShowDivider(true)
            setDividerColorRes(R.color.fin_color_divider_picker_auto)
            setDividerHeight(0.5f)
            setLineSpacing(17f)
        }

        if (title.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.llTitle).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvTitle).text = title
            findViewById<LinearLayout>(R.id.llTitle).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            // cancel() rather than dismiss() so the listener set at the end of initViews runs and
            // onCancel is invoked.
            cancel()
        }

        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // A column with no selected item reports "00" instead of null.
            val hResult =
                findViewById<LinkagePickerView>(R.id.lpv).getLinkage1SelectedItem<LinkageItem>()?.text
                    ?: "00"
            val vResult =
                findViewById<LinkagePickerView>(R.id.lpv).getLinkage2SelectedItem<LinkageItem>()?.text
                    ?: "00"
            // Strip the localized hour/minute units before handing the values back
            onConfirm?.invoke(
                hResult.replace(context.getString(R.string.fin_time_picker_hour), ""),
                vResult.replace(context.getString(R.string.fin_time_picker_minute), "")
            )
            // dismiss() does not trigger the cancel listener, so onCancel is not invoked after a
            // confirm.
            dismiss()
        }

        // This runs after setData above, so the preselection is applied to items that are already
        // loaded.
        findViewById<LinkagePickerView>(R.id.lpv).setSelectedItems(
            PickerTextUtils.toDisplayText(selectedItem.first),
            PickerTextUtils.toDisplayText(selectedItem.second), true
        )

        // This also fires on back press or an outside touch when the dialog is cancelable, not
        // only from the cancel button.
        setOnCancelListener {
            onCancel?.invoke()
        }
    }
}
