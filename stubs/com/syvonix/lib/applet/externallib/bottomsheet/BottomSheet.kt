// Stands in for the bottom-sheet library that the SDK bundles under its own package (an outside
// library that no registry serves): a sheet of menu items or of a given view, handed to Material's
// BottomSheetDialog for the work.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.content.Context
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A sheet that slides up from the bottom (or in from the right) over the screen, showing either a
 * list of menu items (with an optional title) or one view; its [BottomSheetListener] is told when
 * it shows, when an item is picked (the sheet then closes) and when it closes.
 */
class BottomSheet private constructor(private val context: Context, theme: Int) {

    /** The dialog that shows the sheet. */
    private val dialog = BottomSheetDialog(context, theme)

    private var listener: BottomSheetListener? = null
    private var dismissEvent = DISMISS_EVENT_CANCELED

    /** Builds a [BottomSheet] in the [theme] style. */
    class Builder(private val context: Context, private val theme: Int) {
        private var menuItems: List<MenuItem> = emptyList()
        private var listener: BottomSheetListener? = null
        private var title: CharSequence? = null
        private var view: View? = null
        private var draggable = true
        private var right = false

        fun setMenuItems(items: List<MenuItem>): Builder = apply { menuItems = items }

        fun setListener(listener: BottomSheetListener?): Builder = apply { this.listener = listener }

        fun setTitle(title: CharSequence?): Builder = apply { this.title = title }

        /** The sheet shows [view] in place of a menu. */
        fun setView(view: View?): Builder = apply { this.view = view }

        /** Whether the user may drag the sheet (down to close it). */
        fun enableDrag(enable: Boolean): Builder = apply { draggable = enable }

        /** The sheet stands at the screen's right edge, its full height. */
        fun isRight(right: Boolean): Builder = apply { this.right = right }

        fun create(): BottomSheet = BottomSheet(context, theme).also { sheet ->
            sheet.listener = listener
            val dialog = sheet.dialog
            dialog.setContentView(view ?: sheet.menuView(title, menuItems))
            if (!draggable) sheet.holdExpanded()
            if (right) {
                dialog.window?.setGravity(Gravity.END)
                dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            dialog.setOnShowListener { listener?.onSheetShown(sheet, null) }
            dialog.setOnDismissListener { listener?.onSheetDismissed(sheet, null, sheet.dismissEvent) }
        }

        /** Creates the sheet and shows it. */
        fun show(): BottomSheet = create().also { it.show() }
    }

    private fun menuView(title: CharSequence?, items: List<MenuItem>): View {
        val density = context.resources.displayMetrics.density
        val padding = (16 * density).toInt()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (!title.isNullOrEmpty()) {
            list.addView(TextView(context).apply {
                text = title
                setPadding(padding, padding, padding, padding)
            })
        }
        items.forEach { item ->
            list.addView(TextView(context).apply {
                text = item.title
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
                setOnClickListener { select(item) }
            })
        }
        return list
    }

    /** The user picked [item]: its own click listener and the sheet's listener are told, then the sheet closes. */
    private fun select(item: MenuItem) {
        (item as? com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem)?.performClick()
        listener?.onSheetItemSelected(this, item, null)
        dismissEvent = DISMISS_EVENT_ITEM_SELECTED
        dialog.dismiss()
    }

    fun show() = dialog.show()

    fun isShowing(): Boolean = dialog.isShowing

    /** Closes the sheet as the back key does. */
    fun onBackPressed() = dialog.onBackPressed()

    /** The sheet can't be dragged: it springs back open whenever a drag starts. */
    private fun holdExpanded() {
        val behavior = dialog.behavior
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    companion object {
        /** The sheet closed without a pick (back, a tap outside, a drag down). */
        const val DISMISS_EVENT_CANCELED = 0

        /** The sheet closed after an item was picked. */
        const val DISMISS_EVENT_ITEM_SELECTED = 1
    }
}
