/*
 * Serves two synchronous font calls from the game runtime through the actions map. loadFontSync
 * resolves a font path to a file, hands it to the game controller and returns the font family name
 * that the controller reports. getTextLineHeight builds a Paint from the requested style, weight,
 * size and family and returns the line height in pixels as a string.
 */
package com.syvonix.lib.applet.api.game

import android.graphics.Paint
import android.graphics.Typeface
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.inner.ApiHandler
import com.syvonix.lib.applet.interfaces.inner.BaseApiHandler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.utils.AppFileUtils2
import org.json.JSONObject

internal class FontModule(activity: FinAppHomeActivity) : BaseGameModule(activity) {

    companion object {
        private const val API_TEXT_LINE_HEIGHT = "getTextLineHeight"
        private const val API_LOAD_FONT_SYNC = "loadFontSync"
    }

    /**
     * Handlers are created once per module instance, so the line-height handler's Paint is reused
     * across calls.
     */
    private val supportedActions = mapOf<String, ApiHandler>(
        API_LOAD_FONT_SYNC to createLoadFontSyncHandler(),
        API_TEXT_LINE_HEIGHT to createTextLineHeightHandler()
    )

    private fun createTextLineHeightHandler(): TextLineHeightHandler {
        return TextLineHeightHandler()
    }

    private fun createLoadFontSyncHandler() = object : BaseApiHandler() {
        override fun invokeSync(
            event: String,
            data: JSONObject
        ): String {
            val path = data.optString("path") ?: return apiFailString(event, "path not found")
            // Default lookup goes through the app config; it is replaced below by the cache-aware
            // path when the applet is already cached for this app id.
            var fontFile = context.mAppConfig.getMiniAppSourcePendingFile(context, path)
            if (AppletCacheManager.isAppletCached(context.getAppId())) {
                fontFile = AppFileUtils2.getPendingFile(
                    context,
                    path,
                    context.mAppConfig
                )
            }
            // A missing file fails without touching the game controller.
            return if (fontFile.exists()) {
                val fontFamily = gameManager.loadFont(fontFile)
                apiOk(event).put("data", fontFamily).toString()
            } else {
                apiFailString(event, "Font file not exists")
            }
        }
    }

    override fun actions(): Map<String, ApiHandler> {
        return supportedActions
    }

    class TextLineHeightHandler : BaseApiHandler() {

        /**
         * Reused between calls and cleared with reset() each time, so settings from an earlier
         * request do not carry over.
         */
        private val paint = Paint()

        override fun invokeSync(event: String, data: JSONObject): String {
            val fontStyle = data.optString("fontStyle", "normal")
            val fontWeight = data.optString("fontWeight", "normal")
            val fontSize = data.optDouble("fontSize", 16.0)
            val fontFamily = data.optString("fontFamily")
            val text = data.optString("text")
            paint.reset()
            // Only the exact strings italic and bold count. For example, fontWeight 700 with
            // fontStyle normal gives Typeface.NORMAL, while italic plus bold gives BOLD_ITALIC.
            val typefaceStyle = when {
                fontStyle == "italic" && fontWeight == "bold" -> Typeface.BOLD_ITALIC
                fontStyle == "italic" -> Typeface.ITALIC
                fontWeight == "bold" -> Typeface.BOLD
                else -> Typeface.NORMAL
            }
            paint.typeface = Typeface.create(fontFamily, typefaceStyle)
            paint.measureText(text)
            paint.textSize = fontSize.toFloat()
            // Height is bottom minus top of the integer font metrics, which covers the full glyph
            // extent rather than ascent to descent only.
            return apiOk(event).put("data", (paint.fontMetricsInt.bottom - paint.fontMetricsInt.top).toString()).toString()
        }

    }

}
