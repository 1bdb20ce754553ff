/*
 * Gives map code one way to handle markers and map fragments from four map SDKs (AMap, Google,
 * Baidu, Tencent) that may or may not be bundled in the app, passing native objects around as Any.
 * selectMapSdk turns a provider name into an available SDK name or an error message, and the
 * marker getters and setters find the concrete type by checking AMap, Google and Baidu in that
 * order. Anything that fails all three checks is cast to a Tencent marker, so callers must pass
 * only markers from these four SDKs. SDK presence is probed by reflection, and the object keeps no
 * state between calls.
 */
package com.syvonix.mop.plugins.maps.map.navigation

import android.content.Context
import android.content.pm.PackageManager

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.PackageChecker
import com.syvonix.mop.plugins.maps.map.MapController
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.tencent.TencentMapFragment

import kotlin.math.atan2

object MarkerUtils {

    /**
     * If the Baidu SDK is not on the class path, resolving the class for the is-check throws
     * NoClassDefFoundError, so that case answers false instead of crashing.
     */
    fun isBaiduMarker(marker: Any): Boolean {
        return try {
            marker is com.baidu.mapapi.map.Marker
        } catch (error: NoClassDefFoundError) {
            false
        }
    }

    fun isGoogleMarker(marker: Any): Boolean {
        return try {
            marker is com.google.android.gms.maps.model.Marker
        } catch (error: NoClassDefFoundError) {
            false
        }
    }

    /**
     * Returns a pair of the chosen SDK name and an error message, and exactly one of the two is
     * non-null. A null or "auto" provider defers to the app's configured UsingMap. AUTO starts
     * priority probing, and any other constant is passed on as its lowercased name.
     */
    fun selectMapSdk(context: Context, provider: String?): Pair<String?, String?> {
        if (provider == null || provider == "auto") {
            return when (val usingMap = InitializerUtils.getUsingMap(context)) {
                MapSDKInitializer.UsingMap.AUTO -> resolveNamedMapSdk(null, context)
                else -> resolveNamedMapSdk(usingMap.name.lowercase(), context)
            }
        }
        return resolveNamedMapSdk(provider, context)
    }

    /**
     * An SDK asked for by name that is missing gives its own error and never falls back to another
     * SDK. Only null or an unrecognised name triggers probing.
     */
    private fun resolveNamedMapSdk(provider: String?, context: Context): Pair<String?, String?> {
        return when (provider) {
            "tencent" ->
                if (hasTencentMapSdk()) {
                    "tencent" to null
                } else {
                    null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_tencent_map_sdk)
                }
            "google" -> if (hasGoogleMapSdk()) {
                "google" to null
            } else {
                null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_google_map_sdk)
            }
            "baidu" -> if (hasBaiduMapSdk()) {
                "baidu" to null
            } else {
                null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_baidu_map_sdk)
            }
            "amap" -> if (hasAmapMapSdk()) {
                "amap" to null
            } else {
                null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_amap_map_sdk)
            }
            else -> when {
                // Probing order decides the winner when several SDKs are bundled: with AMap and
                // Google both present, "amap" is chosen.
                hasAmapMapSdk() -> "amap" to null
                hasBaiduMapSdk() -> "baidu" to null
                hasTencentMapSdk() -> "tencent" to null
                hasGoogleMapSdk() -> "google" to null
                else -> null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_multiple_map_sdk)
            }
        }
    }
    
    // Direction from point1 to point2 in degrees, treating latitude/longitude as plane coordinates
    fun calculateBearing(point1: LatLng, point2: LatLng): Double {
        val lat1 = point1.latitude
        val lon1 = point1.longitude
        val lat2 = point2.latitude
        val lon2 = point2.longitude

        // atan2 takes the longitude difference first, so the angle counts from north toward east
        // in the range -180 to 180. A point one degree east gives atan2(1, 0) = 90, one degree
        // north gives 0, and one degree south-west gives -135.
        return atan2(lon2 - lon1, lat2 - lat1) / Math.PI * 180
    }

    /**
     * Returns the angle in the Google/Tencent sense, and AMap and Baidu values are mirrored first.
     * Because setMarkerRotation mirrors the same way, reading an angle and writing it back leaves
     * the marker unchanged.
     */
    fun getMarkerRotation(marker: Any): Float {
        return when {
            isAmapMarker(marker) -> reverseAngle((marker as com.amap.api.maps.model.Marker).rotateAngle)
            isGoogleMarker(marker) -> (marker as com.google.android.gms.maps.model.Marker).rotation
            isBaiduMarker(marker) -> reverseAngle((marker as com.baidu.mapapi.map.Marker).rotate)
            else -> (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).rotation
        }
    }

    /**
     * Only copies the numbers into the plugin's LatLng, with no conversion between the coordinate
     * systems the SDKs may use.
     */
    fun getMarkerPosition(marker: Any): LatLng {
        return when {
            isAmapMarker(marker) -> {
                val amapMarker = marker as com.amap.api.maps.model.Marker
                LatLng(amapMarker.position.latitude, amapMarker.position.longitude)
            }
            isGoogleMarker(marker) -> {
                val googleMarker = marker as com.google.android.gms.maps.model.Marker
                LatLng(googleMarker.position.latitude, googleMarker.position.longitude)
            }
            isBaiduMarker(marker) -> {
                val baiduMarker = marker as com.baidu.mapapi.map.Marker
                LatLng(baiduMarker.position.latitude, baiduMarker.position.longitude)
            }
            else -> {
                val tencentMarker = marker as com.tencent.tencentmap.mapsdk.maps.model.Marker
                LatLng(tencentMarker.position.latitude, tencentMarker.position.longitude)
            }
        }
    }

    fun setMarkerRotation(marker: Any, angle: Float) {
        when {
            isAmapMarker(marker) -> (marker as com.amap.api.maps.model.Marker).rotateAngle = reverseAngle(angle)
            isGoogleMarker(marker) -> (marker as com.google.android.gms.maps.model.Marker).rotation = angle
            isBaiduMarker(marker) -> (marker as com.baidu.mapapi.map.Marker).rotate = reverseAngle(angle)
            else -> (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).rotation = angle
        }
    }

    /**
     * Each SDK takes only its own LatLng class, so a new instance is built for whichever type
     * matched. The numbers are passed through unchanged.
     */
    fun setMarkerPosition(marker: Any, position: LatLng) {
        when {
            isAmapMarker(marker) -> {
                (marker as com.amap.api.maps.model.Marker).position = com.amap.api.maps.model.LatLng(position.latitude, position.longitude)
            }
            isGoogleMarker(marker) -> {
                (marker as com.google.android.gms.maps.model.Marker).position = com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude)
            }
            isBaiduMarker(marker) -> {
                (marker as com.baidu.mapapi.map.Marker).position = com.baidu.mapapi.model.LatLng(position.latitude, position.longitude)
            }
            else -> {
                (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).position = TencentLatLng(position.latitude, position.longitude)
            }
        }
    }

    /**
     * Gives null both for a null marker and for a native marker that carries no plugin Marker
     * model.
     */
    fun getMarkerId(marker: Any?): Long? {
        if (marker == null) {
            return null
        }
        val modelMarker = findModelMarker(marker)
        return modelMarker?.id
    }

    /**
     * Each SDK keeps the plugin model in a different place: AMap in its object field, Google and
     * Tencent in tag, and Baidu as a Parcelable under the "marker" key of its extra-info Bundle.
     * Whatever stored the model must have used the same slot.
     */
    fun findModelMarker(marker: Any): Marker? {
        var result: Marker?
        when {
            isAmapMarker(marker) -> {
                result = (marker as com.amap.api.maps.model.Marker).`object` as? Marker
            }
            isGoogleMarker(marker) -> {
                result = (marker as com.google.android.gms.maps.model.Marker).tag as? Marker
            }
            isBaiduMarker(marker) -> {
                result = (marker as com.baidu.mapapi.map.Marker).getExtraInfo().getParcelable<Marker>("marker")
            }
            else -> {
                result = (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).tag as? Marker
            }
        }
        // A null here usually means a marker the SDK created itself, without a model attached, so
        // it is only logged and not treated as an error.
        if (result == null) {
            FLog.w("MapUtils", "getMarkerByMapMarker, maps internal marker:$marker")
        }
        return result
    }

    /**
     * Returns the first params whose markerId equals the given one, or null when the list is null
     * or nothing matches. A null markerId matches params whose markerId is also null.
     */
    fun findCalloutParams(markerId: Long?, mapFragment: MapController): CustomCalloutCoverParams? {
        return mapFragment.calloutParams?.find { calloutParams ->
            calloutParams.markerId == markerId
        }
    }

    fun hasCallout(marker: Marker): Boolean {
        // Turning on displayWithCallout is not enough by itself: at least one of customCallout,
        // callout or title must also be set.
        return marker.displayWithCallout && (marker.customCallout != null || marker.callout != null || marker.title != null)
    }

    /**
     * Checks only by package name through PackageChecker. The four installed-app checks differ
     * only in that name.
     */
    fun isAmapInstalled(packageManager: PackageManager): Boolean {
        val packageName = "com.autonavi.minimap" // 高德地图 App 的包名
        return PackageChecker.isPackageInstalled(packageName, packageManager)
    }

    fun isBaiduMapInstalled(packageManager: PackageManager): Boolean {
        val packageName = "com.baidu.BaiduMap" // 百度地图 App 的包名
        return PackageChecker.isPackageInstalled(packageName, packageManager)
    }

    fun isGoogleMapInstalled(packageManager: PackageManager): Boolean {
        val packageName = "com.google.android.apps.maps" // 谷歌地图 App 的包名
        return PackageChecker.isPackageInstalled(packageName, packageManager)
    }


    fun isTencentMapInstalled(packageManager: PackageManager): Boolean {
        val packageName = "com.tencent.map" // 腾讯地图 App 的包名
        return PackageChecker.isPackageInstalled(packageName, packageManager)
    }



    /**
     * Like the other marker checks, this guards against the AMap classes being absent at runtime.
     */
    fun isAmapMarker(marker: Any): Boolean {
        return try {
            marker is com.amap.api.maps.model.Marker
        } catch (error: NoClassDefFoundError) {
            false
        }
    }
    /**
     * Loads a core class of the SDK by name, so the check works without linking against it. Only
     * ClassNotFoundException is caught.
     */
    fun hasGoogleMapSdk(): Boolean {
        return try {
            Class.forName("com.google.android.gms.maps.GoogleMap")
            true
        } catch (ignored: ClassNotFoundException) {
            false
        }
    }
    fun hasTencentMapSdk(): Boolean {
        return try {
            Class.forName("com.tencent.tencentmap.mapsdk.maps.TencentMap")
            true
        } catch (ignored: ClassNotFoundException) {
            false
        }
    }
    fun hasBaiduMapSdk(): Boolean {
        return try {
            Class.forName("com.baidu.mapapi.map.BaiduMap")
            true
        } catch (ignored: ClassNotFoundException) {
            false
        }
    }
    fun hasAmapMapSdk(): Boolean {
        return try {
            Class.forName("com.amap.api.maps.AMap")
            true
        } catch (ignored: ClassNotFoundException) {
            false
        }
    }

    /**
     * The is-check forces the fragment class to load, which can fail with NoClassDefFoundError
     * when the SDK it depends on is not bundled. That case is treated as false.
     */
    fun isBaiduMapFragment(mapFragment: MapController): Boolean {
        return try {
            mapFragment is BaiduMapFragment
        } catch (error: NoClassDefFoundError) {
            false
        }
    }

    fun isGoogleMapFragment(mapFragment: MapController): Boolean {
        return try {
            mapFragment is GoogleMapFragment
        } catch (error: NoClassDefFoundError) {
            false
        }
    }

    fun isTencentMapFragment(mapFragment: MapController): Boolean {
        return try {
            mapFragment is TencentMapFragment
        } catch (error: NoClassDefFoundError) {
            false
        }
    }

    /**
     * Probes the search module's own class, so its answer can differ from hasBaiduMapSdk when only
     * one of the two is bundled.
     */
    fun hasBaiduPoiSearch(): Boolean {
        return try {
            Class.forName("com.baidu.mapapi.search.poi.PoiSearch")
            true
        } catch (ignored: ClassNotFoundException) {
            false
        }
    }

    fun hasAmapPoiSearch(): Boolean {
        return try {
            Class.forName("com.amap.api.services.poisearch.PoiSearch")
            true
        } catch (ignored: ClassNotFoundException) {
            false
        }
    }

    // Mirrors a rotation angle (degrees) to the opposite turning direction; 0 stays 0
    fun reverseAngle(degree: Float): Float {
        // 90 becomes 270 and then 90 again, so the function undoes itself. The one exception is
        // 360, which maps to 0 and stays 0.
        return if (degree == 0F) degree else 360F - degree
    }
}
