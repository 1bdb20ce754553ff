/*
 * Keeps camera previews over a page and removes them by the web view id held in each child's tag,
 * gathering the matches before removing any.
 */
package com.syvonix.lib.applet.page.camera

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.R

/**
 * The layer over a page's content that holds its camera previews, each view tagged with the web
 * view id ([R.id.fin_applet_camera_webview_id]) of the camera component it shows.
 */
class CameraLayout(context: Context) : FrameLayout(context) {

    /** Takes away the previews of web view [webviewId]'s camera; true when there was one. */
    fun removeCamera(webviewId: Int): Boolean {
        // The matches are collected first because removing while indexing up to childCount would
        // shift the later children and skip some of them.
        val views = (0 until childCount).map { getChildAt(it) }
            .filter { it.getTag(R.id.fin_applet_camera_webview_id) == webviewId }
        views.forEach { removeView(it) }
        return views.isNotEmpty()
    }
}
