/*
 * A Parcelable value that passes between the picker's rows and its result. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them: name, address, latitude,
 * longitude, city, type, itemType, canReload.
 */
package com.syvonix.mop.plugins.maps.location.info

import android.os.Parcel
import android.os.Parcelable

/**
 * One row of the place picker and what it hands back: [type] 0 is "don't show the location", 1 the
 * city alone, 2 a place (its [name], [address], position and [city]). [itemType] is the row's kind in
 * the list: the [type], or the trailing "load more" row; [canReload] turns that row into a tappable
 * "view more" after a failed page.
 */
class PoiItem(
    val name: String? = null,
    val address: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val city: String? = null,
    val type: Int = 2,
    val itemType: Int = type,
    var canReload: Boolean = false
) : Parcelable {

    /** The text of a one-line row: the city for the city row, else the name. */
    val title: String?
        get() = if (type == 1) city else name

    /**
     * Must mirror writeToParcel field for field; a mismatch would shift every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt() != 0
    )

    /**
     * canReload goes out as the int 1 or 0 and comes back as true for any nonzero value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(city)
        parcel.writeInt(type)
        parcel.writeInt(itemType)
        parcel.writeInt(if (canReload) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PoiItem> {
        override fun createFromParcel(parcel: Parcel): PoiItem = PoiItem(parcel)

        /**
         * Returns an array of nulls of the size asked for, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<PoiItem?> = arrayOfNulls(size)
    }
}
