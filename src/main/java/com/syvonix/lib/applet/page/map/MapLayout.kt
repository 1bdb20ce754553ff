/*
 * Turns the page's map events into native fragment changes: every registered custom event handler
 * gets the event along with a local FinEventHandler, and the shape of the data that comes back
 * picks the action. Containers are FrameLayouts found again by their map-id tag, and fragment
 * transactions are committed at once.
 */
package com.syvonix.lib.applet.page.map

import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.CustomEventHelper
import org.json.JSONObject

/**
 * The layer of a page that holds its native maps, each in a container tagged with its map id:
 * [invokeNative] hands a map event of the page ("insertNativeMap", "updateNativeMap",
 * "removeNativeMap", ...) to the plug-ins' event handlers and places or takes away the map
 * fragment they answer with (an update's new layout and hide flag applied to the container);
 * [invokeNative]'s callback gets "<event>:ok" or the handler's failure.
 */
class MapLayout(private val pageCore: PageView2) : FrameLayout(pageCore.activity) {

    fun invokeNative(event: String, params: String?, callbackId: String?) {
        val handler = object : FinEventHandler {
            override fun invoke(event: String, callbackId: String?, data: Any?) {
                // A String means failure. A Triple (id, fragment, Pair of layout params and hide
                // flag) inserts a map, a Pair holding a Fragment removes one, and a Pair holding
                // LayoutParams relays out an existing container. Any other data still answers ok.
                when (data) {
                    is String -> return answer(callbackId, "$event:fail $data")
                    is Triple<*, *, *> -> insertMap(data.first as String, data.second as Fragment, data.third as Pair<*, *>)
                    is Pair<*, *> -> when (val second = data.second) {
                        is Fragment -> removeMap(data.first as String, second)
                        is LayoutParams -> findViewWithTag<View>(data.first)?.layoutParams = second
                    }
                }
                answer(callbackId, "$event:ok")
            }

            /** A map shown or hidden ("customSetHide": map id to hide). */
            override fun customInvoke(event: String, param: Any?): Any? {
                if (event == "customSetHide" && param is Pair<*, *>) {
                    findViewWithTag<View>(param.first)?.visibility = if (param.second == true) View.GONE else View.VISIBLE
                }
                return null
            }
        }
        // With no handlers registered, nothing happens and the callback is never answered.
        CustomEventHelper.handlers.forEach { it.invoke(event, params, callbackId, handler) }
    }

    /** Places map [mapId]'s [fragment] in its container, laid out and shown as [layout] (layout params to hide) says. */
    private fun insertMap(mapId: String, fragment: Fragment, layout: Pair<*, *>) {
        val container = FrameLayout(context).apply {
            // A fragment transaction adds into a container by view id, so each container needs a
            // unique one.
            id = View.generateViewId()
            tag = mapId
            visibility = if (layout.second == true) View.GONE else View.VISIBLE
        }
        addView(container, layout.first as LayoutParams)
        // commitNowAllowingStateLoss runs the transaction before returning and does not throw once
        // the activity has saved its state.
        pageCore.activity.supportFragmentManager.beginTransaction().add(container.id, fragment).commitNowAllowingStateLoss()
    }

    private fun removeMap(mapId: String, fragment: Fragment) {
        pageCore.activity.supportFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
        findViewWithTag<View>(mapId)?.let { removeView(it) }
    }

    private fun answer(callbackId: String?, errMsg: String) {
        // No callback id means no answer; the payload looks like {"errMsg":"removeNativeMap:ok"}.
        callbackId?.let { pageCore.invokeCallbackHandler(it, JSONObject().put("errMsg", errMsg).toString()) }
    }
}
