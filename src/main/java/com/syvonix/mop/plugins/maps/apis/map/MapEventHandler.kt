/*
 * Answers map requests from the mini-program side: it turns JSON parameters into map fragments,
 * layout parameters and marker updates, and reports every result through the supplied
 * FinEventHandler. invoke routes each event name to one private handler. Most handlers parse their
 * JSON with Gson, check or convert the values, ask the shared MapManager to create, update or
 * remove a fragment, and then answer once through the handler with either a payload or an error
 * string. customInvoke serves side-channel events that release maps or report which map SDK is in
 * use.
 */
package com.syvonix.mop.plugins.maps.apis.map

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import android.widget.Toast
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.map.model.MapMarkersCustomCallout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import com.syvonix.mop.plugins.maps.map.MapManager
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import com.google.gson.Gson
import org.json.JSONObject
import kotlin.math.max

class MapEventHandler(private val context: Context) : ExtFinEventHandler() {
    /**
     * Created on first use and reused for every parse.
     */
    private val gson: Gson by lazy {
        Gson()
    }
    private val mapManager: MapManager by lazy {
        MapManager.getInstance()
    }

    /**
     * Replies with Triple(mapId, fragment, Pair(layoutParams, hide)) on success and with a message
     * string on any failure.
     */
    private fun insertMap(event: String, params: String, callbackId: String?, eventHandler: FinEventHandler) {
        // A null result means parseMapParams has already sent the error callback, so nothing more
        // is sent here.
        parseMapParams(event, params, callbackId, eventHandler)?.apply {
            if (latitude == null) {
                eventHandler.invoke(event, callbackId, "latitude is null")
                return
            }
            if (longitude == null) {
                eventHandler.invoke(event, callbackId, "longitude is null")
                return
            }

            // createFragment returns a pair, and a non-null second element means creation failed.
            var (fragment, error) = mapManager.createFragment(context, this, eventHandler)

            if (error != null) {
                eventHandler.invoke(event, callbackId, error)
                return
            }

            // Clamps the zoom into 3..20, for example 25 becomes 20, 1 becomes 3 and 10 stays 10;
            // a missing scale is left null.
            scale?.apply {
                scale = max(this.toFloat(), 3f).coerceAtMost(20f)
            }

            // Each missing style value becomes 0 dp, so a request without a style yields a
            // zero-sized view at the origin.
            val linearParams = FrameLayout.LayoutParams(
                DensityUtils.dp2px(context, style?.width ?: 0f),
                DensityUtils.dp2px(context, style?.height ?: 0f)
            ).apply {
                leftMargin = DensityUtils.dp2px(context, style?.left ?: 0f)
                topMargin = DensityUtils.dp2px(context, style?.top ?: 0f)
            }
            eventHandler.invoke(event, callbackId, Triple(mapId, fragment, linearParams to hide))
        }
    }

    /**
     * JSONObject throws on malformed params, and a missing mapId is read as an empty string, which
     * then goes to removeFragment.
     */
    private fun removeMap(event: String, params: String, callbackId: String?, eventHandler: FinEventHandler) {
        val removeMapId = JSONObject(params).optString("mapId")
        // A null result from removeFragment is treated as an unknown id; otherwise the payload is
        // Pair(mapId, result).
        mapManager.removeFragment(removeMapId)?.let {
            eventHandler.invoke(event, callbackId, removeMapId to it)
        } ?: eventHandler.invoke(event, callbackId, "error mapId")
    }

    private fun updateMap(event: String, params: String, callbackId: String?, eventHandler: FinEventHandler) {
        val mapParams = parseMapParams(event, params, callbackId, eventHandler)
        // The hide flag is pushed before the update is attempted, so it is sent even when the
        // mapId turns out to be unknown.
        mapParams?.hide?.apply {
            eventHandler.customInvoke("customSetHide", mapParams.mapId to this)
        }
        mapParams?.let {
            if (mapManager.updateFragment(it)) {
                //如果带样式，就能更新出参数
                var linearParams:FrameLayout.LayoutParams? = null
                it.style?.apply {
                    linearParams= FrameLayout.LayoutParams(
                        DensityUtils.dp2px(context,width),
                        DensityUtils.dp2px(context,height)
                    ).apply {
                        leftMargin = DensityUtils.dp2px(context, left)
                        topMargin = DensityUtils.dp2px(context, top)
                    }
                }

                eventHandler.invoke(event, callbackId, it.mapId to linearParams)
            } else {
                eventHandler.invoke(event, callbackId, "error mapId")
            }
        }
    }

    private fun updateMapMarkers(event: String, params: String, callbackId: String?, eventHandler: FinEventHandler) {
        // On a parse failure the error is logged and returned as the callback message, and the
        // method stops there.
        val mapMarkers: MapMarkersCustomCallout = try {
            gson.fromJson<MapMarkersCustomCallout>(params, MapMarkersCustomCallout::class.java)
        } catch (thr: Throwable) {
            thr.printStackTrace()
            (thr.toString().let {
                "marker customCallout json parse error:$thr".apply {
                    Log.e("MapSDK",this)
                }
            }.also {
                eventHandler.invoke(event, callbackId, it)
            })
            return
        }
        val customCallouts = mapMarkers.customCallout
        // A payload without customCallout counts as success with nothing to update.
        if (customCallouts == null) {
            eventHandler.invoke(event, callbackId, null)
            return
        }

        if (mapManager.updateCustomCallouts(mapMarkers.mapId, customCallouts)) {
            eventHandler.invoke(event, callbackId, null)
        } else {
            eventHandler.invoke(event, callbackId, "error mapId")
        }
    }

    /**
     * Returns null after it has already reported the failure: it logs the error, shows a long
     * toast with a localized prefix, and calls back with "json parse error:" plus the exception.
     */
    private fun parseMapParams(
            event: String,
            params: String,
            callbackId: String?,
            eventHandler: FinEventHandler
    ): MapParams? {
        val mapParams: MapParams = try {
            gson.fromJson<MapParams>(params, MapParams::class.java)
        } catch (thr: Throwable) {
            thr.printStackTrace()
            (context.getString(R.string.fin_mop_plugins_msg_map_attribute_error) + thr.toString()).also {
                Log.e("MapSDK",it)
                mapManager.showToast(context, it, Toast.LENGTH_LONG)
            }.apply {
                eventHandler.invoke(event, callbackId, "json parse error:$thr")
            }
            return null
        }
        return mapParams
    }

    override fun customInvoke(event: String, params: Any?, eventHandler: FinEventHandler?) {
        when (event) {
            "customRemoveMap" -> {//释放指定的地图
                // This is an unchecked cast, so params that are not a List fail here; this event
                // sends no reply.
                val mapIds = params as List<String>
                mapIds.forEach {mapId->
                    mapManager.removeFragment(mapId)
                }
            }
            "customGetUsingMap" -> {//上报正在使用的地图
                // Only the first element of the pair returned by selectMapSdk is reported back.
                val mapIds = MarkerUtils.selectMapSdk(context, params as? String)
                eventHandler?.customInvoke(event, mapIds.first)
                Unit
            }
        }
    }

    override fun invoke(event: String, params: String?, callbackId: String?, eventHandler: FinEventHandler?) {
        // Both values are force-unwrapped, so a null params or handler throws before dispatch.
        // Unknown event names fall through with no callback.
        val eventParams = params!!
        val handler = eventHandler!!
        when (event) {
            "insertNativeMap" -> insertMap(event, eventParams, callbackId, handler)
            "removeNativeMap" -> removeMap(event, eventParams, callbackId, handler)
            "updateNativeMap" -> updateMap(event, eventParams, callbackId, handler)
            "updateNativeMapMarkers" -> updateMapMarkers(event, eventParams, callbackId, handler)
        }
    }

}
