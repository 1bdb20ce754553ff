/*
 * Follows the system light or dark setting for mini-programs and applies night mode to activities.
 * checkSystemThemeModeChange works out the current theme from uiMode and compares it with the one
 * last saved in SharedPreferences named after the package; on a difference it sends onThemeUpdate
 * to the app service. configActivityDarkMode records the host night mode per app id when a
 * FinAppHomeActivity is configured, and other activities read it back through their fin_app_id
 * extra, so the home activity has to be configured first. getThemeModeConfig picks the light or
 * dark block from a page's __theme__ JSON.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import android.content.res.Configuration.UI_MODE_NIGHT_UNDEFINED
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.service.IAppService
import org.json.JSONObject

object ThemeModeUtil {
    private const val KEY_JSON_THEME = "__theme__"
    private const val TAG = "ThemeModeUtil"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val EVENT_NOTIFY_THEME_CHANGE = "onThemeUpdate"

    const val LIGHT = "light"
    const val DARK = "dark"

    /**
     * Keyed by app id, this map is written only for home activities and read by the others, and
     * this object never removes entries.
     */
    private val hostNightModeMap = HashMap<String, Int>()

    @JvmStatic
    fun checkSystemThemeModeChange(context: Context, appService: IAppService, appConfig: AppConfig) {

        // When dark mode is off, nothing is stored either, so the saved theme keeps its old value.
        if (!appConfig.darkMode) {
            return
        }

        val currentThemeMode = getCurrentThemeMode(context)
        val storedThemeMode = getStoredThemeMode(context)
        //仅当已存储过主题且与当前主题不同时才通知小程序主题变化
        if (storedThemeMode.isNotEmpty()) {
            if (currentThemeMode != storedThemeMode) {
                val jsonObj = JSONObject()
                jsonObj.put("theme", currentThemeMode)
                appService.subscribeHandler(EVENT_NOTIFY_THEME_CHANGE, jsonObj.toString())
            }
        }
        // The theme is stored on each enabled call, so a change is reported once: after light
        // turns to dark, the next call finds dark both stored and current and sends nothing.
        storeThemeMode(context, currentThemeMode)
    }

    @JvmStatic
    fun configActivityDarkMode(activity: AppCompatActivity, uiConfig: FinAppConfig.UIConfig?, homeAppId: String? = null) {
        val isAutoAdapterDarkMode = isAutoAdapterDarkMode(uiConfig)
        // A null uiConfig also lands here, which forces the activity to light whatever the host
        // uses.
        if (!isAutoAdapterDarkMode) {
            activity.delegate.localNightMode = MODE_NIGHT_NO
            return
        }

        val appNightMode: Int = if (activity is FinAppHomeActivity) {
            val nightMode =
                activity.intent.getIntExtra("hostAppNightMode", AppCompatDelegate.getDefaultNightMode())
            val finAppId = homeAppId ?: activity.getAppId()
            finAppId.let { hostNightModeMap[finAppId] = nightMode }
            nightMode
        } else {
            val finAppId = activity.intent.getStringExtra("fin_app_id")
            // Activities whose app id was never recorded use the default night mode.
            hostNightModeMap[finAppId] ?: AppCompatDelegate.getDefaultNightMode()
        }

        when (appNightMode) {
            MODE_NIGHT_NO -> activity.delegate.localNightMode = appNightMode
            MODE_NIGHT_YES -> activity.delegate.localNightMode = appNightMode
            else -> {
                activity.delegate.localNightMode = appNightMode
            }
        }
    }

    @JvmStatic
    fun isAutoAdapterDarkMode(uiConfig: FinAppConfig.UIConfig?): Boolean {
        return uiConfig?.isAutoAdaptDarkMode ?: false
    }

    @JvmStatic
    fun getCurrentThemeMode(context: Context): String {
        // Masking keeps only the night bits, so both UNDEFINED and NO map to light.
        val currentMode = context.resources.configuration.uiMode and UI_MODE_NIGHT_MASK
        return if (currentMode == UI_MODE_NIGHT_YES)
            DARK else LIGHT
    }

    @JvmStatic
    fun getStoredThemeMode(context: Context): String {
        val pkgName = context.packageName
        val sharedPreferences = context.getSharedPreferences(pkgName, Context.MODE_PRIVATE)
        // An empty string stands for nothing saved yet, and checkSystemThemeModeChange treats that
        // as a first run with no event.
        return sharedPreferences.getString(KEY_THEME_MODE, null) ?: ""
    }

    @JvmStatic
    fun storeThemeMode(context: Context, themeMode: String) {
        val pkgName = context.packageName
        val sharedPreferences = context.getSharedPreferences(pkgName, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(KEY_THEME_MODE, themeMode)
        // apply() writes to disk asynchronously, but the new value is visible at once to the next
        // getStoredThemeMode.
        editor.apply()
    }

    @JvmStatic
    fun getThemeModeConfig(context: Context, config: JSONObject): JSONObject? {
        // Reads the global FinAppEnv config and not any per-activity UIConfig, so the context only
        // decides light versus dark.
        val uiConfig = FinAppEnv.finAppConfig.uiConfig

        if (uiConfig != null) {
            val isAutoAdaptDarkMode = uiConfig.isAutoAdaptDarkMode
            if (!isAutoAdaptDarkMode) {
                return null
            }

            // For example, {"__theme__":{"dark":{...}}} read in light mode returns null, because
            // there is no light key.
            val themeConfigObj = config.optJSONObject(KEY_JSON_THEME)
            if (themeConfigObj != null) {
                return when (getCurrentThemeMode(context)) {
                    LIGHT -> themeConfigObj.optJSONObject(LIGHT)
                    DARK -> themeConfigObj.optJSONObject(DARK)
                    else -> null
                }
            }
        }
        return null
    }


    @JvmStatic
    fun getNightModeString(uiMode: Int): String {
        // Only the night bits count, so any uiMode whose night bits equal UI_MODE_NIGHT_YES gives
        // "YES", whatever its other bits are.
        return when (uiMode and UI_MODE_NIGHT_MASK) {
            UI_MODE_NIGHT_UNDEFINED -> {
                "UNDEFINED"
            }
            UI_MODE_NIGHT_YES -> {
                "YES"
            }
            UI_MODE_NIGHT_NO -> {
                "NO"
            }
            else -> "Unknown"
        }
    }
}
