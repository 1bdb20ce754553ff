/*
 * Builds and updates icons for Tencent map markers from a model Marker. addTencentMarker fills one
 * MarkerOptions with position, alpha, rotation, z-index, anchor and a 1x1 placeholder icon. It
 * then picks one icon source: a rendered callout view, a network image loaded asynchronously, a
 * local file, or the bundled marker drawable. The network path adds the marker with the
 * placeholder first, and IconLoadCallback swaps the real icon in later on the UI thread.
 * applyScaledIcon and computeCalloutOffset serve both the synchronous and the asynchronous paths,
 * and both write into that same options object.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.URLUtil
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.tencent.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import com.syvonix.mop.plugins.maps.util.ViewBitmapUtils
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import java.io.File
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

object MarkerIconHelper2 {

    /**
     * Starts from the bitmap unchanged and resizes it only when the model's width and height are
     * both positive and their pixel sizes differ from the bitmap's. It returns whichever bitmap
     * ended up as the icon. When a live marker is passed, the icon is also pushed to it directly.
     */
    private fun applyScaledIcon(
        context: Context,
        options: MarkerOptions,
        bitmap0: Bitmap,
        model: Marker,
        tMarker: com.tencent.tencentmap.mapsdk.maps.model.Marker?
    ): Bitmap {
        var bitmap = bitmap0
        var icon: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        val modelWidth = model.width ?: 0f
        val modelHeight = model.height ?: 0f
        if (modelWidth > 0 && modelHeight > 0) {
            // The non-null assertions hold because a positive modelWidth or modelHeight cannot
            // come from the null fallback of 0.
            val markerWidth = DensityUtils.dpToPx(context, model.width!!)
            val markerHeight = DensityUtils.dpToPx(context, model.height!!)
            if (markerWidth != bitmap.width || markerHeight != bitmap.height) {
                bitmap = Bitmap.createScaledBitmap(bitmap, markerWidth, markerHeight, true)
                icon = BitmapDescriptorFactory.fromBitmap(bitmap)
            }
        }
        options.icon(icon)
        if (tMarker != null) {
            tMarker.setIcon(options.icon)
        }
        return bitmap
    }

    /**
     * customCallout is applied after callout, so its anchor overrides; with neither present the
     * info window offset is (0, 0).
     */
    private fun computeCalloutOffset(c: Context, options: MarkerOptions, model: Marker) {
        var anchorXPx = 0
        var anchorYPx = 0
        model.callout?.let {
            anchorXPx = DensityUtils.dpToPx(c, it.anchorX)
            anchorYPx = DensityUtils.dpToPx(c, it.anchorY)
        }
        model.customCallout?.let {
            anchorXPx = DensityUtils.dpToPx(c, it.anchorX)
            anchorYPx = DensityUtils.dpToPx(c, it.anchorY)
        }
        options.infoWindowOffset(anchorXPx, anchorYPx)
    }

    /**
     * Renders the callout view into the marker's icon. The callback reads descriptor by reference,
     * so it sees the value assigned below. When it runs, it re-renders only if the marker's icon
     * is still that descriptor, which avoids overwriting an icon replaced in the meantime.
     */
    @JvmStatic
    fun refreshMarkerIcon(
        fragment: TencentMapFragment,
        model: Marker,
        marker: com.tencent.tencentmap.mapsdk.maps.model.Marker
    ) {
        val context = fragment.context
        var descriptor: BitmapDescriptor? = null
        val view = createCalloutView(context, fragment, model, false) {
            if (marker.options.icon == descriptor) {
                val view: View? = createCalloutView(context, fragment, model)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(ViewBitmapUtils.viewToBitmap(view!!)))
            }
        }
        if (view != null) {
            descriptor = BitmapDescriptorFactory.fromBitmap(ViewBitmapUtils.viewToBitmap(view))
            marker.setIcon(descriptor)
        }
    }

    @JvmStatic
    fun addTencentMarker(
        fragment: TencentMapFragment,
        marker: Marker,
        markerOptions: MarkerOptions? = null
    ): com.tencent.tencentmap.mapsdk.maps.model.Marker {
        val context = fragment.context
        var m: com.tencent.tencentmap.mapsdk.maps.model.Marker? = null
        var optionsRef = markerOptions
        if (optionsRef == null) {
            optionsRef = MarkerOptions(TencentLatLng(marker.latitude, marker.longitude))
        }
        // A caller-supplied position is kept. Alpha is clamped into [0, 1], so 1.7 becomes 1 and
        // -0.2 becomes 0. The 1x1 ARGB_8888 bitmap is fully transparent and stays the icon until a
        // real one is set.
        val op = optionsRef!!.apply {
            if (this.position == null) {
                this.position(TencentLatLng(marker.latitude, marker.longitude))
            }
            alpha((marker.alpha ?: 1f).coerceAtLeast(0f).coerceAtMost(1f))
            rotation(marker.rotate ?: 0f)
            icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
            zIndex(marker.zIndex ?: 0f)
        }
        // Without a model anchor the icon's bottom-center sits on the coordinate.
        marker.anchor?.let { anchor ->
            op.anchor(anchor.x, anchor.y)
        } ?: op.anchor(0.5f, 1f)
        var iconResId = R.drawable.fin_mop_plugins_map_marker
        val usesCalloutView = MarkerUtils.hasCallout(marker)
        if (usesCalloutView) {
            var descriptor: BitmapDescriptor? = null
            // m is still null until addMarker below, so a callback that fires before then does
            // nothing.
            val view = createCalloutView(context, fragment, marker, false) {
                m?.let {
                    if (it.options.icon == descriptor) {
                        val view: View? = createCalloutView(context, fragment, marker)
                        it.setIcon(BitmapDescriptorFactory.fromBitmap(ViewBitmapUtils.viewToBitmap(view!!)))
                    }
                }
            }
            if (view != null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(ViewBitmapUtils.viewToBitmap(view))
                op.icon(descriptor)
            }
        } else {
            val displayMetrics = context.resources.displayMetrics
            val densityDpi = displayMetrics.densityDpi
            val url = marker.iconPath
            // The load is asynchronous: the marker is added first with the placeholder icon. The
            // lambda reads m when the callback runs rather than now.
            if (URLUtil.isNetworkUrl(url)) {
                ImageLoader.get(context)
                    .load(url!!, IconLoadCallback(fragment, densityDpi, optionsRef, marker) { m })
            } else {
                // A local path is resolved only through a FinAppHomeActivity's app config. Any
                // other host, or an empty url, falls through to the bundled drawable.
                val imagePath = if (url != null && url.isNotEmpty()) {
                    fragment.activity?.let {
                        if (it is FinAppHomeActivity) {
                            it.mAppConfig?.getLocalFileAbsolutePath(context, url)
                        } else {
                            null
                        }
                    }
                } else {
                    null
                }
                var bitmap = if (imagePath != null && imagePath.isNotEmpty() && File(imagePath).exists()) {
                    val opts = BitmapFactory.Options()
                    // Files are treated as 480 dpi art and scaled to the screen. On a 240 dpi
                    // device a 96 px wide image decodes 48 px wide.
                    opts.inDensity = 480
                    opts.inTargetDensity = densityDpi
                    BitmapFactory.decodeFile(imagePath, opts)
                } else {
                    BitmapFactory.decodeResource(context.resources, iconResId)
                }
                // decodeFile can return null for an unreadable image, so the bundled drawable is
                // used instead.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.resources, iconResId)
                }
                applyScaledIcon(context, optionsRef, bitmap, marker, null)
                computeCalloutOffset(context, optionsRef, marker)
            }
        }

        // From here the network callback's lambda returns this marker instead of null.
        m = fragment.map.addMarker(optionsRef)
        m.tag = marker
        // Callout-view markers skip this step and never auto-open the info window here; "ALWAYS"
        // is the only display value that opens it.
        if (!usesCalloutView) {
            // A custom callout's display setting takes precedence over the plain callout's
            var autoShowCallout = false
            marker.callout?.display?.let { autoShowCallout = it == "ALWAYS" }
            marker.customCallout?.display?.let { autoShowCallout = it == "ALWAYS" }
            if (autoShowCallout) {
                m.showInfoWindow()
            }
        }

        return m
    }

    /**
     * Holds the same MarkerOptions the marker was created from, so later edits and
     * setMarkerOptions keep position, alpha and the other fields.
     */
    private class IconLoadCallback(
        private val fragment: TencentMapFragment,
        private val densityDpi: Int,
        private val options: MarkerOptions,
        private val model: Marker,
        // Supplies the map marker once it has been added, null before that
        private val tMarker: () -> com.tencent.tencentmap.mapsdk.maps.model.Marker?
    ) : BitmapCallback {

        override fun onLoadSuccess(r: Bitmap) {
            // If the fragment is no longer attached to an activity, the loaded bitmap is dropped
            // and the placeholder icon remains.
            val activity = fragment.activity ?: return
            activity.runOnUiThread(ScaledIconRunnable(r, activity))
        }

        private inner class ScaledIconRunnable(
            private val bitmap0: Bitmap,
            private val activity0: FragmentActivity
        ) : Runnable {
            override fun run() {
                // Uses the same 480 dpi baseline as local files. At 240 dpi the scale is 0.5, so a
                // 100x60 image becomes 50x30 before applyScaledIcon applies any model size.
                val scale = densityDpi.toFloat() / 480.0f
                val scaledWidth = (bitmap0.width * scale).toInt()
                val scaledHeight = (bitmap0.height * scale).toInt()
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap0, scaledWidth, scaledHeight, true)
                applyScaledIcon(activity0, options, scaledBitmap, model, tMarker())
                computeCalloutOffset(activity0, options, model)
                // Pushes the updated icon and info window offset to the live marker. If the marker
                // has not been added yet, only the shared options change, and addMarker later
                // reads them.
                tMarker()?.setMarkerOptions(options)
            }
        }

        override fun onLoadFailure() {
            val activity = fragment.activity ?: return
            activity.runOnUiThread(FallbackIconRunnable(activity))
        }

        private inner class FallbackIconRunnable(
            private val activity0: FragmentActivity
        ) : Runnable {
            override fun run() {
                // On failure the bundled drawable is used without the 480 dpi rescale, though the
                // model's width and height still apply.
                val bitmap = BitmapFactory.decodeResource(activity0.resources, R.drawable.fin_mop_plugins_map_marker)
                applyScaledIcon(activity0, options, bitmap, model, tMarker())
                computeCalloutOffset(activity0, options, model)
                tMarker()?.setMarkerOptions(options)
            }
        }
    }
}
