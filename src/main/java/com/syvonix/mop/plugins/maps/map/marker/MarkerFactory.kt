/*
 * Turns a Marker model into a Google Maps marker. addGoogleMarker fills MarkerOptions with a 1×1
 * placeholder icon and then picks the real icon: a network image loaded asynchronously, a local
 * file, the default drawable, or a rendered callout view. scaleIcon and computeInfoWindowAnchor
 * size the icon and place the info window. The options and the added marker sit in Ref.ObjectRef
 * holders shared with GoogleIconLoadCallback and with the callout callbacks, so a result that
 * arrives after addMarker can update the marker directly. updateMarkerIcon re-renders an existing
 * marker's callout icon.
 */
@file:Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")

package com.syvonix.mop.plugins.maps.map.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import com.syvonix.mop.plugins.maps.util.toBitmap
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Marker as GoogleMarker
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Rescales only when width and height are both set and positive and the converted size differs
 * from the bitmap. The descriptor is set on markerOptions, and also on gMarker once the marker
 * exists. The returned bitmap lets callers size the anchor from the final icon.
 */
private fun scaleIcon(
    context: Context,
    markerOptions: MarkerOptions,
    icon: Bitmap,
    marker: Marker,
    gMarker: GoogleMarker?
): Bitmap {
    var _icon = icon
    var bd = BitmapDescriptorFactory.fromBitmap(_icon)
    val width = marker.width
    val height = marker.height
    if (width != null
        && width > 0
        && height != null
        && height > 0
    ) {
        val rWidth = DensityUtils.dpToPx(context, width)
        val rHeight = DensityUtils.dpToPx(context, height)

        if (rWidth != _icon.width || rHeight != _icon.height) {
            _icon = Bitmap.createScaledBitmap(_icon, rWidth, rHeight, true)
            bd = BitmapDescriptorFactory.fromBitmap(_icon)
        }
    }
    markerOptions.icon(bd)
    gMarker?.setIcon(markerOptions.icon)
    return _icon
}

// The callout offsets are expressed relative to the icon size.
private fun computeInfoWindowAnchor(
    context: Context,
    markerOptions: MarkerOptions,
    cWidth: Int,
    cHeight: Int,
    marker: Marker,
    gMarker: GoogleMarker?
) {
    var xOffset = 0
    var yOffset = 0

    val label = marker.callout
    if (label != null) {
        xOffset = DensityUtils.dpToPx(context, label.anchorX).toInt()
        yOffset = DensityUtils.dpToPx(context, label.anchorY).toInt()
    }
    // When both callouts are set, the custom callout's offsets replace the plain callout's.
    val customLabel = marker.customCallout
    if (customLabel != null) {
        xOffset = DensityUtils.dpToPx(context, customLabel.anchorX).toInt()
        yOffset = DensityUtils.dpToPx(context, customLabel.anchorY).toInt()
    }
    // The base anchor is the icon's horizontal centre and top edge, and offsets are added as
    // fractions of the icon size. For example, a 20 px xOffset on an 80 px wide icon gives 0.5 +
    // 0.25 = 0.75.
    var xAnchor = 0.5f
    var yAnchor = 0f
    // A zero size is skipped so the float division cannot produce an infinite or NaN anchor.
    if (cWidth != 0) {
        xAnchor += xOffset.toFloat() / cWidth
    }
    if (cHeight != 0) {
        yAnchor += yOffset.toFloat() / cHeight
    }
    markerOptions.infoWindowAnchor(xAnchor, yAnchor)
    gMarker?.setInfoWindowAnchor(xAnchor, yAnchor)
}

/**
 * Receives the result of a network icon load and applies it to the shared options and, if it is
 * already added, the marker.
 */
private class GoogleIconLoadCallback(
    private val fragment: GoogleMapFragment,
    private val densityDpi: Int,
    private val markerOptionsReference: Ref.ObjectRef<MarkerOptions>,
    val marker: Marker, private val addedMarkerRef: Ref.ObjectRef<GoogleMarker?>
) : BitmapCallback {
    override fun onLoadSuccess(resource: Bitmap) {
        // If the fragment has no activity, the result is dropped.
        val context = fragment.activity ?: return
        context.runOnUiThread {
            // The image is treated as 480 dpi artwork. For example, on a 240 dpi screen a 200×100
            // image becomes 100×50 before scaleIcon.
            val scale = densityDpi / 480f
            val width = (resource.width * scale).toInt()
            val height = (resource.height * scale).toInt()
            val bitmap = Bitmap.createScaledBitmap(resource, width, height, true)
            // The Ref holders are read when this runs, so the marker is updated only if addMarker
            // has already stored it.
            val scaled = scaleIcon(context, markerOptionsReference.element, bitmap, marker, addedMarkerRef.element)
            computeInfoWindowAnchor(context, markerOptionsReference.element, scaled.width, scaled.height, marker, addedMarkerRef.element)
        }
    }

    override fun onLoadFailure() {
        val context = fragment.activity ?: return
        context.runOnUiThread {
            // On failure the bundled default marker drawable is used instead.
            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            val scaled = scaleIcon(context, markerOptionsReference.element, bitmap, marker, addedMarkerRef.element)
            computeInfoWindowAnchor(context, markerOptionsReference.element, scaled.width, scaled.height, marker, addedMarkerRef.element)
        }
    }
}

fun updateMarkerIcon(mapFragment: GoogleMapFragment, marker: Marker, gMarker: GoogleMarker) {
    // The first call uses retry false, so an unavailable custom callout returns null and leaves
    // the icon unchanged. The callback's call uses the default retry, which always returns a view,
    // so the !! holds.
    val context = mapFragment.requireContext()
    val callout = createCalloutView(context, mapFragment, marker, false) {
        val calloutView = createCalloutView(context, mapFragment, marker)
        gMarker.setIcon(BitmapDescriptorFactory.fromBitmap(calloutView!!.toBitmap()))
    }
    callout?.let { gMarker.setIcon(BitmapDescriptorFactory.fromBitmap(it.toBitmap())) }
}

/**
 * The map marker is added synchronously and returned, but its icon can change later when a network
 * image or custom callout arrives.
 */
fun addGoogleMarker(
    mapFragment: GoogleMapFragment, marker: Marker,
    markerOptions: MarkerOptions? = null
): GoogleMarker {
    val context = mapFragment.requireContext()
    val addedMarkerRef = Ref.ObjectRef<GoogleMarker?>()
    addedMarkerRef.element = null

    val options = Ref.ObjectRef<MarkerOptions>()
    options.element = markerOptions ?: MarkerOptions()
    // A position already present on the caller's options is kept.
    if (options.element.position == null) {
        options.element.position(
            LatLng(
                marker.latitude, marker.longitude
            )
        )
    }
    // The transparent 1×1 icon is a placeholder until a real icon is chosen.
    options.element.alpha(marker.alpha ?: 1F)
        .rotation(marker.rotate ?: 0F)
        .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        .zIndex(marker.zIndex ?: 0F)

    val anchor = marker.anchor
    if (anchor != null) {
        options.element.anchor(anchor.x, anchor.y)
    }

    if (!MarkerUtils.hasCallout(marker)) {
        val displayMetrics = context.resources.displayMetrics
        val densityDpi = displayMetrics.densityDpi

        val iconPath = marker.iconPath
        // Network icons load asynchronously, and only the callback sets the real icon.
        if (URLUtil.isNetworkUrl(iconPath)) {
            ImageLoader.get(context).load(iconPath!!, GoogleIconLoadCallback(mapFragment, densityDpi, options, marker, addedMarkerRef))
        } else {
            val filePath = if (!iconPath.isNullOrEmpty()) {
                val activity = (mapFragment.activity as? FinAppHomeActivity)
                activity?.mAppConfig?.getLocalFileAbsolutePath(context, iconPath)
            } else {
                null
            }
            // The default drawable is used when the path is empty or unresolved, the file is
            // missing, or decoding returns null; the trailing elvis covers that last case.
            val baseBitmap: Bitmap = if (filePath.isNullOrEmpty() || !File(filePath).exists()) {
                BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            } else {
                // Local icons are decoded from 480 dpi to the screen density.
                val options = BitmapFactory.Options()
                // BitmapFactory scales by inTargetDensity/inDensity. For example, a 96×96 file
                // becomes 64×64 on a 320 dpi screen.
                options.inDensity = 480
                options.inTargetDensity = densityDpi
                BitmapFactory.decodeFile(filePath, options)
            } ?: BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            // No marker exists yet, so only the options are changed, and addMarker applies them.
            val baseScaledBitmap = scaleIcon(context, options.element, baseBitmap, marker, null)
            computeInfoWindowAnchor(context, options.element, baseScaledBitmap.width, baseScaledBitmap.height, marker, null)
        }
    } else {
        val callout = createCalloutView(context, mapFragment, marker, false) {
            // The callback changes the icon only after addMarker has stored the marker. Until
            // then, a null callout leaves the placeholder icon.
            addedMarkerRef.element?.let {
                val calloutView = createCalloutView(context, mapFragment, marker)
                it.setIcon(BitmapDescriptorFactory.fromBitmap(calloutView!!.toBitmap()))
            }
        }
        if (callout != null) {
            options.element.icon(BitmapDescriptorFactory.fromBitmap(callout.toBitmap()))
        }
    }

    addedMarkerRef.element = mapFragment.map.addMarker(
        options.element
    )

    // The model Marker is stored as the map marker's tag.
    addedMarkerRef.element!!.tag = marker
    return addedMarkerRef.element!!
}
