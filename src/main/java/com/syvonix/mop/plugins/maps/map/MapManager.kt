/*
 * A process-wide registry of map controllers keyed by mapId, through which callers create, look
 * up, update and remove maps. createFragment picks a map library with MarkerUtils.selectMapSdk,
 * builds the matching fragment and records it as a MapController, so later calls by mapId reach
 * the same object. Each mapId may be registered once until removeFragment or clearFragments drops
 * it.
 */
package com.syvonix.mop.plugins.maps.map

import android.content.Context
import android.view.Surface
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import com.syvonix.mop.plugins.maps.map.tencent.TencentMapFragment

/**
 * The private constructor makes getInstance the only way to obtain the manager.
 */
class MapManager private constructor() {

    private val mapFragments: MutableList<MapController> by lazy {
        mutableListOf<MapController>()
    }

    /**
     * Time in milliseconds of the last toast actually shown, used by showToast to throttle.
     */
    private var lastToastTime = 0L

    companion object {

        @Volatile
        private var instance: MapManager? = null

        fun getInstance(): MapManager {
            // Double-checked locking: the @Volatile field makes the instance built inside the lock
            // visible to threads that read it outside.
            return instance ?: synchronized(this) {
                instance ?: MapManager().also { instance = it }
            }
        }
    }

    /**
     * Only toasts shown reset the timer: one at 0 ms is shown, one at 1500 ms is dropped, and one
     * at 2100 ms is shown because 2100 - 0 > 2000.
     */
    fun showToast(context: Context, msg: String, duration: Int) {
        val time = System.currentTimeMillis()
        if (time - lastToastTime > 2 * 1000) {
            val toast = Toast.makeText(context, msg, duration)
            toast.show()
            lastToastTime = time
        }
    }

    /**
     * Removes the first controller whose mapId matches and returns at once, so the loop never goes
     * on over the list it just changed; returns null when no id matches.
     */
    fun removeFragment(mapId: String): Fragment? {
        mapFragments.forEach {
            if (it.mapParams.mapId == mapId) {
                mapFragments.remove(it)
                return it as Fragment
            }
        }
        return null
    }

    /**
     * Returns either the new fragment with a null message, or a null fragment with a message: the
     * library's reason (empty if it gave none) or a duplicate-id error.
     */
    fun createFragment(
        context: Context, params: MapParams, eventHandler: FinEventHandler
    ): Pair<Fragment?, String?> {
        val existing = mapFragments.firstOrNull {
            it.mapParams.mapId == params.mapId
        }
        return if (existing == null) {
            // The first item of the pair is the chosen provider name or null, the second a message
            // explaining why none could be chosen.
            val resolver = MarkerUtils.selectMapSdk(context, params.map)
            val provider = resolver.first
            val result: Pair<Fragment?, String?> = if (provider == null) {
                val msg = resolver.second ?: ""
                showToast(context, msg, Toast.LENGTH_SHORT)
                Pair<Fragment?, String?>(null, msg)
            } else {
                // Only the baidu and tencent fragments take a Surface, asked of the event handler
                // by mapId; a reply that is not a Surface becomes null.
                val surface: Surface? = if (provider == "baidu"
                    || provider == "tencent"
                ) {
                    (eventHandler.customInvoke(
                        "customGetSurface", params.mapId
                    )) as? Surface
                } else null
                when (provider) {
                    "tencent" -> {
                        Pair(TencentMapFragment.create(context, params, surface) as Fragment, null)
                    }
                    "baidu" -> {
                        Pair(BaiduMapFragment.create(context, params, surface) as Fragment, null)
                    }
                    "google" -> {
                        Pair(GoogleMapFragment.newInstance(params) as Fragment, null)
                    }
                    else -> {
                        Pair(AMapFragment.create(context, params) as Fragment, null)
                    }
                }
            }
            if (result.first != null) {
                // Only a built fragment is registered, and it must implement MapController for
                // this cast to succeed.
                mapFragments.add(result.first as MapController)
            }
            result
        } else {
            Pair<Fragment?, String?>(null, "map with mapId(${params.mapId}) already existed")
        }
    }

    fun getFragment(mapId: String): MapController? {
        return mapFragments.find { it.mapParams.mapId == mapId }
    }

    fun updateFragment(params: MapParams): Boolean {
        // The inner return true leaves the function once updateParams has run, so the result is
        // false only when no map has this id.
        return mapFragments.find { it.mapParams.mapId == params.mapId }?.let {
            it.updateParams(params)
            return true
        } ?: false
    }

    // 更新CoverView
    fun updateCustomCallouts(mapId: String, params: MutableList<CustomCalloutCoverParams>): Boolean {
        return mapFragments.find { it.mapParams.mapId == mapId }?.let {
            it.updateCustomCallouts(params)
            return true
        } ?: false
    }

    /**
     * Drops every reference held here; the fragments themselves are not detached from any screen.
     */
    fun clearFragments() {
        mapFragments.clear()
    }

}
