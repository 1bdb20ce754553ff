/*
 * Carries a map component's attributes from the page into a map fragment. A nullable field means
 * the page left it out, so an update can change only the attributes it names. Parceling writes the
 * whole object as one Gson JSON string and reads it back the same way, so nested style, setting
 * and overlay lists travel with it. Fields added to these classes travel automatically, because
 * Gson reflects over them.
 */
package com.syvonix.mop.plugins.maps.map.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * The attributes of a map component as the page sends them (insertNativeMap / updateNativeMap,
 * parsed with Gson): its id, provider, camera, limits, switches, overlays and place on the page.
 * It travels in a map fragment's arguments as its JSON form.
 */
class MapParams : Parcelable {
    /**
     * Empty until the page supplies an id.
     */
    var mapId: String = ""
    /** The provider asked for: "tencent", "google", "baidu", "amap", "auto" or none. */
    var map: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var scale: Float? = null
    var minScale: Float? = null
    var maxScale: Float? = null
    var rotate: Float? = null
    var skew: Float? = null
    /**
     * Booleans are nullable so that "not sent" can be told apart from false.
     */
    var hide: Boolean? = null
    var style: MapStyle? = null
    var setting: MapSetting? = null
    var markers: List<Marker?>? = null
    var polyline: List<Polyline?>? = null
    var polygons: List<Polygon?>? = null
    var circles: List<Circle?>? = null
    /**
     * Coordinates to fit into view, kept as the plug-in's own LatLng.
     */
    var includePoints: List<LatLng>? = null
    var showLocation: Boolean? = null
    var showCompass: Boolean? = null
    var showScale: Boolean? = null
    var enableTraffic: Boolean? = null
    var enableBuilding: Boolean? = null
    var enable3D: Boolean? = null
    var enableSatellite: Boolean? = null
    var enablePoi: Boolean? = null
    var enableZoom: Boolean? = null
    var enableScroll: Boolean? = null
    var enableRotate: Boolean? = null
    var enableOverlooking: Boolean? = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The parcel holds just this string; createFromParcel must read exactly one string back.
        dest.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<MapParams> {
        /**
         * Rebuilds the object from that string, so this and writeToParcel must stay in step.
         */
        override fun createFromParcel(source: Parcel): MapParams =
            Gson().fromJson(source.readString(), MapParams::class.java)

        override fun newArray(size: Int): Array<MapParams?> = arrayOfNulls(size)
    }
}

/** Where a map sits on its page, in dp from the page's top-left corner, and its size. */
class MapStyle {
    var left: Float = 0f
    var top: Float = 0f
    var width: Float = 0f
    var height: Float = 0f
}

/** The grouped map switches ("setting"), each overriding the attribute of the same name. */
class MapSetting {
    var rotate: Float? = null
    var skew: Float? = null
    var showLocation: Boolean? = null
    var showCompass: Boolean? = null
    var showScale: Boolean? = null
    var enableTraffic: Boolean? = null
    var enableSatellite: Boolean? = null
    var enableZoom: Boolean? = null
    var enableScroll: Boolean? = null
    var enableRotate: Boolean? = null
    var enableOverlooking: Boolean? = null
}
