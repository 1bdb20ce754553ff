/*
 * The constructor registers one listener and sets the options, keeping any creation error instead
 * of throwing it; startLocation reports that error when there is no client. The listener stops a
 * single update first. It treats GPS, network and offline fixes as positions and anything else as
 * a failure, and hands each position to the callback as a Location. destroy drops the client after
 * the base class's clean-up, so a later startLocation fails with the stored creation error.
 */
package com.syvonix.mop.plugins.maps.location.client.tencent

import android.content.Context
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import java.util.Locale

/**
 * A location client on the Baidu location SDK: the user's agreement to its privacy terms is passed
 * on first; it asks for GCJ-02 positions (GPS as well when high accuracy or continuous updates are
 * asked), every second, or every two for a single update, and converts each to the [coordType]
 * asked. A single update ends with its first position or failure; continuous updates only log a
 * failed one.
 */
class BaiduLocationClient(
    context: Context,
    singleUpdate: Boolean,
    backgroundUpdate: Boolean,
    highAccuracy: Boolean,
    coordType: CoordType?,
    callback: LocationCallback
) : AbstractLocationClient(singleUpdate, backgroundUpdate, highAccuracy, coordType, callback) {

    private var locationClient: LocationClient? = null
    private var createError: String? = null

    /**
     * One listener object serves the client's whole life; init registers it.
     */
    private val listener = object : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            // Stopping comes first, so a single update ends even when this answer is a failure.
            if (singleUpdate) {
                stopLocation()
            }
            // A null location gives a null locType and lands in the failure branch.
            when (location?.locType) {
                BDLocation.TypeGpsLocation, BDLocation.TypeNetWorkLocation, BDLocation.TypeOffLineLocation -> {
                    var coord = Coordinate(location.latitude, location.longitude)
                    if (this@BaiduLocationClient.coordType != null) {
                        // Positions are asked for in GCJ-02 (setCoorType in init), so GCJ-02 is
                        // the source of every conversion.
                        coord = convertCoordinate(coord, CoordType.GCJ02, this@BaiduLocationClient.coordType)
                    }
                    // The reported radius stands as the accuracy.
                    val accuracy = location.radius.toDouble()
                    callback.onLocationResult(
                        Location(
                            (this@BaiduLocationClient.coordType ?: CoordType.GCJ02).name.lowercase(Locale.getDefault()),
                            coord.latitude, coord.longitude, accuracy, location.altitude,
                            location.speed.toDouble(), 0.0, accuracy
                        )
                    )
                }
                else -> {
                    val errMsg = "located failure! baidu locType:${location?.locType}"
                    FLog.d(TAG, errMsg)
                    if (singleUpdate) {
                        callback.onFailure(errMsg)
                    }
                }
            }
        }
    }

    init {
        // runCatching swallows a failure here, so making the client is still tried.
        runCatching { LocationClient.setAgreePrivacy(InitializerUtils.isLocationPrivacyAgreed(context)) }
        try {
            locationClient = LocationClient(context.applicationContext).apply {
                registerLocationListener(listener)
                setLocOption(LocationClientOption().apply {
                    // Example: a single update without high accuracy leaves GPS off, while
                    // continuous updates turn it on whatever highAccuracy says.
                    isOpenGps = highAccuracy || !singleUpdate
                    setCoorType("gcj02")
                    setScanSpan(if (singleUpdate) 2000 else 1000)
                })
            }
        } catch (e: Exception) {
            createError = e.message
        }
    }

    override fun startLocation() {
        val client = locationClient
        if (client == null) {
            // The message names the SDK and carries the stored creation error.
            callback.onFailure("百度定位SDK：$createError")
            return
        }
        client.start()
        // The base class hears of the start only when the SDK reports it has started; otherwise
        // nothing is reported.
        if (client.isStarted) {
            onStartLocation()
        }
    }

    override fun stopLocation() {
        super.stopLocation()
        locationClient?.stop()
    }

    override fun destroy() {
        super.destroy()
        locationClient = null
    }

    private companion object {
        const val TAG = "BaiduLocationClient"
    }
}
