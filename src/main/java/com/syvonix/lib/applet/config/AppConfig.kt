package com.syvonix.lib.applet.config

import android.content.Context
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
    var frameworkVersion = ""

    /** The page the applet opens on, as "pages/index/index.html" (app.json "entryPagePath", else its first page). */
    var rootPath = ""

    /** True when the page shown is not [rootPath], so its navigation bar offers the way home. */
    var showBackToHomePage = false

    /** False puts FLAG_SECURE on the screen (no screenshots); app.json "enableScreenShot". */
    var enableScreenShot = true

    /** True lays the host's watermark over the applet, with [watermarkExtra]; app.json "enableWatermark". */
    var enableWatermark = false
    var watermarkExtra: String? = null

    private var appJson = JSONObject()

    /** True once the config has been read from the applet's package ([notifyInitialized]). */
    var isInitialized = false
        private set

    private val initializeCallbacks = mutableListOf<OnInitializeCallback>()

    /** [callback] is told once the config has been read; at once if it already has. */
    fun addOnInitializeCallback(callback: OnInitializeCallback) {
        val now = synchronized(initializeCallbacks) {
            if (!isInitialized) initializeCallbacks.add(callback)
            isInitialized
        }
        if (now) callback.onInitialized(this)
    }

    /** Marks the config read and tells the callbacks waiting for it, each once. */
    fun notifyInitialized() {
        val waiting = synchronized(initializeCallbacks) {
            isInitialized = true
            initializeCallbacks.toList().also { initializeCallbacks.clear() }
        }
        waiting.forEach { it.onInitialized(this) }
    }

    /**
     * Reads the applet's app.json ([appJson]; null or not JSON: an empty config) and tells those
     * waiting for the config.
     */
    fun initConfig(context: Context, appJson: String?) {
        val json = try {
            JSONObject(appJson.orEmpty())
        } catch (e: Exception) {
            JSONObject()
        }
        this.appJson = json
        val entry = json.optString("entryPagePath").ifBlank { json.optJSONArray("pages")?.optString(0).orEmpty() }
        rootPath = if (entry.isBlank()) "" else toPagePath(entry)
        darkMode = json.optBoolean("darkmode", darkMode)
        enableScreenShot = json.optBoolean("enableScreenShot", enableScreenShot)
        enableWatermark = json.optBoolean("enableWatermark", enableWatermark)
        watermarkExtra = json.optString("watermarkExtra").ifEmpty { watermarkExtra }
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

    /**
     * The local file that an applet path names: a "finfile://" path lies in the applet's own file
     * folder; any other path is a local path already.
     */
    fun getLocalFileAbsolutePath(context: Context, path: String): String {
        if (!path.startsWith(FILE_SCHEME)) {
            return path
        }
        return File(File(context.filesDir, "applets/$appId/files"), path.removePrefix(FILE_SCHEME)).absolutePath
    }

    /** Told once an [AppConfig] has been read from the applet's package. */
    fun interface OnInitializeCallback {
        fun onInitialized(config: AppConfig)
    }

    companion object {
        const val FILE_SCHEME = "finfile://"

        /** "/pages/a?x=1" and "pages/a.html" both as "pages/a.html". */
        private fun toPagePath(path: String): String =
            path.removePrefix("/").substringBefore("?").let { if (it.endsWith(".html")) it else "$it.html" }
    }
}
