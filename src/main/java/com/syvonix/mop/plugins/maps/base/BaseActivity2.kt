/*
 * Base activity that picks black or white for night or day mode, uses that colour for the status
 * bar with dark icons on light colours, and makes the toolbar home button act as back.
 */
package com.syvonix.mop.plugins.maps.base

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ColorUtil

open class BaseActivity2 : AppCompatActivity() {
    companion object {
        private const val TAG = "BaseActivity"
    }

    /**
     * Masks uiMode with UI_MODE_NIGHT_MASK so that only the night bits are compared. It is open so
     * subclasses can change the colour used by applyStatusBarStyle.
     */
    open fun getNightModeColor(): Int {
        val isNightMode =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        FLog.d(TAG, "isNightMode:$isNightMode")
        return if (isNightMode) {
            Color.BLACK
        } else {
            Color.WHITE
        }
    }

    protected fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val statusBarColor = getNightModeColor()
            window.statusBarColor = statusBarColor
            // The light-status-bar flag gives dark icons on a light bar and needs API 23. This
            // assignment replaces any other systemUiVisibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ColorUtil.isLightColor(statusBarColor)) {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Routing home through onBackPressed lets subclass overrides, such as a controller that
        // consumes back, also handle the toolbar arrow.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
