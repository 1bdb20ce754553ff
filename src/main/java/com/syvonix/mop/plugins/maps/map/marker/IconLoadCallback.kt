/*
 * Applies the result of an asynchronous marker-icon load on the UI thread. A downloaded bitmap is
 * rescaled from 480 dpi to the screen density, and a failed load falls back to the bundled marker
 * drawable. Both paths then set the icon and info-window offset on the shared MarkerOptions and
 * push them onto the map marker if it already exists.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import kotlin.jvm.internal.Ref

internal class IconLoadCallback(
    private val fragment: AMapFragment,
    private val densityDpi: Int,
    private val options: Ref.ObjectRef<MarkerOptions>,
    private val marker: Marker,
    private val amapMarker: Ref.ObjectRef<com.amap.api.maps.model.Marker>
) : BitmapCallback {
    /**
     * Scale factor is densityDpi / 480, so at 320 dpi a 96x96 download becomes 64x64 before
     * marker-specific sizing is applied.
     */
    override fun onLoadSuccess(r: Bitmap) {
        val activity = fragment.getActivity()
        if (activity != null) {
            activity.runOnUiThread {
                // Downloaded icons are scaled as 480 dpi images
                val wr = (densityDpi.toFloat() / 480f).let { scale ->
                    Bitmap.createScaledBitmap(r, (r.width * scale).toInt(), (r.height * scale).toInt(), true)
                }
                // The icon must be set before the offset, because the offset is computed from the
                // icon's width and height.
                MarkerIconHelper.setMarkerIcon(activity, options.element!!, wr, marker)
                MarkerIconHelper.setInfoWindowOffset(activity, options.element!!, marker)
                // The map marker can still be null if the load finishes before addMarker has added
                // it; then only the options change, and addMarker later adds the marker from those
                // same options.
                amapMarker.element?.setMarkerOptions(options.element!!)
            }
        }
    }

    override fun onLoadFailure() {
        val activity = fragment.getActivity()
        if (activity != null) {
            activity.runOnUiThread {
                val wr = BitmapFactory.decodeResource(
                    activity.resources,
                    R.drawable.fin_mop_plugins_map_marker
                )
                MarkerIconHelper.setMarkerIcon(activity, options.element!!, wr, marker)
                MarkerIconHelper.setInfoWindowOffset(activity, options.element!!, marker)
                amapMarker.element?.setMarkerOptions(options.element!!)
            }
        }
    }
}
