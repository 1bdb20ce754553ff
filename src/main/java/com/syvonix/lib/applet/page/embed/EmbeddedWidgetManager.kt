/*
 * Registers the native views that the X5 web view may embed inline in a page, and makes a client
 * object for each view the page creates. At construction it checks that the page uses a TBS web
 * view, switches the X5 embedded-widget preference on once per process, and registers one factory
 * for the tag list built from embeddedComponents. The companion also builds the support text that
 * tells the page which components can be embedded, and it derives the shared ready-event names and
 * surface keys. Widget clients pass Surfaces to each other through putSurface and getSurface.
 */
package com.syvonix.lib.applet.page.embed

import android.content.Context
import android.view.Surface
import com.syvonix.lib.applet.canvas.widget.CanvasWidgetClient
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.camera.CameraEmbeddedClient
import com.syvonix.lib.applet.page.embedded.canvas.InsertEditorWidget
import com.syvonix.lib.applet.page.embedded.canvas.UpdateEditorWidget
import com.syvonix.lib.applet.page.embed.render.hole.util.HoleRenderSupport
import com.syvonix.lib.applet.page.components.map.MapSupport
import com.syvonix.lib.applet.page.map.MapOverlayWidget
import com.syvonix.lib.applet.page.map.MapWidget
import com.syvonix.lib.applet.page.embedded.livevideo.LivePlayerClientManager as LivePlayerEmbeddedClientsManager
import com.syvonix.lib.applet.page.embedded.livevideo.LivePusherEmbeddedClient
import com.syvonix.lib.applet.page.embedded.livevideo.VideoEmbeddedClientsManager
import com.syvonix.lib.applet.page.view.webview.FinWebView as FinPageWebView
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory
import com.tencent.smtt.sdk.WebView

/**
 * Inline component's client factory
 *
 * @param pageCore Basic page
 */
class EmbeddedWidgetManager(private val pageCore: PageView2) {

    /**
     * The constants are the component names the page uses. buildSupportValue emits them as keys,
     * and buildWidgetTags turns them into the tags that get registered.
     */
    companion object WidgetSupport {
        const val INPUT = "input"
        const val TEXTAREA = "textarea"

        const val VIDEO = "video"
        const val LIVE_PLAYER = "livePlayer"
        const val LIVE_PRUSHER = "livePusher"

        const val MAP = "map"
        const val CAMERA = "camera"
        const val CANVAS = "canvas"

        // 这里返回的组件列表决定 getIsSupportFinclipTongcengValue 的值
        val embeddedComponents: Array<String> by lazy {
            // Both the support text and the tag registration read this array, so dropping a name
            // here removes its support key and its tags together.
            arrayOf(INPUT, TEXTAREA, VIDEO, LIVE_PLAYER, LIVE_PRUSHER, MAP, CAMERA, CANVAS)
        }

        /**
         * This flag lives in the companion, so it is shared by every manager in the process, not
         * kept per page.
         */
        private var widgetEnabled = false

        /**
         * Example: mapId "m1" gives "map-controller-m1".
         */
        fun mapControllerId(mapId: String): String {
            return "$MAP-controller-$mapId"
        }

        /**
         * Example: id "v1" gives "onTongcengWidgetReady_v1".
         */
        fun readyCallbackName(id: String): String {
            return "onTongcengWidgetReady_${id}"
        }

        /** The event a widget's page is told its native view [id] is ready by (a camera's insert result too). */
        fun getEventName(id: String): String = readyCallbackName(id)

        /**
         * buildTag and viewKeyOf return the same string as readyCallbackName, so a widget's tag,
         * view key and ready event always match for the same id.
         */
        fun buildTag(id: String): String = readyCallbackName(id)

        fun viewKeyOf(id: String): String = readyCallbackName(id)

        /** The key the map-controller widget of map [mapId] keeps its surface under, which the map widget draws into. */
        fun surfaceKey(mapId: String): String = mapControllerId(mapId)

        /**
         * Builds brace-wrapped text with one "name: boolean" entry per non-blank component. With
         * map supported by X5 but no map controller, the result reads "{input: true, textarea:
         * true, video: true, livePlayer: true, livePusher: true, map: true, mapController: false,
         * camera: true, canvas: true}".
         */
        private fun buildSupportValue(): String? {
            // An empty array gives null, not "{}".
            if (embeddedComponents.isEmpty()) {
                return null
            }
            val builder = StringBuilder()
            builder.append("{")
            // A separator is written only before entries after the first. Blank names are skipped
            // and do not set this flag.
            var appended = false
            for (name in embeddedComponents) {
                if (name.isNotBlank()) {
                    // Map is reported false only when X5 does not support it and the
                    // map-controller value is false as well. Every other component is always
                    // reported true.
                    val enabled = if (name == MAP && !MapSupport.isMapSupportedByX5() && !MapSupport.getMapControllerValue()) {
                        false
                    } else {
                        true
                    }
                    if (appended) {
                        builder.append(", $name: $enabled")
                    } else {
                        builder.append("$name: $enabled")
                        appended = true
                    }
                    // The mapController entry always follows the map entry, even when map is
                    // false.
                    if (name == MAP) {
                        builder.append(", mapController: ${MapSupport.getMapControllerValue()}")
                    }
                }
            }
            builder.append("}")
            FLog.d("EmbeddedManager", "getIsSupportFinclipTongcengValue: $builder")
            return builder.toString()
        }

        /**
         * Hole rendering is checked first, so it overrides the X5 check. A web view without the X5
         * core gets null, and only an X5 web view gets the text built above.
         */
        fun resolveSupportValue(webView: FinPageWebView): String? {
            if (webView.finAppContext?.finAppConfig?.isEnableHoleRender() == true) {
                return HoleRenderSupport.getSupportValue()
            }
            if (!webView.isUseX5Core()) {
                return null
            }
            return buildSupportValue()
        }
    }

    /**
     * This is set when the factory creates a camera client. Nothing shown here resets it.
     */
    private var cameraEnabled = false
    /**
     * The map holds one surface per key, for example surfaceKey(mapId). This lets one widget
     * client hand its drawing surface to another.
     */
    private val surfaceMap by lazy { HashMap<String, Surface>() }

    val videoEmbeddedClientsManager by lazy { VideoEmbeddedClientsManager() }

    private val livePlayerEmbeddedClientsManager by lazy { LivePlayerEmbeddedClientsManager() }

    /**
     * Writes the value 1 into the "tbs_public_settings" preferences before widgets are registered.
     * The write uses apply, so it is stored asynchronously. Because of the shared flag, the write
     * happens only once per process.
     */
    private fun enableX5Widget() {
        if (widgetEnabled) {
            // 只需要开启一次
            return
        }
        widgetEnabled = true
        val sharedPreferences = getActivity().getSharedPreferences("tbs_public_settings", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("MTT_CORE_EMBEDDED_WIDGET_ENABLE", 1)
        editor.apply()
        FLog.d("EmbeddedManager", "X5 embedded widget enabled")
    }

    private fun getActivity() = pageCore.activity

    /**
     * Turns each listed component into its tag names. Video and map each give two tags, so all
     * eight components give ten tags.
     */
    private fun buildWidgetTags(): Array<String> {
        val widgetTags = mutableListOf<String>()
        if (embeddedComponents.contains(INPUT)) {
            widgetTags.add("x-input")
        }
        if (embeddedComponents.contains(TEXTAREA)) {
            widgetTags.add("x-textarea")
        }
        if (embeddedComponents.contains(VIDEO)) {
            widgetTags.add("video-player")
            widgetTags.add("video-controller")
        }
        if (embeddedComponents.contains(LIVE_PLAYER)) {
            widgetTags.add("live-video-player")
        }
        if (embeddedComponents.contains(LIVE_PRUSHER)) {
            widgetTags.add("live-video-pusher")
        }

        if (embeddedComponents.contains(MAP)) {
            widgetTags.add("map")
            widgetTags.add("map-controller")
        }

        if (embeddedComponents.contains(CAMERA)) {
            widgetTags.add("camera")
        }

        if (embeddedComponents.contains(CANVAS)) {
            widgetTags.add("x-canvas")
        }

        return widgetTags.toTypedArray()
    }

    private fun getPageWebView() = pageCore.pageWebView

    /**
     * Registration runs during construction, so pageCore's web view and activity must already be
     * available when the manager is created.
     */
    init {
        registerEmbeddedWidgets()
    }

    private fun registerEmbeddedWidgets() {
        // A page that does not use a TBS web view registers nothing and leaves the preference
        // unchanged.
        if (!getPageWebView().isTbsWebView()) {
            return
        }
        val webView = getPageWebView().getWebView() as WebView
        val x5WebViewExtension = webView.x5WebViewExtension
        if (x5WebViewExtension == null) {
            FLog.d("EmbeddedManager", "X5 WebViewExtension is null")
            return
        }
        // The preference is enabled before the factory is registered.
        enableX5Widget()
        x5WebViewExtension.registerEmbeddedWidget(buildWidgetTags(),
                object : IEmbeddedWidgetClientFactory {
                    override fun createWidgetClient(
                        componentType: String?,
                        attributes: MutableMap<String, String>?,
                        embeddedWidget: IEmbeddedWidget?
                    ): IEmbeddedWidgetClient? {
                        FLog.d("EmbeddedManager",
                                "createWidgetClient $componentType, $attributes, $embeddedWidget")
                        // Without a widget handle no client is created, whatever the component
                        // type.
                        if (embeddedWidget == null) {
                            return null
                        }
                        // The branches compare against the upper-case forms of the registered
                        // tags, for example "x-input" as "X-INPUT". Null attributes become an
                        // empty map. The live player goes through getOrCreateClient, so an
                        // existing client may be returned instead of a new one.
                        return when (componentType) {
                            "X-INPUT" -> InsertEditorWidget(pageCore, attributes
                                    ?: emptyMap(), embeddedWidget)
                            "X-TEXTAREA" -> UpdateEditorWidget(pageCore, attributes
                                    ?: emptyMap(), embeddedWidget)
                            "VIDEO-PLAYER" -> videoEmbeddedClientsManager.createVideoPlayerClient(
                                pageCore, attributes
                                    ?: emptyMap(), embeddedWidget)
                            "VIDEO-CONTROLLER" -> videoEmbeddedClientsManager.createVideoControllerClient(
                                this@EmbeddedWidgetManager, pageCore, attributes
                                    ?: emptyMap(), embeddedWidget)
                            "LIVE-VIDEO-PLAYER" -> livePlayerEmbeddedClientsManager.getOrCreateClient(
                                pageCore,
                                attributes ?: emptyMap(),
                                embeddedWidget
                            )
                            "LIVE-VIDEO-PUSHER" -> LivePusherEmbeddedClient(pageCore, attributes
                                    ?: emptyMap(), embeddedWidget)
                            "MAP" -> MapOverlayWidget(pageCore, attributes ?: emptyMap(),
                                    embeddedWidget)
                            "MAP-CONTROLLER" -> MapWidget(pageCore, attributes
                                    ?: emptyMap(), embeddedWidget)
                            // The flag is set before the camera client is constructed, so it stays
                            // true even if construction throws.
                            CAMERA.toUpperCase() -> {
                                cameraEnabled = true
                                CameraEmbeddedClient(pageCore, attributes
                                        ?: mutableMapOf(), embeddedWidget)
                            }
                            "x-canvas".toUpperCase() -> CanvasWidgetClient(pageCore, attributes
                                    ?: emptyMap(), embeddedWidget)
                            else -> {
                                // Any other type is logged as an error, and null is returned to
                                // the web view.
                                FLog.e("EmbeddedManager",
                                        "createWidgetClient unknown tag: $componentType")
                                null
                            }
                        }
                    }
                })
    }

    /**
     * Reports whether this manager has created any camera client so far.
     */
    fun isCameraEnabled() = cameraEnabled

    /**
     * A non-null surface replaces any surface already stored under the key. A null surface removes
     * the key.
     */
    fun putSurface(key: String, surface: Surface?) {
        surface?.let {
            surfaceMap[key] = surface
        } ?: surfaceMap.remove(key)
    }

    /**
     * Returns null for a key that was never stored or has since been removed.
     */
    fun getSurface(key: String): Surface? {
        return surfaceMap[key]
    }

}
