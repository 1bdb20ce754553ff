/*
 * Holds one applet's settings: some fields are set by the caller, others are read from app.json by
 * initConfig, and the lookups read the parsed app.json again on each call. Callers that need the
 * config register with addOnInitializeCallback. initConfig parses the JSON, fills rootPath and the
 * flags, then notifyInitialized releases every waiting callback once. Page lookups pass paths
 * through toPagePath, so "/pages/a?x=1" and "pages/a.html" reach the same entry. Per-page window
 * settings override the global "window" block, and the file getters build folders from storeName,
 * frameworkVersion and appId.
 */
package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.utils.AppFileUtils
import org.json.JSONObject
import java.io.File

/**
 * An applet's own configuration, read from its package.
 */
class AppConfig(val appId: String) {

    /** The domains whose certificates are checked strictly. */
    var domains: List<String>? = null

    /** True when the applet's app.json turns dark mode on ("darkmode"). */
    var darkMode = false

    /** The store and framework version under which the applet's files are unpacked. */
    var storeName = ""
    /**
     * Set by the caller, never by initConfig; with storeName and appId it picks every folder the
     * file getters below return.
     */
    var frameworkVersion = ""

    /** The page the applet opens on, as "pages/index/index.html" (app.json "entryPagePath", else its first page). */
    var rootPath = ""

    /** True when the page shown is not [rootPath], so its navigation bar offers the way home. */
    var showBackToHomePage = false

    /** False puts FLAG_SECURE on the screen (no screenshots); app.json "enableScreenShot". */
    var enableScreenShot = true

    /** True lays the host's watermark over the applet, with [watermarkExtra]; app.json "enableWatermark". */
    var enableWatermark = false
    /**
     * initConfig keeps the earlier value when app.json has no "watermarkExtra" or an empty one.
     */
    var watermarkExtra: String? = null

    /**
     * The window, page and tab-bar lookups read this on each call; it stays an empty object until
     * initConfig, so before that they return their defaults.
     */
    private var appJson = JSONObject()

    /** True once the config has been read from the applet's package ([notifyInitialized]). */
    var isInitialized = false
        private set

    /**
     * Guarded by its own lock, which is also the only place isInitialized changes.
     */
    private val initializeCallbacks = mutableListOf<OnInitializeCallback>()

    /** [callback] is told once the config has been read; at once if it already has. */
    fun addOnInitializeCallback(callback: OnInitializeCallback) {
        // Checking the flag and adding under one lock means a callback either lands in the list
        // notifyInitialized drains or sees the flag already set; it is never lost between the two.
        val now = synchronized(initializeCallbacks) {
            if (!isInitialized) initializeCallbacks.add(callback)
            isInitialized
        }
        // Called outside the lock, so the callback can register further callbacks or read the
        // config without holding it.
        if (now) callback.onInitialized(this)
    }

    /** Marks the config read and tells the callbacks waiting for it, each once. */
    fun notifyInitialized() {
        // The list is copied and cleared under the lock, so a second call finds it empty and no
        // callback hears twice.
        val waiting = synchronized(initializeCallbacks) {
            isInitialized = true
            initializeCallbacks.toList().also { initializeCallbacks.clear() }
        }
        // Callbacks run on the calling thread, after the lock is released.
        waiting.forEach { it.onInitialized(this) }
    }

    /**
     * Reads the applet's app.json ([appJson]; null or not JSON: an empty config) and tells those
     * waiting for the config.
     */
    fun initConfig(context: Context, appJson: String?) {
        // A null app.json becomes "", which JSONObject rejects, so null or malformed input falls
        // back to an empty object and every setting keeps its default.
        val json = try {
            JSONObject(appJson.orEmpty())
        } catch (e: Exception) {
            JSONObject()
        }
        this.appJson = json
        // entryPagePath wins; when it is blank the first entry of "pages" is used, and with
        // neither the entry stays blank.
        val entry = json.optString("entryPagePath").ifBlank { json.optJSONArray("pages")?.optString(0).orEmpty() }
        // A blank entry stays "" because toPagePath("") would give ".html"; with rootPath empty,
        // isRootPath is always false, since normalised paths always end in ".html".
        rootPath = if (entry.isBlank()) "" else toPagePath(entry)
        // A missing key keeps the current value, so anything set before initConfig survives.
        darkMode = json.optBoolean("darkmode", darkMode)
        enableScreenShot = json.optBoolean("enableScreenShot", enableScreenShot)
        enableWatermark = json.optBoolean("enableWatermark", enableWatermark)
        watermarkExtra = json.optString("watermarkExtra").ifEmpty { watermarkExtra }
        // Runs last, so callbacks see rootPath and the flags already filled.
        notifyInitialized()
    }

    /** Whether [path] (with or without a leading "/", ".html" or a query) is [rootPath]. */
    fun isRootPath(path: String?): Boolean = !path.isNullOrBlank() && toPagePath(path) == rootPath

    /** How page [path] is preloaded: its app.json "page" entry's window "handleWebviewPreload"; null: not said. */
    fun getHandleWebViewPreload(path: String?): String? =
        appJson.optJSONObject("page")?.optJSONObject(toPagePath(path.orEmpty()))
            ?.optJSONObject("window")?.optString("handleWebviewPreload")?.ifEmpty { null }

    /** The folder (ending in a separator) the applet's source files are unpacked into. */
    fun getMiniAppSourcePath(context: Context): String =
        AppFileUtils.getMiniAppSourceDir(context, storeName, frameworkVersion, appId).absolutePath + File.separator

    /** The folder of the framework version the applet runs on. */
    fun getFrameworkDir(context: Context): File = AppFileUtils.getFrameworkVersionDir(context, storeName, frameworkVersion)

    /** The framework version's single-file bundle, as a stream load delivers it. */
    fun getStreamLoadFrameworkFile(context: Context): File =
        AppFileUtils.getStreamLoadFrameworkFile(context, storeName, frameworkVersion)

    /**
     * The local file that an applet path names: a "finfile://" path lies in one of the applet's own
     * file folders ([AbsAppletDirProvider.convertFinFilePath]; "" when it names none of them); any
     * other path is a local path already.
     */
    fun getLocalFileAbsolutePath(context: Context, path: String): String =
        AbsAppletDirProvider.convertFinFilePath(context, this, path)

    /** The file [getLocalFileAbsolutePath] names. */
    fun getLocalFile(context: Context, path: String): File = File(getLocalFileAbsolutePath(context, path))

    /** A mini-game's script (game.js) in the applet's unpacked source. */
    fun getGameJsFile(context: Context): File = getMiniAppSourcePendingFile(context, "game.js")

    /** A mini-game's config (game.json) in the applet's unpacked source. */
    fun getGameJsonFile(context: Context): File = getMiniAppSourcePendingFile(context, "game.json")

    /** The framework's page a mini-game runs in (game-frame.html). */
    fun getFrameworkGameFrameHtml(context: Context): File = File(getFrameworkDir(context), "game-frame.html")

    /** The file [path] (relative to the applet's root, "/" or not) of the applet's unpacked source. */
    fun getMiniAppSourcePendingFile(context: Context, path: String): File =
        File(getMiniAppSourcePath(context), path.removePrefix("/"))

    /**
     * Page [path]'s window settings: app.json "window", with the page's own ("page" entry's
     * "window") over it.
     */
    private fun window(path: String?): JSONObject {
        val merged = JSONObject()
        // Global keys go in first so the page's keys, put afterwards, replace them: a global
        // navigationStyle "default" with a page "custom" gives "custom".
        appJson.optJSONObject("window")?.let { global -> global.keys().forEach { merged.put(it, global.get(it)) } }
        // The "page" object is looked up by the normalised path, so its keys must be in the
        // "pages/a.html" form to match.
        appJson.optJSONObject("page")?.optJSONObject(toPagePath(path.orEmpty()))?.optJSONObject("window")
            ?.let { page -> page.keys().forEach { merged.put(it, page.get(it)) } }
        return merged
    }

    /** [path] as a page path: with ".html" when [withSuffix], else without ("/a?x=1" gives "a.html" or "a"). */
    fun getPath(path: String?, withSuffix: Boolean): String {
        val page = toPagePath(path.orEmpty())
        return if (withSuffix) page else page.removeSuffix(".html")
    }

    /** Whether [path] (with or without a leading "/", ".html" or a query) is one of app.json's "pages". */
    fun isPage(path: String?): Boolean {
        val pages = appJson.optJSONArray("pages") ?: return false
        // Both sides are normalised, so "/pages/a" matches a "pages/a.html" entry; each call walks
        // the whole array.
        return (0 until pages.length()).any { toPagePath(pages.optString(it)) == toPagePath(path.orEmpty()) }
    }

    /** "default", "custom" or "hide": whether the page shows the SDK's navigation bar. */
    fun getNavigationStyle(path: String?): String = window(path).optString("navigationStyle").ifEmpty { "default" }

    /** The navigation bar's text: "black" or "white". */
    fun getNavigationBarTextStyle(context: Context, path: String?): String =
        window(path).optString("navigationBarTextStyle").ifEmpty { if (darkMode) "white" else "black" }

    /**
     * A page or global colour wins; otherwise it is black in dark mode and white without.
     */
    fun getNavigationBarBackgroundColor(context: Context, path: String?): String =
        window(path).optString("navigationBarBackgroundColor").ifEmpty { if (darkMode) "#000000" else "#ffffff" }

    /**
     * Null when neither the page nor the global window gives a non-empty title.
     */
    fun getNavigationBarTitleText(path: String?): String? = window(path).optString("navigationBarTitleText").ifEmpty { null }

    /** True keeps the configured title when the page's document sets its own. */
    fun isNavigationBarTitleFixed(path: String?): Boolean = window(path).optBoolean("navigationBarTitleFixed", false)

    /** The page's background (behind the pull-down header). */
    fun getBackgroundColor(context: Context, path: String?): String =
        window(path).optString("backgroundColor").ifEmpty { "#ffffff" }

    /** The pull-down header's text color for the page's "backgroundTextStyle" ("light" or "dark"). */
    fun getBackgroundTextStyle(context: Context, path: String?): String =
        if (window(path).optString("backgroundTextStyle") == "light") "#99ffffff" else "#888888"

    /** "portrait", "landscape" or "auto". */
    fun getPageOrientation(path: String?): String = window(path).optString("pageOrientation").ifEmpty { "portrait" }

    /** True shows the home button on a page that isn't the first. */
    fun isEnableHomeButton(path: String?): Boolean = window(path).optBoolean("homeButton", false)

    /**
     * Read from the merged window, where the page's setting overrides the global one; false when
     * unset.
     */
    fun isHideNavigationBarMoreButton(path: String?): Boolean = window(path).optBoolean("hideMoreButton", false)

    /**
     * Uses the same merge as hideMoreButton, so the close button shows unless one of them sets
     * this.
     */
    fun isHideNavigationBarCloseButton(path: String?): Boolean = window(path).optBoolean("hideCloseButton", false)

    /** Whether the page turns pull-down refresh on ("enablePullDownRefresh"). */
    fun isEnablePullDownRefresh(path: String?): Boolean = window(path).optBoolean("enablePullDownRefresh", false)

    /**
     * Read from app.json on every access; null when app.json has no "tabBar" object.
     */
    val tabBarJson: JSONObject? get() = appJson.optJSONObject("tabBar")

    /** The tab bar's tabs (app.json "tabBar.list"); empty: no tab bar. */
    fun getTabItems(): List<com.syvonix.lib.applet.model.TabItemInfo> {
        // Entries that are not JSON objects are skipped, and each pagePath is normalised so
        // isTabBarPage can compare any path form with it.
        val list = tabBarJson?.optJSONArray("list") ?: return emptyList()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
            com.syvonix.lib.applet.model.TabItemInfo(
                toPagePath(it.optString("pagePath")), it.optString("text"),
                it.optString("iconPath").ifEmpty { null }, it.optString("selectedIconPath").ifEmpty { null }
            )
        }
    }

    /** The tab bar's "color", "selectedColor", "backgroundColor" or "borderStyle". */
    fun getTabBarStyle(name: String): String? = tabBarJson?.optString(name)?.ifEmpty { null }

    /** True when a page of the tab bar is [path]. */
    fun isTabBarPage(path: String?): Boolean = getTabItems().any { it.pagePath == toPagePath(path.orEmpty()) }

    /** True when the applet draws its own tab bar ("tabBar.custom"). */
    fun isCustomTabBar(): Boolean = tabBarJson?.optBoolean("custom", false) == true

    /** True when the tab bar is at the top ("tabBar.position": "top"). */
    fun isTopTabBar(): Boolean = tabBarJson?.optString("position") == "top"

    /** Told once an [AppConfig] has been read from the applet's package. */
    fun interface OnInitializeCallback {
        /**
         * Called once per registration, on the thread that called notifyInitialized or
         * addOnInitializeCallback.
         */
        fun onInitialized(config: AppConfig)
    }

    companion object {
        const val FILE_SCHEME = "finfile://"

        /** "/pages/a?x=1" and "pages/a.html" both as "pages/a.html". */
        private fun toPagePath(path: String): String =
            path.removePrefix("/").substringBefore("?").let { if (it.endsWith(".html")) it else "$it.html" }
    }
}
