/*
 * Base for the X5 embedded widget clients, which keeps the latest live surface that X5 reports
 * through the surface callbacks. Drawing runs draw, then drawVideo, then drawCanvas, and
 * subclasses override any of these hooks; by default the layer is cleared. bindSurfaceTo locks a
 * target surface, runs that chain and posts the result, and X5's redraw requests reuse it on the
 * client's own surface. Touches from X5 are copied before going to dispatchTouch, which subclasses
 * override to hand them to a view.
 */
package com.syvonix.lib.applet.page.embed.core

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Handler
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embed.EmbeddedWidgetManager
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient

/**
 * The client of one element that the X5 web view draws in the page's own layer (an embedded
 * widget): it belongs to its page ([pageCore], also reached as [embeddedManager] and
 * [getPageCore]), keeps the element's attributes ([widgetParams]) and the surface X5 hands it, draws
 * into a surface ([draw], [refreshSurface], [bindSurfaceTo]) and hands the element's touches on
 * ([dispatchTouch]).
 */
abstract class EmbeddedClient(
    @JvmField protected val pageCore: PageView2,
    params: Map<String, String>,
    private val embeddedWidget: IEmbeddedWidget
) : IEmbeddedWidgetClient {

    /**
     * X5 sets this on creation, and it is cleared when that same surface is destroyed or the
     * widget is; while it is null, obtainCanvas and refreshSurface draw nothing.
     */
    private var surface: Surface? = null

    /** The element's attributes as X5 hands them ("data": the element's JSON). */
    val widgetParams: Map<String, String> = params

    /** The page the element is in (the livevideo clients reach it by this name). */
    val embeddedManager: PageView2 get() = pageCore

    val activity: FinAppHomeActivity get() = pageCore.activity

    fun getPageCore(): PageView2 = pageCore

    fun pageCore(): PageView2 = pageCore

    fun params(): Map<String, String> = widgetParams

    fun activity(): FinAppHomeActivity = pageCore.activity

    fun handler(): Handler = MainThreadHandler.getHandler()

    fun density(): Float = pageCore.resources.displayMetrics.density

    /** The page's manager of its embedded widgets (surfaces shared between them). */
    fun embeddedManager(): EmbeddedWidgetManager = pageCore.embeddedManager

    open fun getMapKey(): String? = null

    /**
     * This is the id X5 gave the widget, as text.
     */
    open fun getWidgetId(): String? = embeddedWidget.widgetId.toString()

    open fun getNativeViewId(): String? = null

    open fun getPlayerId(): String? = null

    /** Draws the element into [canvas] of [surface]; by default its video layer. */
    open fun draw(canvas: Canvas, surface: Surface?) = drawVideo(canvas, surface)

    open fun drawVideo(canvas: Canvas, surface: Surface?) = drawCanvas(canvas, surface)

    /** By default the element's layer is left clear. */
    open fun drawCanvas(canvas: Canvas, surface: Surface?) {
        // CLEAR mode sets the pixels to transparent instead of blending a transparent color over
        // them, which would leave the old content showing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    /** The canvas of the element's surface, locked for drawing; null while there is no surface. */
    fun obtainCanvas(): Canvas? = surface?.takeIf { it.isValid }?.lockCanvas(null)

    fun unlockCanvas(canvas: Canvas?) {
        // A canvas taken from obtainCanvas must come back here so the surface posts it, and a null
        // canvas is ignored.
        if (canvas != null) surface?.unlockCanvasAndPost(canvas)
    }

    /** Draws the element into [target] (another element's surface). */
    fun bindSurfaceTo(target: Surface) {
        // A surface that is no longer valid can't be locked, so drawing is skipped.
        if (!target.isValid) return
        val canvas = target.lockCanvas(null)
        try {
            draw(canvas, target)
        } finally {
            // The canvas is posted in the finally block, so the surface is unlocked even when draw
            // throws.
            target.unlockCanvasAndPost(canvas)
        }
    }

    /** Draws the element into its own surface again. */
    fun refreshSurface() {
        // Before any surface exists, this does nothing.
        surface?.let { bindSurfaceTo(it) }
    }

    /** A copy of X5's [event] that the element's views may keep (X5 recycles its own). */
    fun convertTouchEvent(event: MotionEvent): MotionEvent = MotionEvent.obtain(event)

    open fun dispatchTouchEvent(event: MotionEvent): Boolean = dispatchTouch(event)

    /** Hands a touch on the element to its view; false when nothing took it. */
    open fun dispatchTouch(event: MotionEvent): Boolean = false

    /**
     * A null event is refused, and any other event is copied before dispatch.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean = event != null && dispatchTouch(convertTouchEvent(event))

    override fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        // Only the surface this client holds is dropped, so a late destroy of an earlier surface
        // leaves the newer one in place.
        if (this.surface === surface) this.surface = null
    }

    override fun onRectChanged(rect: Rect?) {
    }

    override fun onVisibilityChanged(visible: Boolean) {
    }

    override fun onActive() {
    }

    override fun onDeactive() {
    }

    /**
     * On X5's request, the element is drawn into its own surface again through bindSurfaceTo.
     */
    override fun onRequestRedraw() = refreshSurface()

    override fun onDestroy() {
        // Only the reference is dropped, which stops all later drawing by this client.
        surface = null
    }
}
