/*
 * Builds the view shown as a marker's callout. A custom callout is requested from
 * MapCustomCalloutHelper using parameters found by MarkerUtils.findCalloutParams. Otherwise the
 * info-window layout is inflated and its TextView and BubbleLayout are styled from the marker's
 * callout settings, or the TextView is given the plain marker title when there are none.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.sdk.map.MapCustomCalloutHelper
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import com.syvonix.mop.plugins.maps.map.MapController
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import com.syvonix.mop.plugins.maps.map.navigation.ColorUtils
import com.syvonix.mop.plugins.maps.widget.bubblelayout.BubbleLayout
import kotlin.math.max

/**
 * With retry false, a custom-callout marker yields null when no view can be built yet, and
 * callback is passed to the helper so the caller can try again. With retry true the result is
 * never null, because every path returns a view.
 */
fun createCalloutView(context: Context, mapFragment: MapController, marker: Marker,
                      retry: Boolean = true, callback: (() -> Unit)? = null
): View? {
    val customLabel = marker.customCallout
    if (customLabel != null) {
        val containerParams =
            MarkerUtils.findCalloutParams(marker.id, mapFragment)
        if (containerParams != null) {
            val view = MapCustomCalloutHelper().createCustomCallout(context,
                containerParams, callback)
            if (view != null)
                return view
        }
        if (!retry)
            return null
        // A 1×1 transparent placeholder stands in until the custom callout can be built.
        return FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setMinimumWidth(1)
            setMinimumHeight(1)
        }
    }

    val containerView = LayoutInflater.from(context).inflate(R.layout.fin_mop_plugins_map_info_window, null)
    val titleTv = containerView.findViewById<TextView>(R.id.titleTv)

    val label = marker.callout
    if (label != null) {
        val bubbleLayout = containerView.findViewById<BubbleLayout>(R.id.bubbleLayout)

        titleTv.text = label.content

        label.color?.let {
            titleTv.setTextColor(ColorUtils.parseColor(it, 0xFF_33_33_33))
        }
        label.fontSize?.let {
            titleTv.textSize = it.toFloat()
        }
        // A null textAlign, and any value other than "left" or "right", centres the text
        // horizontally.
        var alignment: Int = Gravity.CENTER_HORIZONTAL
        val textAlign = label.textAlign
        if (textAlign != null) {
            alignment = when (textAlign) {
                "left" -> Gravity.LEFT
                "right" -> Gravity.RIGHT
                else -> Gravity.CENTER_HORIZONTAL
            }
        }
        titleTv.gravity = alignment

        label.bgColor?.let {
            bubbleLayout.setBubbleColor(
                ColorUtils.parseColor(it, 0xFF_FF_FF_FF)
            )
        }
        // The border width is kept in pixels because the arrow size below is derived from it.
        val borderWidth = DensityUtils.dpToPx(context, label.borderWidth).toFloat()
        bubbleLayout.setStrokeWidth(borderWidth)
        label.borderColor?.let {
            bubbleLayout.setStrokeColor(
                ColorUtils.parseColor(it, 0xFF_FF_FF_FF)
            )
        }
        bubbleLayout.setCornersRadius(
            DensityUtils.dpToPx(context, label.borderRadius).toFloat()
        )
        label.padding?.let {
            val pxPadding = DensityUtils.dpToPx(containerView, it.toFloat())
            titleTv.setPadding(pxPadding, pxPadding, pxPadding, pxPadding)
        }
        // The arrow is the larger of twice the border width and 6 dp, and half as tall. For
        // example, an 8 px border against 6 dp of 12 px gives an arrow 16 px wide and 8 px tall.
        bubbleLayout.setArrowWidth(max(
            borderWidth * 2,
            DensityUtils.dpToPx(containerView, 6).toFloat())
        )
        bubbleLayout.setArrowHeight(bubbleLayout.getArrowWidth() / 2)
    } else {
        titleTv.text = marker.title
    }

    return containerView
}
