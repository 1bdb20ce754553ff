/*
 * Adapts the Tencent location SDK to AbstractLocationClient. The constructor applies privacy
 * consent and the coordinate type. It also builds one request whose mode and interval depend on
 * highAccuracy and singleUpdate. startLocation registers this object as the SDK listener and
 * reports either a start or a failure. onLocationChanged turns each fix into a Location for the
 * callback, converting coordinates when a target type was given. In single-update mode, each fix
 * or error removes the registration first.
 */
package com.syvonix.mop.plugins.maps.location.client.tencent

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import java.util.Locale

class TencentLocationClient(
    context: Context,
    singleUpdate: Boolean,
    backgroundUpdate: Boolean,
    highAccuracy: Boolean,
    coordType: CoordType?,
    callback: LocationCallback
) : AbstractLocationClient(
    singleUpdate, backgroundUpdate,
    highAccuracy, coordType, callback
),
    TencentLocationListener {
    private var locationManager: TencentLocationManager? = null
    private var locationRequest: TencentLocationRequest? = null

    companion object {
        private const val TAG = "TencentLocationClient"
        private const val GPS_FIRST_TIMEOUT = 5000
    }

    init {
        // Consent is applied before the manager is created, and any throw is swallowed so
        // construction still goes on.
        val privacyAgreed = InitializerUtils.isMapPrivacyAgreed(context)
        try {
            TencentLocationManager.setUserAgreePrivacy(privacyAgreed)
        } catch (e: Throwable) {
        }

        locationManager = TencentLocationManager(context.applicationContext)
        // With a null coordType or any other type, the manager keeps the SDK's own coordinate
        // setting.
        if (coordType === CoordType.GCJ02) {
            locationManager?.coordinateType = TencentLocationManager.COORDINATE_TYPE_GCJ02
        } else if (coordType === CoordType.WGS84) {
            locationManager?.coordinateType = TencentLocationManager.COORDINATE_TYPE_WGS84
        }

        locationManager?.isMockEnable = false
        locationManager?.setSystemCacheEnable(true)

        locationRequest = TencentLocationRequest.create()
        locationRequest?.let {
            // Only a low-accuracy single request takes this branch; every other mix of flags uses
            // the else branch.
            if (!highAccuracy && singleUpdate) {//不需要Gps定位
                it.locMode = 11
                //请求定位的间隔为1秒
                it.interval = 1000
            } else {
                //需要Gps辅助定位
                it.locMode = 10
                // For example, highAccuracy=true with singleUpdate=true gives GPS-first with a
                // 5000 ms cap and a 2000 ms interval, while any continuous request gets no
                // GPS-first and a 1000 ms interval.
                if (singleUpdate) {
                    it.isGpsFirst = true //优先使用Gps定位
                    it.gpsFirstTimeOut = GPS_FIRST_TIMEOUT //首次定位的最长时间（单位：毫秒）
                }
                //请求定位的间隔：单次定位为2秒，否则为1秒
                it.interval = if (singleUpdate) 2000 else 1000
            }

            //请求级别
            it.requestLevel = 0
            //单次定位允许使用缓存
            it.isAllowCache = true
            //不返回方向信息
            it.setAllowDirection(false)
        }
    }

    /**
     * After destroy the manager is null, so a later startLocation gets a null code and reports the
     * fallback failure, and stopLocation's removeUpdates does nothing.
     */
    override fun destroy() {
        super.destroy()
        locationManager = null
        locationRequest = null
    }

    override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?) {
        // Updates are removed before the fix is handled; the result or failure from this call is
        // still delivered.
        if (singleUpdate) {
            stopLocation()
        }

        if (error == TencentLocation.ERROR_OK && location != null) {
            FLog.d(
                TAG, "locationResult: provider:" + location.provider +
                        ", latitude:" + location.latitude + ", longitude:" + location.longitude +
                        ", accuracy:" + location.accuracy +
                        ", altitude:" + location.altitude + ", speed:" + location.speed
            )

            val accuracy = location.accuracy
            val altitude = location.altitude
            val speed = location.speed

            // Any fix not marked GCJ02 is treated as WGS84.
            val coordType =
                if (location.coordinateType == TencentLocationManager.COORDINATE_TYPE_GCJ02)
                    CoordType.GCJ02 else CoordType.WGS84
            var coord = Coordinate(location.latitude, location.longitude)
            // With no requested type, the coordinates pass through unchanged and the fix's own
            // type is reported, e.g. GCJ02 becomes "gcj02".
            if (this.coordType != null) {
                coord = convertCoordinate(coord, coordType, this.coordType)
            }

            callback.onLocationResult(
                Location(
                    (this.coordType ?: coordType).name.lowercase(Locale.getDefault()),
                    coord.latitude,
                    coord.longitude,
                    accuracy.toDouble(),
                    altitude,
                    speed.toDouble(),
                    0.0,
                    accuracy.toDouble()
                )
            )
        } else {
            val errMsg = "located failure! tencent error:$error reason:$reason"
            FLog.d(TAG, errMsg)
            // In continuous mode a failed fix is only logged; the callback hears nothing and
            // updates keep coming.
            if (singleUpdate) {
                callback.onFailure(errMsg)
            }
        }
    }

    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {
        /* ignore */
    }

    override fun startLocation() {
        // The code is null when the manager has been cleared by destroy, and that case falls into
        // the failure branch.
        val errCode = locationManager?.requestLocationUpdates(locationRequest, this)
        if (errCode != null && errCode == 0) {
            onStartLocation()
        } else {
            // The registration is removed and the base state is stopped before the failure is
            // reported.
            stopLocation()
            // Codes 1 to 4 get their own message, e.g. 2 gives the manifest-key message; any other
            // non-zero or null code gets the fallback text.
            val errMsg = "腾讯定位SDK：" + when (errCode) {
                1 -> "设备缺少使用腾讯定位服务需要的基本条件"
                2 -> "manifest 中配置的 key 不正确"
                3 -> "自动加载libtencentloc.so失败"
                4 -> "未设置或未同意用户隐私"
                else -> "未知错误"
            }
            Log.e(TAG, errMsg)
            callback.onFailure(errMsg)
        }
    }

    override fun stopLocation() {
        super.stopLocation()
        locationManager?.removeUpdates(this)
    }
}
