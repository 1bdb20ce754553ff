/*
 * The constructor sets up the SDK client and keeps any creation error instead of throwing it;
 * startLocation reports that error through the callback when there is no client. Every position
 * arrives in onLocationChanged, which stops a single update first, converts the coordinates and
 * hands a Location to the callback. stopLocation and destroy call the base class before the SDK
 * client. destroy leaves no client, so a later startLocation fails with the stored creation error.
 */
package com.syvonix.mop.plugins.maps.location.client.tencent

import android.content.Context
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import java.util.Locale

/**
 * A location client on the AMap location SDK: the privacy flags are passed on first (the client
 * can't be made without the user's agreement); it asks in high-accuracy mode (GPS and network)
 * when high accuracy or continuous updates are asked, else in battery-saving mode, once or every
 * second, and converts each position from the coordinate system the SDK gives it in to the
 * [coordType] asked. A single update ends with its first position or failure; continuous updates
 * only log a failed one.
 */
class AmapLocationClient(
    context: Context,
    singleUpdate: Boolean,
    backgroundUpdate: Boolean,
    highAccuracy: Boolean,
    coordType: CoordType?,
    callback: LocationCallback
) : AbstractLocationClient(singleUpdate, backgroundUpdate, highAccuracy, coordType, callback),
    AMapLocationListener {

    private var locationClient: AMapLocationClient? = null
    /**
     * The message of the exception that kept the client from being made; startLocation passes it
     * on.
     */
    private var createError: String? = null

    init {
        val (isShow, isContains, isAgree) = InitializerUtils.getPrivacyFlags(context)
        // runCatching swallows a failure of either privacy call, so making the client is still
        // tried.
        runCatching { AMapLocationClient.updatePrivacyShow(context, isShow, isContains) }
        runCatching { AMapLocationClient.updatePrivacyAgree(context, isAgree) }
        try {
            locationClient = AMapLocationClient(context.applicationContext).apply {
                setLocationOption(AMapLocationClientOption().apply {
                    // Examples: a single update without high accuracy gets battery-saving mode,
                    // while a continuous request gets high accuracy even when highAccuracy is
                    // false.
                    locationMode = if (highAccuracy || !singleUpdate) {
                        AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                    } else {
                        AMapLocationClientOption.AMapLocationMode.Battery_Saving
                    }
                    isOnceLocation = singleUpdate
                    interval = 1000
                })
                setLocationListener(this@AmapLocationClient)
            }
        } catch (e: Exception) {
            createError = e.message
        }
    }

    override fun onLocationChanged(location: AMapLocation?) {
        if (singleUpdate) {
            // Stopping comes first, so a single update ends even when this position failed.
            stopLocation()
        }
        if (location != null && location.errorCode == 0) {
            // Any coordinate type other than WGS84 is taken as GCJ-02.
            val from = if (location.coordType == AMapLocation.COORD_TYPE_WGS84) CoordType.WGS84 else CoordType.GCJ02
            var coord = Coordinate(location.latitude, location.longitude)
            if (coordType != null) {
                coord = convertCoordinate(coord, from, coordType)
            }
            val accuracy = location.accuracy.toDouble()
            // The type name is the asked coordType, or else the source type, lowercased. For
            // example, with no coordType a GCJ-02 fix is reported as "gcj02" with its coordinates
            // unchanged.
            callback.onLocationResult(
                Location(
                    (coordType ?: from).name.lowercase(Locale.getDefault()),
                    coord.latitude, coord.longitude, accuracy, location.altitude,
                    location.speed.toDouble(), 0.0, accuracy
                )
            )
        } else {
            // Also taken when location is null; the code and reason then read as null.
            val errMsg = "located failure! amap error:${location?.errorCode} reason:${location?.errorInfo}"
            FLog.d(TAG, errMsg)
            if (singleUpdate) {
                callback.onFailure(errMsg)
            }
        }
    }

    override fun startLocation() {
        val client = locationClient
        if (client == null) {
            callback.onFailure("高德定位SDK：$createError")
            return
        }
        // The base class is told before the SDK client starts.
        onStartLocation()
        client.startLocation()
    }

    override fun stopLocation() {
        super.stopLocation()
        locationClient?.stopLocation()
    }

    override fun destroy() {
        super.destroy()
        locationClient?.onDestroy()
        locationClient = null
    }

    private companion object {
        const val TAG = "AmapLocationClient"
    }
}
