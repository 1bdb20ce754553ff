/*
 * Builds AMap markers from the plugin's Marker model and chooses their icons. An icon comes from a
 * rendered callout view, a network download, a local file or the bundled default drawable. It is
 * then sized to the marker's width and height in dp. The info-window offset is computed last,
 * because it depends on the final icon size and anchor. addMarker shares MarkerOptions and the
 * resulting map marker through Ref holders, so asynchronous callbacks can update them after it
 * returns.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.ViewBitmapUtils
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import java.io.File
import kotlin.jvm.internal.Ref

internal object MarkerIconHelper {

    fun setMarkerIcon(context: Context, options: MarkerOptions, bitmap: Bitmap, marker: Marker) {
        scaleIcon(context, options, bitmap, marker)
    }

    /**
     * Stretches the bitmap to exactly width by height, converted from dp to pixels, without
     * keeping its aspect ratio. If either size is missing, zero or negative, it keeps the bitmap's
     * own pixel size.
     */
    private fun scaleIcon(
        context: Context,
        options: MarkerOptions,
        bitmap: Bitmap,
        marker: Marker
    ) {
        var icon = BitmapDescriptorFactory.fromBitmap(bitmap)
        val markerWidth = marker.width ?: -1f
        val markerHeight = marker.height ?: -1f
        if (markerWidth > 0 && markerHeight > 0) {
            val width = DensityUtils.dp2px(context, markerWidth)
            val height = DensityUtils.dp2px(context, markerHeight)
            // Skips a second bitmap copy when the bitmap already has the target size.
            if (width != bitmap.width || height != bitmap.height) {
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
                icon = BitmapDescriptorFactory.fromBitmap(scaledBitmap)
            }
        }
        options.icon(icon)
    }

    fun setInfoWindowOffset(context: Context, options: MarkerOptions, marker: Marker) {
        computeInfoWindowOffset(context, options, marker)
    }

    /**
     * A customCallout anchor overrides a callout anchor when both are present. The icon-relative
     * term shifts the window to the icon's top centre. For example, a 64x64 icon with anchor (0.5,
     * 1) adds nothing, while anchor (0.5, 0.5) adds 32 px to yOffset. This method reads
     * options.icon, so it must run after scaleIcon.
     */
    private fun computeInfoWindowOffset(context: Context, options: MarkerOptions, marker: Marker) {
        var xOffset = 0
        var yOffset = 0
        val callout = marker.callout
        if (callout != null) {
            xOffset = DensityUtils.dp2px(context, callout.anchorX)
            yOffset = DensityUtils.dp2px(context, callout.anchorY)
        }
        val customCallout = marker.customCallout
        if (customCallout != null) {
            xOffset = DensityUtils.dp2px(context, customCallout.anchorX)
            yOffset = DensityUtils.dp2px(context, customCallout.anchorY)
        }
        xOffset += (options.icon.width * (0.5f - options.anchorU)).toInt()
        yOffset += (options.icon.height * (1f - options.anchorV)).toInt()
        options.setInfoWindowOffset(xOffset, yOffset)
    }

    /**
     * Creates the map marker and returns it. A caller's position on the supplied options is kept;
     * otherwise the marker's coordinates are used. The context must be non-null or the method
     * throws.
     */
    fun addMarker(fragment: AMapFragment, marker: Marker, options: MarkerOptions? = null): com.amap.api.maps.model.Marker {
        val c = fragment.getContext()!!
        val amapMarker: Ref.ObjectRef<com.amap.api.maps.model.Marker> = Ref.ObjectRef()
        amapMarker.element = null
        val optionsRef: Ref.ObjectRef<MarkerOptions> = Ref.ObjectRef()
        optionsRef.element = options
        if (optionsRef.element == null) {
            optionsRef.element = MarkerOptions()
        }
        if (optionsRef.element!!.getPosition() == null) {
            optionsRef.element!!.position(LatLng(marker.latitude, marker.longitude))
        }
        // A 1x1 placeholder icon is set until the real icon is available
        optionsRef.element!!
            .alpha(marker.alpha ?: 1.0f)
            .rotateAngle(MarkerUtils.reverseAngle(marker.rotate ?: 0F))
            .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
            .zIndex(marker.zIndex ?: 0.0f)
        // The anchor is changed only when the model gives one; otherwise the options keep their
        // current anchor.
        marker.anchor?.let { optionsRef.element!!.anchor(it.x, it.y) }
        val usesCalloutView = MarkerUtils.hasCallout(marker)
        // When the marker has a callout view, that view rendered to a bitmap becomes the whole
        // icon, and iconPath is not used.
        if (usesCalloutView) {
            val icon = Ref.ObjectRef<BitmapDescriptor>()
            icon.element = null
            val view = createCalloutView(c, fragment, marker, false) {
                // The re-render runs only while the map marker still shows the descriptor created
                // here, so a newer icon set elsewhere is not replaced.
                if (amapMarker.element != null && amapMarker.element!!.icons.contains(icon.element)) {
                    val view = createCalloutView(c, fragment, marker)
                    if (view == null) {
                        throw NullPointerException()
                    } else {
                        amapMarker.element!!.setIcon(BitmapDescriptorFactory.fromBitmap(ViewBitmapUtils.viewToBitmap(view)))
                    }
                }

            }
            if (view != null) {
                icon.element = BitmapDescriptorFactory.fromBitmap(ViewBitmapUtils.viewToBitmap(view))
                optionsRef.element!!.icon(icon.element)
            }

        } else {
            val density = c.getResources().getDisplayMetrics().densityDpi
            val path = marker.iconPath
            // Network icons load asynchronously; the 1x1 placeholder stays on the marker until
            // IconLoadCallback swaps it.
            if (URLUtil.isNetworkUrl(path)) {
                ImageLoader.get(c)
                    .load(path!!, IconLoadCallback(fragment, density, optionsRef, marker, amapMarker))
            } else {
                val rotatePath = if (path != null && path.isNotEmpty()) {
                    // A local path is resolved only when the host activity is a FinAppHomeActivity
                    // with a config; otherwise the default drawable is used.
                    val homeActivity = fragment.getActivity() as? FinAppHomeActivity
                    homeActivity?.mAppConfig?.getLocalFileAbsolutePath(c, path)
                } else null

                // Local icon files are decoded as 480 dpi images
                var bmp = if (rotatePath != null && rotatePath.isNotEmpty() && File(rotatePath).exists()) {
                    // The decoder scales by inTargetDensity / inDensity, so a 240 dpi screen gets
                    // the file at half its pixel size.
                    val opts = BitmapFactory.Options()
                    opts.inDensity = 480
                    opts.inTargetDensity = density
                    BitmapFactory.decodeFile(rotatePath, opts)
                } else {
                    BitmapFactory.decodeResource(c.getResources(), R.drawable.fin_mop_plugins_map_marker)
                }
                // decodeFile returns null for a file it cannot decode, so the default drawable is
                // used as a second fallback.
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(c.getResources(), R.drawable.fin_mop_plugins_map_marker)
                }
                MarkerIconHelper.setMarkerIcon(c, optionsRef.element!!, bmp, marker)
                MarkerIconHelper.setInfoWindowOffset(c, optionsRef.element!!, marker)
            }
        }
        // The map marker is stored into the Ref here, so callbacks that fire after this point
        // update the live marker instead of only the options.
        amapMarker.element = fragment.getMap().addMarker(optionsRef.element)
        amapMarker.element!!.setObject(marker)
        // Info windows open automatically only for markers without a callout view. A customCallout
        // display setting overrides callout, and only "ALWAYS" opens it.
        if (!usesCalloutView) {
            var display = false
            val callout = marker.callout
            if (callout != null) {
                if (callout.display != null) {
                    display = callout.display == "ALWAYS"
                }
            }
            val customCallout = marker.customCallout
            if (customCallout != null) {
                if (customCallout.display != null) {
                    display = customCallout.display == "ALWAYS"
                }
            }
            if (display) {
                val handler = fragment.getView()
                if (handler != null) {
                    // Posting defers showInfoWindow to a later UI-thread message, after the add
                    // has returned.
                    handler.post {
                        amapMarker.element!!.showInfoWindow()
                    }
                }
            }
        }
        return amapMarker.element!!
    }



    /**
     * Re-renders the callout view of an existing map marker into a new icon. If no view is
     * produced, the current icon is left unchanged. The context must be non-null.
     */
    fun refreshMarkerIcon(fragment: AMapFragment, model: Marker, marker: com.amap.api.maps.model.Marker) {
        val c = fragment.getContext()!!
        val icon = Ref.ObjectRef<BitmapDescriptor>()
        icon.element = null
        val view = createCalloutView(c, fragment, model, false) {
            if (marker.icons.contains(icon.element)) {
                val view = createCalloutView(c, fragment, model)
                if (view == null) {
                    throw NullPointerException()
                } else {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(ViewBitmapUtils.viewToBitmap(view)))
                }
            }

        }
        if (view != null) {
            icon.element = BitmapDescriptorFactory.fromBitmap(ViewBitmapUtils.viewToBitmap(view))
            marker.setIcon(icon.element)
        }

    }
}
