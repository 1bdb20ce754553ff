/*
 * Ties a same-layer live-pusher widget to its native renderer view. On construction it parses the
 * widget params, sends showLivePusher to the page's web view, and then fetches the pusher view
 * registered under the native view id. Surfaces the widget reports are kept and set on that view,
 * or destroyed on it later. Because updateSurface returns early unless both view and surface
 * exist, the later of the two arrivals does the binding.
 */
package com.syvonix.lib.applet.page.embedded.livevideo

import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.interfaces.IRendererView
import com.syvonix.lib.applet.media.video.live.LivePusherContainer
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embed.core.EmbeddedClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class LivePusherEmbeddedClient(pageCore: PageView2, params: Map<String, String>, widget: IEmbeddedWidget) :
    EmbeddedClient(pageCore, params, widget) {

    private var rendererView: IRendererView? = null

    private var params: ShowNativeViewParams? = null

    private var surface: Surface? = null

    /**
     * Stays null when the data is blank or fails to parse, leaving the client without an id.
     */
    override fun getNativeViewId(): String? = params?.nativeViewId


    /**
     * Read lazily; its first access happens in the UI-thread block posted by initPusher.
     */
    private val containerLazy = lazy {
        pageCore.livePusherContainer
    }

    init {
        initPusher()
    }

    private fun requireContainer(): LivePusherContainer {
        return containerLazy.value
    }


    private fun initPusher() {
        FLog.d(TAG, "initLivePusher   params=$widgetParams ")
        // Reads the same params key as the player client, so pusher widgets carry their view JSON
        // under that name too.
        val data = widgetParams[LivePlayerClientManager.DATA_KEY]
        if (data.isNullOrBlank()) {
            return
        }
        // If parsing throws, params keeps its null value and initPusher stops before any event is
        // posted.
        params = try {
            gSon.fromJson(data, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Set before the posted block serializes params into the showLivePusher event.
        params?.sameLayer = true

        embeddedManager.activity.runOnUiThread {
            embeddedManager.sendWebEvent(
                embeddedManager.pageWebView,
                "showLivePusher",
                gSon.toJson(params),
                null
            )
            // If no view is registered under this id, or it is not an IRendererView, rendererView
            // stays null and surface changes are ignored.
            params?.let { params ->
                val rendererView = requireContainer().livePusherViews[params.nativeViewId]
                if (rendererView is IRendererView) {
                    this.rendererView = rendererView
                    updateSurface(false)
                } else {
                    FLog.e(TAG, "live-pusher  view no implement IRendererView .")
                }
            }
        }
    }

    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)
        FLog.d(TAG, "onRectChanged  rectWidth=${rect?.width()} ;rectHeight=${rect?.height()}")
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        if (surface == null) {
            return
        }
        this.surface = surface
        embeddedManager.activity.runOnUiThread {
            updateSurface(false)
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        if (surface == null) {
            return
        }
        // destroySurface gets the surface stored earlier rather than the one passed in, and that
        // field keeps its value.
        embeddedManager.activity.runOnUiThread {
            updateSurface(true)
        }

    }

    private fun updateSurface(destroy: Boolean) {
        val rendererView = rendererView ?: return
        val surface = surface ?: return
        if (destroy) {
            rendererView.destroySurface(surface)
        } else {
            rendererView.setSurface(surface)
        }
    }

    companion object {

        private const val TAG = "LivePusherEmbeddedClient"
    }
}
