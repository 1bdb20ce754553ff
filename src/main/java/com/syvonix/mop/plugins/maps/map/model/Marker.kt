/*
 * A marker's applet data, also carried whole through parcels as one Gson JSON string so it can
 * ride in a Baidu marker's extras. Place and flags fall back to their defaults (0.0 or false) when
 * absent; everything optional stays null. Anchor, Callout and CustomCallout are nested parts of
 * it, and label reuses Callout's shape.
 */
package com.syvonix.mop.plugins.maps.map.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A marker as the applet gives it (map attributes or addMarkers, parsed with Gson): id, place,
 * icon and its size, look, callouts, and whether it joins clustering. It travels in a Baidu
 * marker's extra bundle as its JSON form.
 */
class Marker : Parcelable {
    /**
     * Nullable, since the page may send a marker without an id.
     */
    var id: Long? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var title: String? = null
    var iconPath: String? = null
    var width: Float? = null
    var height: Float? = null
    var alpha: Float? = null
    var rotate: Float? = null
    var zIndex: Float? = null
    /**
     * Defaults to false when the page leaves it out.
     */
    var joinCluster: Boolean = false
    /** Whether the marker shows its callout (or title) as a bubble. */
    var displayWithCallout: Boolean = false
    /** Whether the map shows the marker's info window (callout) now. */
    var isInfoWindowShown: Boolean = false
    var anchor: Anchor? = null
    var callout: Callout? = null
    var customCallout: CustomCallout? = null
    /**
     * Shares Callout's fields with the bubble.
     */
    var label: Callout? = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Same one-string format that createFromParcel reads back.
        dest.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<Marker> {
        override fun createFromParcel(source: Parcel): Marker =
            Gson().fromJson(source.readString(), Marker::class.java)

        override fun newArray(size: Int): Array<Marker?> = arrayOfNulls(size)
    }
}

/** Where a marker's icon is pinned to its point, as fractions of the icon (0.5, 1: bottom centre). */
class Anchor {
    var x: Float = 0.5f
    var y: Float = 1f
}

/** A marker's bubble (callout) or label: text and its look, offset in dp, and when it shows ("ALWAYS" or on tap). */
class Callout {
    var content: String? = null
    var color: String? = null
    var fontSize: Float? = null
    var textAlign: String? = null
    var bgColor: String? = null
    /**
     * The zero defaults mean no border and square corners unless the page sends values.
     */
    var borderWidth: Float = 0f
    var borderColor: String? = null
    var borderRadius: Float = 0f
    var padding: Float? = null
    var display: String? = null
    /**
     * Zero offsets leave the callout at its default place.
     */
    var anchorX: Float = 0f
    var anchorY: Float = 0f
}

/** A marker's bubble drawn by the page's cover view: when it shows and its offset in dp. */
class CustomCallout {
    var display: String? = null
    /**
     * Zero offsets leave the bubble unshifted.
     */
    var anchorX: Float = 0f
    var anchorY: Float = 0f
}
