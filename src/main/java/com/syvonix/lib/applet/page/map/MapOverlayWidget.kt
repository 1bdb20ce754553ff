/*
 * Links a page's native map view to an embedded surface and forwards touches to it. When its own
 * surface is created, it stores that surface under the map id and asks which map vendor is in use.
 * It then inserts the native map, tells subscribers the view exists and, if a map surface is
 * stored under surfaceKey(mapId), re-binds that surface on every draw of the map layout. Touches
 * arrive in page pixels, are scaled down by density and are routed to the map view. Destroying the
 * surface or the widget releases the surface entry and the listener.
 */
package com.syvonix.lib.applet.page.map

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.syvonix.lib.applet.modules.event.callback.CustomEventCallback
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embed.core.EmbeddedClient as EmbeddedWidget
import com.syvonix.lib.applet.page.embed.EmbeddedWidgetManager
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.CustomEventHelper
import com.syvonix.lib.applet.widget.OnDrawListenLayout
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

internal class MapOverlayWidget(
    pageCore: PageView2,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedWidget(pageCore, params, widget), ViewTreeObserver.OnDrawListener {

    /**
     * Read on first use; the !! throws if params has no "map-id" entry.
     */
    private val mapId by lazy { params["map-id"]!! }
    /**
     * Set by the customGetUsingMap handler; "tencent" delays map setup and "baidu" changes how
     * touches are routed.
     */
    private var vendor: String? = null
    private var treeObserver: ViewTreeObserver? = null
    private var mapView: View? = null
    /**
     * Makes onDraw act only on every other call.
     */
    private var skipNextDraw = false

    override fun getMapKey(): String = mapId

    /**
     * Clears the entry stored under the plain mapId, not surfaceKey(mapId), and drops the cached
     * view. If the stored observer is no longer alive, the listener is removed from the page's
     * current observer instead.
     */
    private fun release() {
        embeddedManager().putSurface(mapId, null)
        mapView = null
        treeObserver?.let {
            if (it.isAlive) {
                it.removeOnDrawListener(this@MapOverlayWidget)
            } else {
                pageCore().viewTreeObserver.removeOnDrawListener(this@MapOverlayWidget)
            }
        }
    }

    /**
     * Uses the surface stored under surfaceKey(mapId), which MapWidget writes; if nothing is
     * stored there, nothing happens.
     */
    private fun bindSurface() {
        embeddedManager().getSurface(EmbeddedWidgetManager.surfaceKey(mapId))?.let { surface ->
            bindSurfaceTo(surface)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    /**
     * With the flag starting false, calls 1 and 3 bind and set the flag, and call 2 only clears
     * it.
     */
    override fun onDraw() {
        if (skipNextDraw) {
            skipNextDraw = false
            return
        }
        if (mapView == null) {
            // The map view sits two levels below the view tagged with mapId; a missing level
            // leaves mapView null, so the next acting call looks again.
            val mapView = pageCore().mapLayout.findViewWithTag<ViewGroup>(mapId)
                ?.getChildAt(0) as? ViewGroup
            this.mapView = mapView?.getChildAt(0)
            bindSurface()
            skipNextDraw = true
        } else {
            bindSurface()
            skipNextDraw = true
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        embeddedManager().putSurface(mapId, surface)
        val map = params()["map"] as String?
        val eventHandler = object : FinEventHandler {
            override fun customInvoke(event: String, param: Any?): Any? {
                // Whatever the callback passes, if it is not a String, vendor becomes null.
                vendor = param as? String
                return null
            }
        }
        CustomEventHelper.handle("customGetUsingMap", map, eventHandler, CustomEventCallback.create("customGetUsingMap", map))

        // Runs either on the page handler or on the UI thread, depending on the vendor seen below.
        val initMapTask = {
            pageCore().mapLayout.invokeNative("insertNativeMap", params()["data"] as String?, null)
            pageCore().notifySubscribers(EmbeddedWidgetManager.viewKeyOf(mapId), JSONObject().put("viewId", mapId).toString())
            // Re-bind the map surface whenever the map layout draws
            if (embeddedManager().getSurface(EmbeddedWidgetManager.surfaceKey(mapId)) != null) {
                // Has no effect unless the first child of the tagged view is an
                // OnDrawListenLayout.
                pageCore().mapLayout.findViewWithTag<ViewGroup>(mapId)?.let { parent ->
                    (parent.getChildAt(0) as? OnDrawListenLayout)?.let { layout ->
                        layout.onDrawListener = object : OnDrawListenLayout.OnDrawListener {
                            override fun onDraw(canvas: Canvas) {
                                if (mapView == null) {
                                    mapView = layout.getChildAt(0)
                                    bindSurface()
                                } else {
                                    bindSurface()
                                }
                            }
                        }
                    }
                }
            }
        }
        // vendor holds only what the handler has set by this point; any value other than
        // "tencent", null included, runs the task on the UI thread.
        if (vendor == "tencent") {
            handler().postDelayed(initMapTask, 100)
        } else {
            activity().runOnUiThread(initMapTask)
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        release()
    }

    /**
     * Rebuilds the event with its pointer data, then scales it to density-independent units before
     * routing it.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (ev != null) {
            val count = ev.pointerCount
            val pointerProperties = arrayOfNulls<MotionEvent.PointerProperties>(count)
            for (i in 0 until count) {
                MotionEvent.PointerProperties().let {
                    ev.getPointerProperties(i, it)
                    // Pointer ids are renumbered to match their indexes, so ids 5 and 9 become 0
                    // and 1.
                    it.id = i
                    pointerProperties[i] = it
                }
            }

            val pointerCoords = arrayOfNulls<MotionEvent.PointerCoords>(ev.pointerCount)
            for (i in 0 until ev.pointerCount) {
                MotionEvent.PointerCoords().let {
                    ev.getPointerCoords(i, it)
                    pointerCoords[i] = it
                }
            }
            // A secondary pointer going down or up at index 0 is reported at index 1
            val action = if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN && ev.actionIndex == 0) {
                // ACTION_POINTER_ID_SHIFT equals the index shift, so this yields
                // ACTION_POINTER_DOWN with index 1 encoded.
                MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_ID_SHIFT)
            } else if (ev.actionMasked == MotionEvent.ACTION_POINTER_UP && ev.actionIndex == 0) {
                MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_ID_SHIFT)
            } else {
                ev.action
            }
            val event = MotionEvent.obtain(
                ev.downTime,
                ev.eventTime,
                action,
                ev.pointerCount,
                pointerProperties as Array<MotionEvent.PointerProperties>,
                pointerCoords as Array<MotionEvent.PointerCoords>,
                ev.metaState,
                ev.buttonState,
                ev.xPrecision,
                ev.yPrecision,
                ev.deviceId,
                ev.edgeFlags,
                ev.source,
                ev.flags
            )
            // At density 3, a touch at (300, 600) becomes (100, 200).
            event.transform(Matrix().apply { setScale(1f / density(), 1f / density()) })

            dispatchTouchEvent(event)
        } else {
            false
        }
    }

    /**
     * For "baidu" the target sits one level deeper, under the same path onDraw uses. For every
     * other vendor, the first child of the tagged view receives the event.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val mapLayout = pageCore().mapLayout
        val mapView = mapLayout.findViewWithTag<ViewGroup>(mapId)?.getChildAt(0).let {
            if (vendor == "baidu") {
                (it as? ViewGroup?)?.getChildAt(0)
            } else {
                it
            }
        }
        return if (mapView != null) {
            if (vendor == "baidu") {
                // Dispatch is posted, so true is returned before the map view has handled the
                // event.
                activity().runOnUiThread { mapView.dispatchTouchEvent(event) }
                true
            } else {
                mapView.dispatchTouchEvent(event)
            }
        } else {
            false
        }
    }

    /**
     * Draws the cached map view onto the canvas; any exception is printed and ignored.
     */
    override fun draw(canvas: Canvas, surface: Surface?) {
        try {
            mapView?.draw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
