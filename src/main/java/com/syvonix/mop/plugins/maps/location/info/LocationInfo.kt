/*
 * Carries a map point with an optional scale, name and address, and can be passed through a
 * Parcel. Equality and hashing use only latitude and longitude. writeToParcel and the Parcel
 * constructor must keep the same field order: two doubles, the nullable scale, then two strings.
 */
package com.syvonix.mop.plugins.maps.location.info

import android.os.Parcel
import android.os.Parcelable

class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val scale: Float?,
    val name: String?,
    val address: String?
) : Parcelable {
    /**
     * Fields are read in exactly the order writeToParcel writes them; readValue lets a null scale
     * round-trip, and anything else that is not a Float becomes null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Scale, name and address are ignored, so two points with the same coordinates but different
     * names are equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other == null || other !is LocationInfo) false
        else latitude == other.latitude && longitude == other.longitude
    }

    override fun toString(): String {
        return "LocationInfo(latitude=$latitude, longitude=$longitude, scale=$scale, name=$name, address=$address)"
    }

    // Only the fields compared in equals() take part, so equal objects share a hash code
    override fun hashCode(): Int {
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeValue(scale)
        parcel.writeString(name)
        parcel.writeString(address)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so Android's Parcelable machinery can find it when it rebuilds instances.
     */
    companion object CREATOR : Parcelable.Creator<LocationInfo> {
        override fun createFromParcel(parcel: Parcel): LocationInfo = LocationInfo(parcel)

        override fun newArray(size: Int): Array<LocationInfo?> = arrayOfNulls(size)
    }
}
