// Stands in for the linked wheel view of the wheel-picker library (zyyoona7's WheelPicker) that the
// SDK carries shaded under its own package; that library is served only by JitPack, which can't be
// had here. Built on Android's NumberPicker, with only the members the project calls.
package com.syvonix.lib.applet.externallib.picker

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter

/**
 * Up to three linked wheels: the first shows the items it is given, each further wheel the children
 * (as the [DataProvider] gives them) of the item selected in the wheel before it; a wheel with no
 * items is hidden. Items are shown through the text formatter.
 */
class LinkagePickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /** Gives the items of the next wheel for an item of a wheel. */
    interface DataProvider<T> {
        fun children(parent: T): List<T>
    }

    private val wheels = List(3) {
        NumberPicker(context).apply {
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            wrapSelectorWheel = false
        }
    }
    private val columns = arrayOf<List<Any?>>(emptyList(), emptyList(), emptyList())
    private var provider: DataProvider<Any?>? = null
    private var formatter: TextFormatter<Any?>? = null

    var autoFitTextSize = false
        private set
    var visibleItems = 5
        private set
    var curved = false
        private set
    var lineSpacing = 0f
        private set
    private var textSizeSp = 0f
    private var selectedTextColor: Int? = null
    var normalTextColor: Int? = null
        private set
    var dividerColor: Int? = null
        private set
    private var showDivider = true
    private var dividerHeightDp = 0f

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        wheels.forEachIndexed { index, wheel ->
            addView(wheel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            wheel.setOnValueChangedListener { _, _, _ -> fill(index + 1) }
        }
    }

    fun setAutoFitTextSize(autoFit: Boolean) {
        autoFitTextSize = autoFit
    }

    @Suppress("UNCHECKED_CAST")
    fun setTextFormatter(textFormatter: TextFormatter<*>) {
        formatter = textFormatter as TextFormatter<Any?>
        (0 until 3).forEach { show(it) }
    }

    /** Sets the first wheel's [data] and the [dataProvider] of the further wheels; the first items are selected. */
    @Suppress("UNCHECKED_CAST")
    fun <T> setData(data: List<T>, dataProvider: DataProvider<in T>) {
        provider = dataProvider as DataProvider<Any?>
        columns[0] = data
        show(0)
        fill(1)
    }

    /** Selects the items of the first two wheels whose shown text is [first] and [second]. */
    fun setSelectedItems(first: String, second: String, smooth: Boolean) {
        // The smooth flag is ignored: the wheels jump to the item, while the library's wheel
        // scrolls to it when the flag is true.
        val firstIndex = columns[0].indexOfFirst { text(it) == first }
        if (firstIndex >= 0) {
            wheels[0].value = firstIndex
            fill(1)
        }
        val secondIndex = columns[1].indexOfFirst { text(it) == second }
        if (secondIndex >= 0) {
            wheels[1].value = secondIndex
            fill(2)
        }
    }

    /** Selects the item at each of [positions], wheel by wheel (out-of-range positions select the nearest). */
    fun setSelectedPositions(positions: IntArray) {
        positions.take(3).forEachIndexed { index, position ->
            if (columns[index].isNotEmpty()) {
                wheels[index].value = position.coerceIn(0, columns[index].size - 1)
                fill(index + 1)
            }
        }
    }

    /** The selected position of each shown wheel. */
    fun getSelectedPositions(): IntArray = (0 until 3).filter { columns[it].isNotEmpty() }.map { wheels[it].value }.toIntArray()

    fun <T> getLinkage1SelectedItem(): T? = selected(0)

    fun <T> getLinkage2SelectedItem(): T? = selected(1)

    fun <T> getLinkage3SelectedItem(): T? = selected(2)

    @Suppress("UNCHECKED_CAST")
    private fun <T> selected(index: Int): T? = columns[index].getOrNull(wheels[index].value) as T?

    fun setVisibleItems(count: Int) {
        // Only kept: each NumberPicker here shows three rows, while the library's wheel shows this
        // many.
        visibleItems = count
    }

    fun setTextSize(sp: Float) {
        textSizeSp = sp
        applyLook()
    }

    /**
     * Only kept: the wheels here are flat, while the library's wheel is curved when this is true.
     */
    fun setCurved(curved: Boolean) {
        this.curved = curved
    }

    fun setSelectedTextColorRes(colorRes: Int) {
        selectedTextColor = context.getColor(colorRes)
        applyLook()
    }

    fun setNormalTextColorRes(colorRes: Int) {
        // A NumberPicker draws all its items in one colour, the selected one's: kept, not drawn.
        normalTextColor = context.getColor(colorRes)
    }

    fun setShowDivider(show: Boolean) {
        showDivider = show
        applyLook()
    }

    fun setDividerColorRes(colorRes: Int) {
        dividerColor = context.getColor(colorRes)
    }

    fun setDividerHeight(dp: Float) {
        dividerHeightDp = dp
        applyLook()
    }

    /**
     * Only kept: the library's wheel spaces its rows by this, while a NumberPicker here keeps its
     * own spacing.
     */
    fun setLineSpacing(dp: Float) {
        lineSpacing = dp
    }

    private fun applyLook() {
        // NumberPicker's text size, text colour and divider height setters need Android 10 (API
        // 29), so below it none is applied here, while the library's self-drawn wheel applies them
        // on any version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        wheels.forEach { wheel ->
            if (textSizeSp > 0) wheel.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, resources.displayMetrics)
            selectedTextColor?.let { wheel.textColor = it }
            wheel.selectionDividerHeight = if (showDivider) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerHeightDp, resources.displayMetrics).toInt() else 0
        }
    }

    private fun text(item: Any?): String = (formatter?.formatText(item) ?: item)?.toString().orEmpty()

    /** Fills wheel [index] and those after it from the selection of the wheel before. */
    private fun fill(index: Int) {
        for (i in index until 3) {
            val parent = columns[i - 1].getOrNull(wheels[i - 1].value)
            columns[i] = if (parent != null) provider?.children(parent).orEmpty() else emptyList()
            show(i)
        }
    }

    private fun show(index: Int) {
        val items = columns[index]
        val wheel = wheels[index]
        val current = wheel.value
        wheel.displayedValues = null
        if (items.isEmpty()) {
            wheel.visibility = GONE
            return
        }
        wheel.minValue = 0
        wheel.maxValue = items.size - 1
        wheel.displayedValues = items.map { text(it) }.toTypedArray()
        wheel.value = current.coerceIn(0, items.size - 1)
        wheel.visibility = VISIBLE
    }
}
