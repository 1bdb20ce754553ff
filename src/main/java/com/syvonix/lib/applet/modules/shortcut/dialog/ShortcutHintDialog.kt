/*
 * Shows a centred dialog that names the host app in a hint about adding the applet to the desktop.
 * The root layout reports orientation changes, and focus gains reapply the current orientation.
 * Landscape sets the window full screen; anything else makes the status bar transparent. The back
 * button only cancels, while the detail button opens a web page from the store's API server and
 * then cancels.
 */
package com.syvonix.lib.applet.modules.shortcut.dialog

import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.widget.OrientationListenLayout

internal class ShortcutHintDialog(
    context: Context,
    private val appInfo: FinAppInfo
) : Dialog(context, R.style.FinCommonDialogTheme), OrientationListenLayout.OrientationChangedListener {

    /**
     * Any value other than landscape, including portrait or undefined, takes the transparent
     * status bar path. If the window is null, nothing happens.
     */
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window?.let {
                it.fullScreenOnBySystemUiFlags(null, -1)
            }
        } else {
            window?.let {
                it.setStatusBarTransparent(null, -1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_shortcut_hint_dialog)
        bindViews()
    }

    /**
     * Runs after onCreate has set the content: it makes the dialog span the full width, wrap its
     * height and sit centred.
     */
    override fun onStart() {
        super.onStart()
        val winParams = window ?: return
        winParams.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        winParams.setGravity(Gravity.CENTER)
    }

    /**
     * Applies the current orientation when focus arrives, so the bar style is set even before the
     * layout reports a change.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    private fun bindViews() {
        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)
        val packageManager = context.packageManager
        // If the app's own package is not found, the label falls back to "App".
        val applicationInfo: ApplicationInfo? = try {
            packageManager.getApplicationInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val appName: CharSequence = if (applicationInfo != null) packageManager.getApplicationLabel(applicationInfo) else "App"
        findViewById<TextView>(R.id.tvHintContent).let {
            it.text = context.getString(R.string.fin_applet_add_to_desktop_hint_content, appName)
        }
        findViewById<TextView>(R.id.tvBack).setOnClickListener { cancel() }
        findViewById<TextView>(R.id.tvDetail).setOnClickListener {
            // The page URL is the store's apiServer followed by a fixed path. The dialog is
            // cancelled right after the web page is started.
            val url: String = appInfo.finStoreConfig.apiServer + "/mop/scattered-page/#/save-desktop-error"
            WebViewActivity.start(
                context,
                url,
                context.getString(R.string.fin_applet_more_menu_desktop),
                "close",
                appId = appInfo.appId
            )
            cancel()
        }
    }
}
