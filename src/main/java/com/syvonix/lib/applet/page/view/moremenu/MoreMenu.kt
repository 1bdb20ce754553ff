/*
 * Keeps one dimmed overlay per screen, holding a bottom panel with a title, a description,
 * forward, add-to-desktop and cancel. toggle is the only path that shows or hides it. Each show
 * refreshes the forward item, the title and the description from the current listener, and both
 * show and hide are reported to that listener. Tapping an item hides the menu before the item's
 * action runs. Those actions reach the screen by casting the context to FinAppHomeActivity, which
 * holds because obtain is the only way to build a menu.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.dip
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * The capsule's more menu, one per screen, put in the top page's layout: a panel at the bottom
 * over a dimmed page; [toggle] shows and hides it, a tap outside the panel hides it.
 */
class MoreMenu private constructor(context: Context) : FrameLayout(context) {

    /** What the menu asks of the page it shows over, and is told when it shows or hides. */
    interface MoreMenuListener {
        /**
         * Every listener method has a default, so a page overrides only what it uses; 0 is the web
         * view id reported when no page supplies one.
         */
        fun getCurrentUrl(): String? = null

        fun getWebViewId(): Int = 0

        fun getPagePath(): String? = null

        fun onVisibilityChanged(menuVisible: Boolean) {}

        /** The title the menu shows at its top (none when empty). */
        fun getTitle(): String = ""

        /** The line the menu shows under its title (none when empty). */
        fun getDescription(): String = ""

        /** How many items of its own the page adds to the menu. */
        fun getItemCount(): Int = 0

        /** Told when the menu shows ([flag] true) or hides. */
        fun onToggle(flag: Boolean) {}
    }

    private var listener: MoreMenuListener? = null
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        // The panel is clickable so taps inside it stop there instead of reaching the overlay,
        // whose click hides the menu.
        isClickable = true
    }

    init {
        // A translucent black layer covers the page, and the overlay starts hidden.
        setBackgroundColor(0x66000000)
        visibility = View.GONE
        setOnClickListener { toggle() }
        panel.addView(TextView(context).apply {
            text = context.getString(android.R.string.cancel)
            gravity = Gravity.CENTER
            setOnClickListener { toggle() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(50)))
        // Cancel is the panel's only child at this point. The later init block inserts the title,
        // description, forward and desktop items at indexes 0 to 3 ahead of it, so cancel ends up
        // last, at index 4.
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setMoreMenuListener(listener: MoreMenuListener?) {
        this.listener = listener
    }

    private val titleView = TextView(context).apply { gravity = Gravity.CENTER; visibility = View.GONE }

    private val descriptionView = TextView(context).apply { gravity = Gravity.CENTER; visibility = View.GONE }

    /** Forwards the applet: the page's service is asked what to share ([MoreMenuHelper.invokeForwardMenuAction]). */
    private val forwardItem = menuItem(R.string.fin_applet_more_menu_forward) {
        // When the id is null, invokeForwardMenuAction falls back to the top page's own web view
        // id.
        MoreMenuHelper.invokeForwardMenuAction(context as FinAppHomeActivity, listener?.getWebViewId(), listener?.getCurrentUrl(), null, "menu")
    }

    /** Adds the applet to the desktop ([MoreMenuHelper.addToDesktop]). */
    private val desktopItem = menuItem(R.string.fin_applet_more_menu_desktop) {
        MoreMenuHelper.addToDesktop(context as FinAppHomeActivity)
    }

    /**
     * This block must follow the declarations above: Kotlin runs initializers in declaration
     * order, so these views exist only from this point.
     */
    init {
        panel.addView(titleView, 0)
        panel.addView(descriptionView, 1)
        panel.addView(forwardItem, 2, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(50)))
        panel.addView(desktopItem, 3, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(50)))
    }

    /** An item of the menu: [action] runs and the menu hides. */
    private fun menuItem(text: Int, action: () -> Unit) = TextView(context).apply {
        setText(text)
        gravity = Gravity.CENTER
        setOnClickListener {
            // Hiding the menu first means the action's own UI, such as the shortcut hint dialog,
            // does not end up under the overlay.
            toggle()
            action()
        }
    }

    /** Shows the menu when hidden, hides it when shown. */
    fun toggle() {
        // The new state is the opposite of the current one, so calling toggle on a shown menu
        // hides it.
        val show = visibility != View.VISIBLE
        visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Raises the overlay above any children the page added after it.
            bringToFront()
            forwardItem.visibility = if (isForwardShown()) View.VISIBLE else View.GONE
            listener?.let {
                titleView.text = it.getTitle()
                // An empty title hides its line, though the text is still set.
                titleView.visibility = if (it.getTitle().isEmpty()) View.GONE else View.VISIBLE
                descriptionView.text = it.getDescription()
                descriptionView.visibility = if (it.getDescription().isEmpty()) View.GONE else View.VISIBLE
            }
        }
        listener?.onVisibilityChanged(show)
        listener?.onToggle(show)
    }

    /** Forwarding is offered when the top page turned it on (showShareMenu) and the host doesn't hide it. */
    private fun isForwardShown(): Boolean {
        val activity = context as FinAppHomeActivity
        // Having no current page counts as off. A host config without a uiConfig does not hide the
        // forward item.
        return activity.getCurrentPage()?.pageCore?.isShowForwardMenuByAppletApi() == true &&
            activity.getAppContext().finAppConfig.uiConfig?.isHideForwardMenu != true
    }

    /** Shows the menu (nothing when it shows already). */
    fun show() {
        if (visibility != View.VISIBLE) toggle()
    }

    /** In landscape the panel takes half the width, on the right. */
    fun onOrientationChanged(orientation: Int) {
        val params = panel.layoutParams as LayoutParams
        if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            // The panel takes half of the current display width: a display 2400 pixels wide gives
            // a 1200-pixel panel at the bottom right.
            params.width = resources.displayMetrics.widthPixels / 2
            params.gravity = Gravity.BOTTOM or Gravity.END
        } else {
            params.width = LayoutParams.MATCH_PARENT
            params.gravity = Gravity.BOTTOM
        }
        panel.layoutParams = params
    }

    companion object {
        /**
         * Both keys and values are weak. The menu holds the activity as its context, so a strong
         * value would keep its key from ever being dropped. If the menu has been collected, or the
         * screen has none yet, obtain makes a new one and stores it.
         */
        private val menus = WeakHashMap<FinAppHomeActivity, WeakReference<MoreMenu>>()

        /** The screen's menu. */
        fun obtain(activity: FinAppHomeActivity): MoreMenu =
            menus[activity]?.get() ?: MoreMenu(activity).also { menus[activity] = WeakReference(it) }
    }
}
