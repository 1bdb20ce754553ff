/*
 * Receives the single "invokeMapTask" call, finds the map fragment registered in MapManager under
 * the request's mapId, wraps it in the handler for that fragment's map vendor, and sends the
 * request's eventName to one MapApi method. invoke checks that the fragment exists and is ready
 * before building any handler. dispatch then picks a private helper, which reads fields from the
 * "data" object, converts marker ids and coordinates, and passes them to the handler with the same
 * callback. onCreate registers a MapEventHandler; onDestroy unregisters it and clears every
 * fragment held by MapManager.
 */
package com.syvonix.mop.plugins.maps.apis.map

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.maps.map.MapApi
import com.syvonix.mop.plugins.maps.map.MapManager
import com.syvonix.mop.plugins.maps.map.AbstractMapHandler
import com.syvonix.mop.plugins.maps.map.amap.AMapApi
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapApi
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.google.GoogleMapApi
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.tencent.TencentMapApi
import com.syvonix.mop.plugins.maps.map.tencent.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils.isBaiduMapFragment as isBaiduMapController
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils.isGoogleMapFragment as isGoogleMapController
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils.isTencentMapFragment as isTencentMapController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

class MapPlugin(context: Context) : BaseApi(context) {
    /**
     * Created lazily on first use in onCreate; onDestroy must pass this same instance to
     * unregisterEventHandler.
     */
    private val mapEventHandler: MapEventHandler by lazy { MapEventHandler(context) }
    /**
     * Used only by addMarkers, so it is created only when markers are first parsed.
     */
    private val gson: Gson by lazy { Gson() }

    companion object {
    }

    /**
     * Helpers that take an event parameter receive the eventName here, not the API name, so their
     * failure messages name the operation. "getCenterLocation" goes to setMarkerIcon, which calls
     * getCenter. "setLocMarkerIcon" casts the plugin context to FinAppHomeActivity, and that cast
     * throws for any other context.
     */
    private fun dispatch(mapApi: MapApi, action: String, param: JSONObject, callback: ICallback) {
        // An unknown or absent eventName falls through to the last branch, and the callback is
        // told that the call failed.
        when (action) {
            "getScale" -> getScale(mapApi, callback)
            "toScreenLocation" -> toScreenLocation(mapApi, callback)
            "fromScreenLocation" -> fromScreenLocation(mapApi, callback)
            "getCenterLocation" -> setMarkerIcon(mapApi, param, callback)
            "includePoints" -> includePoints(mapApi, param, callback)
            "getRegion" -> getRegion(mapApi, callback)
            "moveToLocation" -> moveToLocation(mapApi, param, callback)
            "openMapApp" -> openMapApp(mapApi, param, callback)
            "getRotate" -> getRotate(mapApi, callback)
            "getSkew" -> getSkew(mapApi, callback)
            "moveAlong" -> moveAlong(action, mapApi, param, callback)
            "translateMarker" -> translateMarker(action, mapApi, param, callback)
            "removeMarkers" -> removeMarkers(action, mapApi, param, callback)
            "initMarkerCluster" -> initMarkerCluster(mapApi, param, callback)
            "setLocMarkerIcon" -> setLocMarkerIcon(context as FinAppHomeActivity, mapApi, param, callback)
            "setCenterOffset" -> setCenterOffset(action, mapApi, param, callback)
            "addMarkers" -> addMarkers(action, mapApi, param, callback)
            else -> {
                // Unknown actions reach the caller only through onFail; no handler method is
                // called.
                callback.onFail(apiFail(action, "eventName not supported"))
            }
        }
    }

    /**
     * Takes nothing from data; the handler's visible bounds reach the caller only through the
     * callback.
     */
    private fun getRegion(mapApi: MapApi, callback: ICallback) {
        mapApi.getVisibleBounds(callback)
    }

    private fun getRotate(mapApi: MapApi, callback: ICallback) {
        mapApi.getRotation(callback)
    }

    /**
     * The scale reported to the caller is the handler's zoom value.
     */
    private fun getScale(mapApi: MapApi, callback: ICallback) {
        mapApi.getZoom(callback)
    }

    /**
     * The skew reported to the caller is the handler's tilt.
     */
    private fun getSkew(mapApi: MapApi, callback: ICallback) {
        mapApi.getTilt(callback)
    }

    /**
     * Takes nothing from data and asks the handler for getNearRightPoint.
     */
    private fun toScreenLocation(mapApi: MapApi, callback: ICallback) {
        mapApi.getNearRightPoint(callback)
    }

    /**
     * event is the exposed API name ("invokeMapTask"); the operation itself is chosen by the
     * "eventName" field inside param.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val mapId = param.optString("mapId")
        val mapController = MapManager.getInstance().getFragment(mapId)
        // Checks existence before readiness, so a missing map fails as "mapId does not exist"
        // before isMapReady is ever called.
        if (mapController != null) {
            if (!mapController.isMapReady()) {
                callback.onFail(apiFail(event, "map not ready"))
                return
            }
        } else {
            callback.onFail(apiFail(event, "mapId does not exist"))
            return
        }
        val eventName = param.optString("eventName")
        // A missing "data" object becomes an empty one, so the helpers read their defaults instead
        // of meeting null.
        val data = param.optJSONObject("data") ?: JSONObject()
        // Tests Google, Baidu and Tencent in that order; any other fragment is cast to
        // AMapFragment, which throws ClassCastException if it is not one. The plugin context must
        // also be a FragmentActivity for each branch's cast.
        val mapApi: AbstractMapHandler = when {
            isGoogleMapController(mapController) ->
                GoogleMapApi(context as FragmentActivity, mapId, mapController as GoogleMapFragment, event, callback)
            isBaiduMapController(mapController) ->
                BaiduMapApi(context as FragmentActivity, mapId, mapController as BaiduMapFragment, event, callback)
            isTencentMapController(mapController) ->
                TencentMapApi(context as FragmentActivity, mapId, mapController as TencentMapFragment, event, callback)
            else -> {
                val fragment = mapController as AMapFragment
                AMapApi(context as FragmentActivity, mapId, fragment, event, callback)
            }
        }
        // The handler is built fresh for every call and holds this call's event and callback.
        dispatch(mapApi, eventName, data, callback)
    }

    override fun apis(): Array<String> {
        // This is the only name exposed, so invoke always receives "invokeMapTask" as its event.
        return arrayOf("invokeMapTask")
    }

    override fun onCreate() {
        ExtFinEventHelper.registerEventHandler(mapEventHandler)
    }

    override fun onDestroy() {
        ExtFinEventHelper.unregisterEventHandler(mapEventHandler)
        // After this call, invoke fails with "mapId does not exist" until fragments are registered
        // again.
        MapManager.getInstance().clearFragments()
    }

    /**
     * A markerId that is absent or JSON null stays null. Both "12" and 12 become 12L through
     * getString().toLong(), but 12.5 gives "12.5", which throws and fails the call.
     */
    private fun moveAlong(event: String, mapApi: MapApi, param: JSONObject, callback: ICallback) {
        var markerId: Long? = null

        if (!param.isNull("markerId")) {
            try {
                markerId = param.getString("markerId").toLong()
            } catch (e: Exception) {
                callback.onFail(apiFail(event, "markerId should be Long"))
                return
            }
        }

        val path = mutableListOf<LatLng>()
        val pathJson = param.optJSONArray("path")
        pathJson?.let {
            // Null entries are skipped. A non-object entry makes getJSONObject throw a
            // JSONException, which this method does not catch.
            for (i in 0 until it.length()) {
                if (!it.isNull(i)) {
                    val item = it.getJSONObject(i)
                    // A missing latitude or longitude reads as NaN, because optDouble without a
                    // fallback returns NaN.
                    path.add(LatLng(item.optDouble("latitude"), item.optDouble("longitude")))
                }
            }
        }
        // autoRotate defaults to true; duration defaults to 0.
        val autoRotate = param.optBoolean("autoRotate", true)
        val duration = param.optInt("duration")
        mapApi.addOverlayPoints(markerId, path, autoRotate, duration, callback)
    }

    private fun includePoints(mapApi: MapApi, param: JSONObject, callback: ICallback) {
        val points = mutableListOf<LatLng>()
        var pointsJson: JSONArray? = null
        pointsJson = param.optJSONArray("points")
        pointsJson?.let {
            // Follows the same rules as moveAlong's path: null entries are skipped and missing
            // coordinates become NaN.
            for (i in 0 until it.length()) {
                if (!it.isNull(i)) {
                    val item = it.getJSONObject(i)
                    points.add(LatLng(item.optDouble("latitude"), item.optDouble("longitude")))
                }
            }
        }
        var padding: Array<Int>? = null
        val paddingJson = param.optJSONArray("padding")
        paddingJson?.let {
            // Only the first four entries are read, and missing ones become 0. For example, [10,
            // 20] gives [10, 20, 0, 0]. padding stays null when the array is absent.
            padding = arrayOf(it.optInt(0), it.optInt(1), it.optInt(2), it.optInt(3))
        }
        mapApi.includePoints(points, padding, callback)
    }

    private fun initMarkerCluster(mapApi: MapApi, param: JSONObject, callback: ICallback) {
        // Defaults: enableDefaultStyle true, zoomOnClick true, gridSize 60.
        mapApi.setUiSettings(
            param.optBoolean("enableDefaultStyle", true),
            param.optBoolean("zoomOnClick", true),
            param.optInt("gridSize", 60),
            callback
        )
    }

    private fun moveToLocation(mapApi: MapApi, param: JSONObject, callback: ICallback) {
        // has() separates an absent key, which is passed as null, from a present one. A present
        // value that cannot be read as a number becomes 0.0.
        val longitude = if (param.has("longitude")) param.optDouble("longitude", 0.0) else null
        val latitude = if (param.has("latitude")) param.optDouble("latitude", 0.0) else null
        mapApi.moveToLocation(longitude, latitude, callback)
    }

    private fun openMapApp(mapApi: MapApi, param: JSONObject, callback: ICallback) {
        // Unlike moveToLocation, absent coordinates are passed as NaN rather than null.
        val longitude = param.optDouble("longitude")
        val latitude = param.optDouble("latitude")
        val destination = param.optString("destination")
        mapApi.moveCenter(longitude, latitude, destination, callback)
    }

    private fun removeMarkers(event: String, mapApi: MapApi, param: JSONObject, callback: ICallback) {
        // getJSONArray throws if "markerIds" is absent, and the exception is not caught here.
        val markerIdArray = param.getJSONArray("markerIds")
        val markerIds = arrayOfNulls<Long>(markerIdArray.length())
        for (i in 0 until markerIdArray.length()) {

            // A JSON null is kept as null at the same index, so markerIds lines up with the input
            // array.
            val markerId: Long? = if (markerIdArray.isNull(i)) {
                null
            } else {
                try {
                    markerIdArray.getString(i).toLong()
                } catch (e: Exception) {
                    callback.onFail(apiFail(event, "markerId should be Long"))
                    // One bad id aborts the whole call before removeOverlays, so no markers are
                    // removed.
                    return
                }
            }

            markerIds[i] = markerId
        }
        mapApi.removeOverlays(markerIds, callback)
    }

    private fun translateMarker(event: String, mapApi: MapApi, param: JSONObject, callback: ICallback) {
        var markerId: Long? = null
        if (!param.isNull("markerId")) {
            try {
                markerId = param.getString("markerId").toLong()
            } catch (e: Exception) {
                callback.onFail(apiFail(event, "markerId should be Long"))
                return
            }
        }
        // "destination" is required, because getJSONObject throws if it is missing. Missing
        // coordinates inside it default to 0.0.
        val destinationJson = param.getJSONObject("destination")
        val destination = LatLng(destinationJson.optDouble("latitude", 0.0), destinationJson.optDouble("longitude", 0.0))

        // autoRotate and moveWithRotate default to false, rotate to 0.0 and duration to 1000.
        mapApi.addOverlay(
            markerId = markerId,
            destination = destination,
            autoRotate = param.optBoolean("autoRotate"),
            rotate = param.optDouble("rotate", 0.0),
            moveWithRotate = param.optBoolean("moveWithRotate"),
            duration = param.optInt("duration", 1000),
            callback = callback
        )
    }

    private fun setCenterOffset(event: String, mapApi: MapApi, param: JSONObject, callback: ICallback) {
        // Starts at [0.5, 0.5], so an array [0.3] yields [0.3, 0.5] and entries after the second
        // are ignored.
        val offset = Array(2) { 0.5 }
        try {
            // A missing or non-array "offset" throws here, and the catch turns that into the
            // failure below.
            val offsetTemp = param.getJSONArray("offset")
            for (i in 0..1) {
                offset[i] = offsetTemp.optDouble(i, 0.5)
            }
        } catch (e: Exception) {
            callback.onFail(apiFail(event, "offset should be Array.<number>"))
            return
        }
        mapApi.setCenterOffset(offset, callback)
    }

    private fun addMarkers(event: String, mapApi: MapApi, param: JSONObject, callback: ICallback) {
        // clear defaults to false.
        val clear = param.optBoolean("clear")
        val markers = param.optJSONArray("markers")
        val markersList: List<Marker>? = if (markers != null) {
            try {
                val gson = gson
                // The anonymous TypeToken keeps the generic List<Marker> type, which Gson needs to
                // build Marker objects rather than maps.
                gson.fromJson<List<Marker>>(markers.toString(), object : TypeToken<List<Marker>>() {}.type)
            } catch (e: Exception) {
                // The exception text is included in the failure message.
                callback.onFail(apiFail(event, "json parse error:$e"))
                return
            }
        } else {
            null
        }
        // Reached when "markers" is absent, so a missing array fails instead of being sent as an
        // empty list.
        if (markersList == null) {
            callback.onFail(apiFail(event, "markers is null"))
            return
        }
        mapApi.addMarkers(markersList, clear, callback)
    }

    private fun fromScreenLocation(mapApi: MapApi, callback: ICallback) {
        // Takes nothing from data and asks the handler for its top-left location.
        mapApi.getTopLeftLocation(callback);
    }

    private fun setMarkerIcon(mapApi: MapApi, param: JSONObject, callback: ICallback) {
        // Serves "getCenterLocation": iconPath is read from data and passed to getCenter.
        val iconPath = param.optString("iconPath")
        mapApi.getCenter(iconPath, callback);
    }

    private fun setLocMarkerIcon(context: FinAppHomeActivity, mapApi: MapApi, param: JSONObject, callback: ICallback) {
        val iconPath = param.optString("iconPath")
        // The activity comes from dispatch's cast of the plugin context and is passed to
        // createMapView with iconPath.
        mapApi.createMapView(context, iconPath, callback)
    }
}
