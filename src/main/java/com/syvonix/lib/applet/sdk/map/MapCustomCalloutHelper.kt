/*
 * Builds a centred TextView as a marker's custom callout, sized from the page's values.
 */
package com.syvonix.lib.applet.sdk.map

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams

/**
 * Makes the view of a marker's custom callout from what the page laid out for it: its text in a
 * box of the page's size (dp); null when the page gave it no size yet.
 */
class MapCustomCalloutHelper {

    fun createCustomCallout(context: Context, params: CustomCalloutCoverParams, callback: (() -> Unit)?): View? {
        // Zero or negative width or height counts as no size.
        if (params.width <= 0f || params.height <= 0f) return null
        val density = context.resources.displayMetrics.density
        return TextView(context).apply {
            text = params.content
            gravity = Gravity.CENTER
            // dp become pixels by the screen density, truncated: 100 by 40 dp at density 2.75
            // gives 275 by 110 px.
            layoutParams = ViewGroup.LayoutParams((params.width * density).toInt(), (params.height * density).toInt())
        }
    }
}
