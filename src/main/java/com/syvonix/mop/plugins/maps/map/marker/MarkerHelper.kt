/*
 * Builds Baidu map markers from the plugin's Marker model and manages their icons and info-window
 * callouts. addMarker fills MarkerOptions and picks an icon from one of four sources: a rendered
 * callout view, a network image, a local file or the bundled default drawable. It then adds the
 * overlay and stores the Marker in its extraInfo under "marker". Callout views may finish
 * rendering later, so each path keeps the descriptor or InfoWindow it installed and replaces it
 * from the callback only if the overlay still holds that same object. showCallout offsets the
 * InfoWindow from the icon's current bitmap height, so it is run again after a network icon
 * replaces the placeholder.
 */
@file:JvmName("MarkerHelper")

package com.syvonix.mop.plugins.maps.map.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.webkit.URLUtil
import android.widget.FrameLayout
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.toBitmap
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.event.MapEventLogger
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import java.io.File
import com.baidu.mapapi.map.Marker as BaiduMapMarker

fun addMarker(
    mapFragment: BaiduMapFragment, marker: Marker, options: MarkerOptions? = null
): BaiduMapMarker {
    val context = mapFragment.context
    var overlay: BaiduMapMarker? = null
    // A position already set in the passed options wins over the marker's coordinates. Alpha
    // defaults to 1, and rotation defaults to 0 before MarkerUtils.reverseAngle.
    val ops = (options ?: MarkerOptions()).apply {
        if (position == null) {
            position(LatLng(marker.latitude, marker.longitude))
        }
        alpha(marker.alpha ?: 1.0f)
        rotate(MarkerUtils.reverseAngle(marker.rotate ?: 0F))
        //占位
        icon(
            BitmapDescriptorFactory.fromBitmap(
                Bitmap.createBitmap(
                    1, 1, Bitmap.Config.ARGB_8888
                )
            )
        )
        // zIndex is truncated to Int and defaults to 0. The anchor is set only when the marker
        // provides one.
        zIndex(marker.zIndex?.toInt() ?: 0)
        marker.anchor?.run {
            anchor(x, y)
        }
    }

    // Markers for which MarkerUtils.hasCallout is true use the rendered callout view as their icon
    // instead of an image, and skip the Baidu info window further down.
    val isCustomMarker = MarkerUtils.hasCallout(marker)
    if (isCustomMarker) {
        var iconRef: BitmapDescriptor? = null
        // The view is rendered once now. When the callback fires later, the icon is re-rendered
        // only if the overlay still shows iconRef, so an icon set since then is not overwritten.
        createCalloutView(
            context,
            mapFragment,
            marker,
            false,
            callback = {
                overlay?.let { addedMarker ->
                    if (addedMarker.icon == iconRef) {
                        val iw = createCalloutView(
                            context, mapFragment, marker
                        )!!
                        addedMarker.icon = BitmapDescriptorFactory.fromBitmap(iw.toBitmap())
                    }
                }
            })?.let { view ->
            iconRef = BitmapDescriptorFactory.fromBitmap(view.toBitmap())
            ops.icon(iconRef)
        }
    } else {
        val densityDpi = context.resources.displayMetrics.densityDpi
        // Icons are scaled from a 480 dpi base to the screen density
        val baseDpi = 480
        // Network icons load asynchronously, so the marker is added with the 1×1 placeholder and
        // gets its real icon in the callback.
        if (URLUtil.isNetworkUrl(marker.iconPath)) {
            ImageLoader.get(context)
                .load(marker.iconPath!!, object : BitmapCallback {
                    override fun onLoadSuccess(bitmap: Bitmap) {
                        mapFragment.activity?.let { activity ->
                            activity.runOnUiThread {
                                // Example: at 320 dpi the factor is 320/480 ≈ 0.667, so a 90×90
                                // download becomes 60×60. At 480 dpi the size is unchanged.
                                val factor = densityDpi.toFloat() / baseDpi
                                val newBitmap = Bitmap.createScaledBitmap(
                                    bitmap, (bitmap.width * factor).toInt(),
                                    (bitmap.height * factor).toInt(), true
                                )
                                // applyScaledIcon updates ops and, when the marker has already
                                // been added, its live icon as well.
                                applyScaledIcon(activity, ops, newBitmap, marker, overlay)
                                // A visible info window was offset from the placeholder's height,
                                // so it is shown again to recompute its yOffset for the new
                                // bitmap.
                                overlay?.takeIf { it.infoWindow != null }?.let {
                                    showCallout(mapFragment, mapFragment.mapParams.mapId, marker, it)
                                }
                            }
                        }
                    }

                    // On failure the bundled drawable is used as decoded, without the density
                    // factor applied to downloads.
                    override fun onLoadFailure() {
                        mapFragment.activity?.let { activity ->
                            activity.runOnUiThread {
                                val mBitmap =
                                    BitmapFactory.decodeResource(activity.resources,
                                        R.drawable.fin_mop_plugins_map_marker)

                                applyScaledIcon(activity, ops, mBitmap, marker, overlay)
                                overlay?.takeIf { it.infoWindow != null }?.let {
                                    showCallout(mapFragment, mapFragment.mapParams.mapId, marker, it)
                                }
                            }
                        }
                    }
                })

        } else {
            // A local iconPath is resolved only when the activity is a FinAppHomeActivity with an
            // mAppConfig. Otherwise path stays null and the default drawable is used.
            val iconPath = marker.iconPath
            val path = if (iconPath.isNullOrEmpty()) {
                null
            } else {
                (mapFragment.activity as? FinAppHomeActivity)?.mAppConfig?.getLocalFileAbsolutePath(
                    context, iconPath
                )
            }
            var bitmap = if (path.isNullOrEmpty() || !File(path).exists()) {
                BitmapFactory.decodeResource(context.resources,
                    R.drawable.fin_mop_plugins_map_marker)
            } else {
                // inDensity and inTargetDensity make the decoder apply the same 480-dpi-to-screen
                // scaling as the network branch.
                val options = BitmapFactory.Options()
                options.inDensity = baseDpi
                options.inTargetDensity = densityDpi
                BitmapFactory.decodeFile(path, options)
            }
            // decodeFile returns null for a file it cannot decode, so the default drawable is the
            // fallback.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.resources,
                    R.drawable.fin_mop_plugins_map_marker)
            }
            // The marker has not been added yet, so the icon goes only into ops.
            applyScaledIcon(context, ops, bitmap, marker, null)
        }
    }
    // Assigning overlay here lets the deferred callbacks above reach the live marker.
    overlay = mapFragment.baiduMap.addOverlay(ops) as BaiduMapMarker
    overlay.extraInfo = Bundle().apply {
        putParcelable("marker", marker)
    }

    // 自定义气泡，不展示baidu原生气泡
    if (!isCustomMarker) {
        // customCallout is checked after callout, so its display value decides when both are set.
        // Only the exact string "ALWAYS" opens the window immediately.
        var alwaysDisplay = false
        marker.callout?.run {
            display?.run {
                alwaysDisplay =
                    this == "ALWAYS"
            }
        }
        marker.customCallout?.run {
            display?.run {
                alwaysDisplay =
                    this == "ALWAYS"
            }
        }

        if (alwaysDisplay) {
            showCallout(mapFragment, mapFragment.mapParams.mapId, marker, overlay)
        }
    }

    return overlay
}

/**
 * Turns the bitmap into a descriptor. It is resized to the marker's width and height, converted
 * from dp with DensityUtils.dp2px, only when both are positive and the pixel size differs. A
 * missing or non-positive dimension keeps the bitmap's own size. The result is set on ops and,
 * when overlay is non-null, on the added marker too.
 */
private fun applyScaledIcon(
    context: Context,
    ops: MarkerOptions,
    bitmap: Bitmap,
    marker: Marker,
    overlay: BaiduMapMarker?
) {
    val baseIcon = BitmapDescriptorFactory.fromBitmap(bitmap)
    val targetWidth = marker.width ?: 0.0f
    val targetHeight = marker.height ?: 0.0f
    val icon: BitmapDescriptor = if ((targetWidth > 0) && (targetHeight > 0)) {
        val dstWidth = DensityUtils.dp2px(context, marker.width!!)
        val dstHeight = DensityUtils.dp2px(context, marker.height!!)
        if ((dstWidth != bitmap.width) || (dstHeight != bitmap.height)) {
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap, dstWidth, dstHeight, true
            )
            BitmapDescriptorFactory.fromBitmap(scaledBitmap)
        } else {
            baseIcon
        }
    } else {
        baseIcon
    }
    ops.icon(icon)
    overlay?.icon = ops.icon
}

/**
 * Re-renders a callout-style marker's icon on an existing overlay. It uses the same render-now,
 * re-render-on-callback scheme as addMarker, with the same check that the icon has not been
 * replaced since.
 */
fun refreshIcon(
    mapFragment: BaiduMapFragment, marker: Marker, overlay: BaiduMapMarker
) {
    val context = mapFragment.context
    var iconRef: BitmapDescriptor? = null
    createCalloutView(
        context,
        mapFragment,
        marker,
        false,
        callback = {
            if (overlay.icon == iconRef) {
                createCalloutView(
                    context, mapFragment, marker
                )!!.let { iw ->
                    overlay.icon = BitmapDescriptorFactory.fromBitmap(iw.toBitmap())
                }
            }
        })?.let { view ->
        iconRef = BitmapDescriptorFactory.fromBitmap(view.toBitmap())
        overlay.icon = iconRef
    }
}

fun showCallout(
    mapFragment: BaiduMapFragment,
    mapId: String,
    marker: Marker,
    mapsMarker: BaiduMapMarker
) {
    // Without a title or either kind of callout there is nothing to show.
    if ((marker.title == null) && (marker.customCallout == null) && (marker.callout == null)) {
        return
    }
    val context = mapFragment.context
    var anchorY = 0
    marker.callout?.let {
        anchorY = DensityUtils.dp2px(context, it.anchorY.toFloat())
    }
    // customCallout's anchorY, when present, overrides callout's.
    marker.customCallout?.let {
        anchorY = DensityUtils.dp2px(context, it.anchorY.toFloat())
    }

    val icon = mapsMarker.icon
    val height = icon.bitmap.height
    val h = (height * (1.0f - mapsMarker.anchorY)).toInt()

    // With icon height H and marker anchorY a, h = H(1−a), so yOffset = −H·a + anchorY px: the
    // distance from the anchor point to the icon top, plus the callout offset. Example: H=100,
    // a=0.5 and an anchorY of 10 px give h=50 and yOffset=−40.
    val yOffset = -height + anchorY + h
    var infoWindow: InfoWindow? = null
    // The callback refreshes the bitmap only while the marker still shows the InfoWindow created
    // below, so a later showCallout call is not overwritten.
    val bd = BitmapDescriptorFactory.fromView(
        createCalloutView(context,
            mapFragment,
            marker,
            callback = {
                mapsMarker.infoWindow?.let { iw ->
                    if (iw == infoWindow) {
                        BitmapDescriptorFactory.fromView(
                            createCalloutView(
                                context, mapFragment, marker
                            )
                        )?.let {
                            iw.bitmapDescriptor = it
                        }
                    }
                }
            })
    )
    // When no view is produced for a customCallout, an empty 1×1 FrameLayout still yields an
    // InfoWindow, which the callback can fill once the view is ready.
    val bd2 = if ((bd == null) && (marker.customCallout != null)) {
        val layout = FrameLayout(context).apply {
            minimumWidth = 1
            minimumHeight = 1
        }
        BitmapDescriptorFactory.fromView(layout)
    } else {
        bd
    }
    bd2?.run {
        infoWindow = InfoWindow(
            this,
            LatLng(marker.latitude, marker.longitude),
            yOffset,
            object : InfoWindow.OnInfoWindowClickListener {
                // A tap reports the map id and MarkerUtils' id for this overlay.
                override fun onInfoWindowClick() {
                    MapEventLogger.notifyCalloutTap(mapId, MarkerUtils.getMarkerId(mapsMarker))
                }
            })
        mapsMarker.showInfoWindow(infoWindow!!)
    }
}
