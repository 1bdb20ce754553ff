/*
 * The three tables map an SDK key to one class of that SDK. Each public call passes the tables its
 * job needs to pickSdk, which loads classes by name and returns a key. createLocationClient turns
 * that key into a client.
 */
package com.syvonix.mop.plugins.maps.location

import android.content.Context
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.mop.plugins.maps.location.client.tencent.AmapLocationClient
import com.syvonix.mop.plugins.maps.location.client.tencent.BaiduLocationClient
import com.syvonix.mop.plugins.maps.location.client.tencent.TencentLocationClient
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils

/**
 * Which map SDK the location side of the map plug-in runs on, and its location client (the SDK's
 * `LocationClientLoader` finds this class by name). Each job needs its own parts of an SDK: showing
 * a place its map, choosing one its map and POI search, the POI list its search and location,
 * locating its location (usable once the user has agreed to the location privacy terms). The
 * configured map ([InitializerUtils.getUsingMap]) is taken when it has them, else the first SDK that
 * has them of Tencent (the location screens' default), AMap and Baidu; null when none has.
 */
object LocationUtils {

    /**
     * A configured map is tried first only when its lowercased name matches a key here; a name
     * missing from a table simply fails that table.
     */
    private val MAP = mapOf(
        "tencent" to "com.tencent.tencentmap.mapsdk.maps.TencentMap",
        "amap" to "com.amap.api.maps.AMap",
        "baidu" to "com.baidu.mapapi.map.BaiduMap"
    )
    private val SEARCH = mapOf(
        "tencent" to "com.tencent.lbssearch.TencentSearch",
        "amap" to "com.amap.api.services.poisearch.PoiSearch",
        "baidu" to "com.baidu.mapapi.search.poi.PoiSearch"
    )
    private val LOCATION = mapOf(
        "tencent" to "com.tencent.map.geolocation.TencentLocationManager",
        "amap" to "com.amap.api.location.AMapLocationClient",
        "baidu" to "com.baidu.location.LocationClient"
    )

    @JvmStatic
    fun getOpenLocationSdk(context: Context): String? = pickSdk(context, MAP)

    /**
     * Choosing a place needs both the map and POI search.
     */
    @JvmStatic
    fun getChooseLocationSdk(context: Context): String? = pickSdk(context, MAP, SEARCH)

    /**
     * The POI list needs search and location, not the map.
     */
    @JvmStatic
    fun getChoosePoiSdk(context: Context): String? = pickSdk(context, SEARCH, LOCATION)

    /**
     * The privacy check runs first and, when it is false, no class is loaded at all.
     */
    @JvmStatic
    fun hasLocationClientCanUse(context: Context): Boolean =
        InitializerUtils.isLocationPrivacyAgreed(context) && pickSdk(context, LOCATION) != null

    /**
     * The location client of the SDK that locates: [singleUpdate] ends it after the first position,
     * [backgroundUpdate] keeps it going behind the screen, positions come in [coordType] (when
     * given) to [callback].
     */
    @JvmStatic
    fun createLocationClient(
        context: Context, singleUpdate: Boolean, backgroundUpdate: Boolean, highAccuracy: Boolean,
        coordType: CoordType?, callback: LocationCallback
    ): ILocationClient = when (pickSdk(context, LOCATION)) {
        "amap" -> AmapLocationClient(context, singleUpdate, backgroundUpdate, highAccuracy, coordType, callback)
        "baidu" -> BaiduLocationClient(context, singleUpdate, backgroundUpdate, highAccuracy, coordType, callback)
        else -> TencentLocationClient(context, singleUpdate, backgroundUpdate, highAccuracy, coordType, callback)
    }

    /**
     * Example: the configured map is baidu and the tables are MAP and SEARCH. baidu passes only if
     * both its map and its search class load; otherwise tencent, amap and baidu are tried in that
     * order. createLocationClient's else branch also takes a null result.
     */
    private fun pickSdk(context: Context, vararg parts: Map<String, String>): String? {
        val configured = InitializerUtils.getUsingMap(context).name.lowercase()
        // The configured key may appear twice in the list; firstOrNull just tests it again.
        val candidates = listOf(configured) + listOf("tencent", "amap", "baidu")
        return candidates.firstOrNull { sdk -> parts.all { part -> part[sdk]?.let(::hasClass) == true } }
    }

    /**
     * Class.forName also initializes the class it finds; only ClassNotFoundException counts as
     * absent.
     */
    private fun hasClass(name: String): Boolean = try {
        Class.forName(name)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
