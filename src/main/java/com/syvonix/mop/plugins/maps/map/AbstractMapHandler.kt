/*
 * Implements the shared part of the map API on top of a MapController host, activity and API name
 * that subclasses supply. Small helpers wrap values in JSONObjects for callbacks, and most other
 * methods forward marker, cluster and UI changes to the host and then answer the ICallback. Marker
 * movement is animated in two ways: addOverlayPoints reuses one ValueAnimator along each segment
 * of a path, and addOverlay plays a move and an optional rotation in an AnimatorSet. Running
 * animations are kept in companion-object maps keyed by marker id and shared by every instance, so
 * a new request for the same marker first stops the old one.
 */
package com.syvonix.mop.plugins.maps.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.view.animation.LinearInterpolator
import android.webkit.URLUtil
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.navigation.DistanceCalculator
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import com.syvonix.mop.plugins.maps.map.navigation.LatLngEvaluator
import com.syvonix.mop.plugins.maps.map.navigation.showMapChooser
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import org.json.JSONObject
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * 基础类，管理公共方法，例如JSON文件生成的方法，以及convert数据类型的方法
 * */
abstract class AbstractMapHandler : MapApi {

    protected abstract fun getActivity(): FragmentActivity

    /**
     * Used with a non-null assertion whenever a marker or path failure is reported, so it must
     * return a value in those cases.
     */
    protected abstract fun getApiName(): String?

    protected abstract fun getMapViewHost(): MapController

    /**
     * Each to...Json helper builds a new JSONObject with fixed key names, e.g. toSkewJson(30f)
     * gives {"skew":30.0}.
     */
    protected fun toSkewJson(skew: Float): JSONObject {
        return JSONObject().put("skew", skew)
    }

    protected fun toScaleJson(scale: Float): JSONObject {
        return JSONObject().put("scale", scale)
    }

    protected fun toLatLngJson(longitude: Double, latitude: Double): JSONObject {
        return JSONObject()
            .put("longitude", longitude)
            .put("latitude", latitude)
    }

    protected fun toBoundsJson(
        swLongitude: Double,
        swLatitude: Double,
        neLongitude: Double,
        neLatitude: Double
    ): JSONObject {
        // Gives two nested corner objects, e.g.
        // {"southwest":{"longitude":..,"latitude":..},"northeast":{..}}.
        return JSONObject()
            .put("southwest", JSONObject().put("longitude", swLongitude).put("latitude", swLatitude))
            .put("northeast", JSONObject().put("longitude", neLongitude).put("latitude", neLatitude))
    }

    protected fun toRotateJson(rotate: Float): JSONObject {
        return JSONObject().put("rotate", rotate)
    }

    protected fun toPointJson(point: Point): JSONObject {
        return JSONObject().put("x", point.x).put("y", point.y)
    }

    override fun getRotation(callback: ICallback) {
        // The host's current bearing is returned under the key "rotate".
        callback.onSuccess(toRotateJson(getMapViewHost().getBearing()))
    }

    override fun addMarkers(markers: List<Marker>, clear: Boolean, callback: ICallback) {
        // Success is reported as soon as the host call returns.
        getMapViewHost().updateMarkers(markers, clear)
        callback.onSuccess(null)
    }

    override fun setUiSettings(showMapScaleBar: Boolean, showLocation: Boolean, showPan: Int, callback: ICallback) {
        // showLocation is stored as the host's spiderfyEnabled flag, while showMapScaleBar and
        // showPan go to setClusterStyle.
        getMapViewHost().spiderfyEnabled = showLocation
        getMapViewHost().setClusterStyle(showMapScaleBar, showPan)
        callback.onSuccess(null)
    }

    override fun moveCenter(longitude: Double, latitude: Double, destination: String, callback: ICallback) {
        // When the host is a Baidu map fragment, the coordinate type comes from InitializerUtils
        // for this activity; otherwise gcj02 is passed to the map chooser.
        val coordinateType = if (MarkerUtils.isBaiduMapFragment(getMapViewHost())) {
            InitializerUtils.getCoordType(getActivity())
        } else {
            "gcj02"
        }

        showMapChooser(getActivity(), coordinateType, longitude, latitude, destination, callback)
    }

    // Shares the total duration among path segments by their length and shortens a segment by the time already overrun
    private class SegmentDurationFunction(
        private val totalDistance: Double,
        private val duration: Int
    ) {

        /**
         * Sum of the nominal (not shortened) durations of all segments applied so far; the end
         * listener compares it with wall-clock time.
         */
        var elapsed: Long = 0

        fun applySegment(
            animator: ValueAnimator,
            from: LatLng,
            to: LatLng,
            delta: Long
        ): ValueAnimator {
            val segmentDistance = DistanceCalculator.getDistance(from, to)
            // Duration is proportional to length, e.g. a 100 m segment of a 300 m path with
            // duration 3000 gets 1000 ms; a zero-length path makes every segment 0 ms.
            var segmentDuration = if (totalDistance > 0) {
                (segmentDistance / totalDistance * duration).roundToLong()
            } else {
                0L
            }
            // A positive delta means the run is late; e.g. 1000 ms minus 50 ms gives 950 ms, and a
            // delta larger than the segment clamps it to 0.
            var actualDuration = segmentDuration - delta
            if (actualDuration < 0) {
                actualDuration = 0
            }
            // The nominal duration is added even when the segment was shortened, so later deltas
            // stay measured against the planned schedule.
            elapsed += segmentDuration
            animator.setObjectValues(from, to)
            animator.duration = actualDuration

            return animator
        }
    }

    private fun normalizeAngle(degrees: Float) : Float {
        // Kotlin % keeps the sign, so -30 becomes 330 after adding 360, and 725 becomes 5.
        var angle = degrees % 360
        if (angle < 0) {
            angle += 360f
        }
        return angle
    }

    private fun computeBearing(a: LatLng, b: LatLng): Float {
        return normalizeAngle(MarkerUtils.calculateBearing(a, b).toFloat())
    }

    override fun addOverlayPoints(
        markerId: Long?,
        path: List<LatLng>,
        autoRotate: Boolean,
        duration: Int,
        callback: ICallback
    ) {
        // A marker is looked up first among the host's plain markers, then among those drawn by
        // the cluster manager.
        var marker = getMapViewHost().markers.find { markerId == MarkerUtils.getMarkerId(it) }
        if (marker == null) {
            marker = getMapViewHost().clusterManager.markerCollection
                .markers.find { markerId == MarkerUtils.getMarkerId(it) }
        }

        if (marker == null) {
            callback.onFail(apiFail(getApiName()!!, "marker with markerId($markerId) dose not exist"))
            return
        }

        // At least two points are needed to form one segment.
        if (path.size < 2) {
            callback.onFail(apiFail(getApiName()!!, "invalid path"))
            return
        }

        // stop previous animation
        sAnimatorsByMarker?.get(markerId)?.apply {
            // Listeners are removed before cancel so the old end listener cannot start another
            // segment or clear the map entry the new animator is about to take.
            removeAllListeners()
            cancel()
        }

        // Sums the distance of each consecutive pair, so n points give n-1 segments.
        val totalDistance = path.dropLast(1)
            .mapIndexed { index: Int, latLng: LatLng ->
                val next = path[index + 1]
                DistanceCalculator.getDistance(latLng, next)
            }.sum()
        val segmentFn = SegmentDurationFunction(totalDistance, duration)

        var from = path.first()
        var to = path[1]
        if (autoRotate) {
            // The marker rotation adds the map's own bearing to the segment bearing.
            MarkerUtils.setMarkerRotation(marker, computeBearing(from, to) + getMapViewHost().getBearing())
        }
        MarkerUtils.setMarkerPosition(marker, from)

        // One animator is reused for every segment; only its values and duration change between
        // runs.
        val animator = ValueAnimator.ofObject(LatLngEvaluator(), from, to)
            .apply { interpolator = LinearInterpolator() }

        if (sAnimatorsByMarker == null) {
            sAnimatorsByMarker = mutableMapOf()
        }
        sAnimatorsByMarker!![markerId] = animator

        segmentFn.applySegment(animator, from, to, 0)
            .addListener(object : AnimatorListenerAdapter() {

                // Index of the next segment's start point; segment 0 is already running.
                private var segment = 1

                // Start time of the whole path, never updated, so dt measures total drift rather
                // than per-segment drift.
                private var lastTime = System.currentTimeMillis()

                override fun onAnimationEnd(animation: Animator) {
                    val now = System.currentTimeMillis()
                    // For a 3-point path, the first end gives segment 1 ≤ 1 and plays 1→2; the
                    // second end gives 2 ≤ 1 false and cleans up.
                    if (segment <= path.size - 2) {
                        from = path[segment]
                        to = path[segment + 1]
                        segment++
                        if (autoRotate) {
                            MarkerUtils.setMarkerRotation(marker, computeBearing(from, to) + getMapViewHost().getBearing())
                        }
                        // Wall time since start minus the planned time so far, e.g. 1050 ms real
                        // against 1000 ms planned gives 50 ms to trim from the next segment.
                        val dt = now - lastTime - segmentFn.elapsed
                        segmentFn.applySegment(animator, from, to, dt)
                        animator.start()
                    } else {
                        // end of animation
                        sAnimatorsByMarker?.remove(markerId)
                        // The shared map is dropped once no marker is animating.
                        sAnimatorsByMarker?.takeIf { it.isEmpty() }?.apply {
                            sAnimatorsByMarker = null
                        }
                    }
                }
            })
        // The position updater is attached once and stays in place across all segment restarts.
        animator.addUpdateListener(MarkerPositionUpdater(marker))
        animator.start()

        // Success is reported when the animation starts, not when the path is finished.
        callback.onSuccess(null)
    }

    override fun setCenterOffset(offset: Array<Double>, callback: ICallback) {
        val offsetX = offset[0]
        val offsetY = offset[1]
        // Each of the first two entries is clamped into 0.25..0.75 in place, e.g. 0.1 becomes 0.25
        // and 0.9 becomes 0.75.
        offset[0] = min(0.75, max(0.25, offsetX))
        offset[1] = min(0.75, max(0.25, offsetY))
    }

    companion object Defaults {

        /**
         * Static, so entries for a marker id are seen by every handler instance; each map is
         * created on first use.
         */
        private var sAnimatorsByMarker: MutableMap<Long?, ValueAnimator>? = null
        private var sAnimatorSetsByMarker: MutableMap<Long?, AnimatorSet>? = null
    }

    override fun createMapView(activity: FinAppHomeActivity, iconPath: String, callback: ICallback) {
        val densityDpi = activity.resources.displayMetrics.densityDpi
        // Network icons load asynchronously, so the success callback at the end is sent before the
        // icon is set.
        if (URLUtil.isNetworkUrl(iconPath)) {
            ImageLoader.get(activity).load(iconPath, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    activity.runOnUiThread {
                        // Icons are treated as 480 dpi artwork, e.g. on a 320 dpi screen a 96 px
                        // bitmap becomes 64 px.
                        val scaleFactor = densityDpi.toFloat() / 480
                        val scaledWidth = (bitmap.width * scaleFactor).toInt()
                        val scaledHeight = (bitmap.height * scaleFactor).toInt()
                        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
                        setLocationIcon(scaledBitmap)
                    }
                }

                override fun onLoadFailure() {
                    activity.runOnUiThread {
                        val bitmap = BitmapFactory.decodeResource(
                            activity.resources,
                            R.drawable.fin_mop_plugins_map_location_marker
                        )
                        setLocationIcon(bitmap)
                    }
                }
            })
        } else {
            // An empty icon path skips path resolution and falls back to the bundled marker
            // drawable.
            val absPath = if (iconPath.isNotEmpty()) {
                activity.mAppConfig.getLocalFileAbsolutePath(activity, iconPath)
            } else {
                ""
            }

            if (absPath.isEmpty()) {
                val bitmap = BitmapFactory.decodeResource(
                    activity.resources,
                    R.drawable.fin_mop_plugins_map_location_marker
                )
                setLocationIcon(bitmap)
            } else {
                if (!File(absPath).exists()) {
                    callback.onFail(JSONObject().put("errMsg", "setLocMarkerIcon: fail file not found"))
                    return
                }
                val options = BitmapFactory.Options()
                // Setting inDensity to 480 and inTargetDensity to the screen density makes
                // decodeFile scale by the same ratio as the network branch.
                options.inDensity = 480
                options.inTargetDensity = densityDpi

                val bitmap = BitmapFactory.decodeFile(absPath, options)
                if (bitmap == null) {
                    callback.onFail()
                    return
                }
                setLocationIcon(bitmap)
            }
        }
        callback.onSuccess(null)
    }

    override fun addOverlay(
        markerId: Long?, destination: LatLng,
        autoRotate: Boolean, rotate: Double,
        moveWithRotate: Boolean, duration: Int,
        callback: ICallback
    ) {
        // Uses the same two-step marker lookup as addOverlayPoints.
        var marker = getMapViewHost().markers.find { markerId == MarkerUtils.getMarkerId(it) }
        if (marker == null) {
            marker = getMapViewHost().clusterManager.markerCollection
                .markers.find { markerId == MarkerUtils.getMarkerId(it) }
        }

        if (marker == null) {
            callback.onFail(apiFail(getApiName()!!, "marker with markerId($markerId) dose not exist"))
            return
        }

        // stop previous animation
        sAnimatorSetsByMarker?.get(markerId)?.apply {
            // Cancelling lets the previous move's listener answer its own callback.
            cancel()
        }

        // The success or failure callback of this call is answered by MoveAnimationListener, not
        // at the end of this method.
        val animatorSet = AnimatorSet().apply {
            addListener(MoveAnimationListener(callback, markerId) )
        }
        if (sAnimatorSetsByMarker == null) {
            sAnimatorSetsByMarker = mutableMapOf()
        }
        sAnimatorSetsByMarker!![markerId] = animatorSet

        var moveAnimator: ValueAnimator? = null
        var rotateAnimator: ValueAnimator? = null

        // The move starts from wherever the marker currently is, which may be partway through a
        // cancelled move.
        val from = MarkerUtils.getMarkerPosition(marker)
        moveAnimator = ValueAnimator.ofObject(LatLngEvaluator(), from, destination)
            .apply { interpolator = LinearInterpolator() }
            .apply {
                this.duration = duration.toLong()
            }
            .apply {
                addUpdateListener(MarkerPositionUpdater(marker))
            }

        var currentRotate = normalizeAngle(MarkerUtils.getMarkerRotation(marker))
        // An explicit rotate value is used as given, without normalizing it.
        var target = if (autoRotate) {
            normalizeAngle(computeBearing(from, destination) + getMapViewHost().getBearing())
        } else {
            rotate.toFloat()
        }

        // Picks the shorter way round, e.g. from 350 to 10 the target becomes 370, so the marker
        // turns 20 degrees rather than 340.
        if (abs(target - currentRotate) > 180) {
            if (target > currentRotate) {
                currentRotate += 360
            } else {
                target += 360
            }
        }

        // Angles equal modulo 360 need no turn, so no rotation animator is built.
        val dt = if (currentRotate % 360 == target % 360) {
            0L
        } else {
            500L
        }

        if (dt != 0L) {
            rotateAnimator = ValueAnimator.ofObject(FloatEvaluator(), currentRotate, target)
                .apply { interpolator = LinearInterpolator() }
                .apply {
                    // When rotating while moving, the rotation lasts as long as the move;
                    // otherwise it is a fixed 500 ms turn.
                    if (moveWithRotate) {
                        this.duration = moveAnimator.duration
                    } else {
                        this.duration = dt
                    }
                }
                .apply {
                    addUpdateListener(MarkerRotationUpdater(marker))
                }
        }

        // with() runs rotation and move together, while after() plays the rotation first and
        // starts the move when it ends.
        animatorSet.play(moveAnimator).apply {
            if (rotateAnimator != null) {
                if (moveWithRotate) {
                    with(rotateAnimator)
                } else {
                    after(rotateAnimator)
                }
            }
        }

        animatorSet.start()
    }

    override fun removeOverlays(markerIds: Array<Long?>, callback: ICallback) {
        var needUpdateMarkers = false
        var needRefreshCluster = false
        // Each id is first matched against plain markers, then against cluster items, so an id
        // found among the markers is never looked up in the cluster.
        for (markerId in markerIds) {
            val iMarker =
                getMapViewHost().markers.find { markerId == MarkerUtils.getMarkerId(it) }
            if (iMarker != null) {
                getMapViewHost().removeMarker(iMarker)
                getMapViewHost().markers.remove(iMarker)
                needUpdateMarkers = true
            } else {
                val clusterItem =
                    getMapViewHost().clusterManager.algorithm.items
                        .find {
                            // Every cluster item is cast to MyClusterItem, so a different item
                            // type would throw here.
                            it as MyClusterItem
                            markerId == it.model.id
                        }
                if (clusterItem != null) {
                    getMapViewHost().clusterManager.algorithm.removeItem(clusterItem)
                    needRefreshCluster = true
                }
            }
        }

        // The markers and the cluster are refreshed once after the loop, not once per removed id.
        if (needUpdateMarkers) {
            getMapViewHost().refreshMarkers()
        }

        if (needRefreshCluster) {
            getMapViewHost().clusterManager.cluster()
        }

        callback?.onSuccess(null)
    }
}
