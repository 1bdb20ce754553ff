/*
 * Reads the plug-in's settings from the host app's manifest meta-data. Each getter fetches the
 * application's meta-data bundle again and returns a default when the bundle or its key is
 * missing. TencentMapFragment.create reads the two privacy getters before any map object is made.
 */
package com.syvonix.mop.plugins.maps.map.navigation

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer
import java.util.Locale

/**
 * The maps plug-in's settings, read from the host app's manifest `<meta-data>`: the map SDK to
 * use (`mop.maps.usingMap`: auto, amap, baidu, tencent, google; auto when absent), the coordinate
 * type handed to the SDKs (`mop.maps.coordType`, GCJ02 when absent), whether the user agreed to
 * the map SDKs' and the location SDKs' privacy terms (`mop.maps.mapPrivacyAgreed`,
 * `mop.maps.locationPrivacyAgreed`, false when absent) and the POI search key
 * (`mop.maps.searchKey`).
 */
object InitializerUtils {

    private fun metaData(context: Context): Bundle? {
        // metaData is null when the manifest declares no meta-data at all, and every getter turns
        // that null into its default.
        return context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    }

    /** The host's map SDK; an unknown name counts as AUTO. */
    fun getUsingMap(context: Context): MapSDKInitializer.UsingMap {
        // A missing key returns AUTO at once. Otherwise the name is upper-cased before the lookup,
        // so "tencent" matches a constant named TENCENT.
        val name = metaData(context)?.getString("mop.maps.usingMap") ?: return MapSDKInitializer.UsingMap.AUTO
        return MapSDKInitializer.UsingMap.values().find { it.name == name.uppercase(Locale.ROOT) }
            ?: MapSDKInitializer.UsingMap.AUTO
    }

    /** The coordinate type's enum name in capitals (GCJ02, BD09LL, WGS84). */
    fun getCoordType(context: Context): String {
        // Locale.ROOT keeps upper-casing independent of the device language. The value is not
        // checked against known types, so "wgs84" comes back as "WGS84" and any other string is
        // returned upper-cased too.
        return (metaData(context)?.getString("mop.maps.coordType") ?: "GCJ02").uppercase(Locale.ROOT)
    }

    fun isMapPrivacyAgreed(context: Context): Boolean {
        // Bundle.getBoolean gives false both for an absent key and for a value that is not a
        // boolean, so only a true boolean enables consent.
        return metaData(context)?.getBoolean("mop.maps.mapPrivacyAgreed") ?: false
    }

    fun isLocationPrivacyAgreed(context: Context): Boolean {
        // Follows the same rule as the map flag: only a boolean true counts as agreed.
        return metaData(context)?.getBoolean("mop.maps.locationPrivacyAgreed") ?: false
    }

    /**
     * The privacy states an SDK is told before its map is made: (notice shown, notice contains the
     * map SDK's terms, agreed). An agreement can only follow the notice holding the terms, so all
     * three follow the map privacy agreement.
     */
    fun getPrivacyFlags(context: Context): Triple<Boolean, Boolean, Boolean> {
        val agreed = isMapPrivacyAgreed(context)
        return Triple(agreed, agreed, agreed)
    }

    /** The key the POI search signs its requests with, or null when the host gives none. */
    fun secretKey(context: Context): String? {
        // Bundle.getString also gives null when the manifest value was stored as a number rather
        // than a string.
        return metaData(context)?.getString("mop.maps.searchKey")
    }
}
