/*
 * Draws one tab as a 24dp icon above small centred text and switches both between the normal and
 * the selected look. Color and icon changes are stored first and then re-applied through
 * applySelected with the current selected state, so they show at once.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.modules.ext.dip

/** One tab of a [TabBar]: its icon over its text, for the page [info] names. */
class TabItemView(context: Context, val info: TabItemInfo, private val iconRoot: String) : LinearLayout(context) {

    private val iconView = ImageView(context)
    private val textView = TextView(context).apply { textSize = 10f; gravity = Gravity.CENTER }
    private var color: Int? = null
    private var selectedColor: Int? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(iconView, LayoutParams(dip(24), dip(24)))
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        textView.text = info.text
        // At first only the normal icon decides the icon's visibility; applySelected works it out
        // again on every change.
        iconView.visibility = if (info.iconPath.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun getPagePath(): String = info.pagePath

    fun setText(text: String?) {
        // The info is updated too, so later reads of this tab's info see the new text.
        info.text = text
        textView.text = text
    }

    fun setColors(color: Int?, selectedColor: Int?) {
        this.color = color
        this.selectedColor = selectedColor
        applySelected(isSelected)
    }

    fun setIcons(iconPath: String?, selectedIconPath: String?) {
        iconPath?.let { info.iconPath = it }
        selectedIconPath?.let { info.selectedIconPath = it }
        applySelected(isSelected)
    }

    fun applySelected(selected: Boolean) {
        isSelected = selected
        (if (selected) selectedColor else color)?.let { textView.setTextColor(it) }
        // When selected, the tab uses selectedIconPath and falls back to iconPath; when
        // unselected, it uses iconPath only.
        val icon = if (selected) info.selectedIconPath ?: info.iconPath else info.iconPath
        iconView.visibility = if (icon.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (!icon.isNullOrEmpty()) {
            // The icon path is relative to iconRoot: a root of "/a/b" and an icon of "img/x.png"
            // give "/a/b/img/x.png". BitmapFactory returns null for a file it cannot decode, which
            // leaves the image empty.
            iconView.setImageBitmap(BitmapFactory.decodeFile(java.io.File(iconRoot, icon).absolutePath))
        }
    }
}
