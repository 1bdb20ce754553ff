/*
 * Builds a horizontal row of tab views from the app.json tab items, tracks which tab is selected,
 * and passes each tab click to one listener with the tab's list index. The bar starts hidden. The
 * page calls selectTab with its path and then onPageReady, which shows the bar unless it is
 * custom. Per-tab changes (text, visibility, icons) look the tab up by index in the same list,
 * while style changes reach every tab.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * The applet's tab bar (app.json "tabBar"), one per screen, moved by the tab pages into their
 * layout: a [TabItemView] for each tab, the selected one in its selected color and icon; a tab
 * click goes to the [TabBarListener] (the page showing the bar).
 */
class TabBar(context: Context, items: List<TabItemInfo>, iconRoot: String, private val custom: Boolean) : LinearLayout(context) {

    /** Told of a tab's click. */
    interface TabBarListener {
        fun onTabItemClick(index: Int, info: TabItemInfo)
    }

    /**
     * There is one view per item, in item order, so a tab's index here matches its index in the
     * app.json list and in every setItem call.
     */
    private val itemViews = items.map { TabItemView(context, it, iconRoot) }
    private var listener: TabBarListener? = null
    private var currentItem: TabItemView? = null

    init {
        orientation = HORIZONTAL
        setBackgroundColor(Color.WHITE)
        itemViews.forEachIndexed { index, view ->
            addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            // The listener is read at click time, so a listener set later still gets clicks; with
            // none set, a click does nothing.
            view.setOnClickListener { listener?.onTabItemClick(index, view.info) }
        }
        // A custom tab bar is drawn by the applet's page; the SDK's stays hidden until the page is ready.
        visibility = View.GONE
    }

    fun setTabBarListener(listener: TabBarListener?) {
        this.listener = listener
    }

    fun getCurrentTabItemView(): TabItemView? = currentItem

    /** Selects the tab of page [path] (as app.json names it, with ".html"). */
    fun selectTab(path: String?) {
        itemViews.forEach { view ->
            val selected = view.info.pagePath == path
            view.applySelected(selected)
            if (selected) currentItem = view
        }
    }

    /** The tab page is ready: the SDK's tab bar shows (a custom one stays hidden). */
    fun onPageReady() {
        if (!custom) visibility = View.VISIBLE
    }

    fun setItemText(index: Int, text: String?) {
        // An index outside the list is ignored, here and in setItemVisible and setItemIcon.
        itemViews.getOrNull(index)?.setText(text)
    }

    fun setItemVisible(index: Int, visible: Boolean) {
        itemViews.getOrNull(index)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The tabs' text colors, the bar's background and its top border ("black" or "white"). */
    fun setStyle(color: String?, selectedColor: String?, backgroundColor: String?, borderStyle: String?) {
        // A null color leaves that color unchanged on every tab, and a null background leaves the
        // bar's background as it was.
        val textColor = color?.let { ColorUtil.parseRGBA(it) }
        val selectedTextColor = selectedColor?.let { ColorUtil.parseRGBA(it) }
        itemViews.forEach { it.setColors(textColor, selectedTextColor) }
        backgroundColor?.let { setBackgroundColor(ColorUtil.parseRGBA(it)) }
    }

    fun setItemIcon(index: Int, iconPath: String?, selectedIconPath: String?, iconData: String?) {
        itemViews.getOrNull(index)?.setIcons(iconPath, selectedIconPath)
    }
}
