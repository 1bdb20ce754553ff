/*
 * Holds the surface for a map id in the embedded widget manager, under surfaceKey(mapId), for as
 * long as the surface and the widget live; MapOverlayWidget reads that entry in bindSurface. The
 * widget draws nothing itself.
 */
package com.syvonix.lib.applet.page.map

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embed.core.EmbeddedClient as EmbeddedWidget
import com.syvonix.lib.applet.page.embed.EmbeddedWidgetManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

internal class MapWidget(
    pageCore: PageView2,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedWidget(pageCore, params, widget) {

    private val mapId by lazy { params["map-id"]!! }

    override fun getMapKey(): String = mapId

    override fun draw(canvas: Canvas, surface: Surface?) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Same key as onSurfaceCreated, so destroying the widget removes the stored surface.
        embeddedManager().putSurface(EmbeddedWidgetManager.surfaceKey(mapId), null)
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        embeddedManager().putSurface(EmbeddedWidgetManager.surfaceKey(mapId), surface)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        embeddedManager().putSurface(EmbeddedWidgetManager.surfaceKey(mapId), null)
    }

    /**
     * Returns false, so no touch is reported as handled and none goes to a map view.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

}
