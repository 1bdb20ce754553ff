/*
 * Bitmap helpers that decode files, wrap bitmaps as drawables, shrink a bitmap until its byte
 * count fits a limit, and capture a WebView as a bitmap. The snapshot branches on the wrapped view
 * type: a platform WebView or an X5 WebView, each drawn either over its full content height or
 * over its visible area.
 */
@file:JvmName("BitmapKt")

package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.syvonix.lib.applet.tbs.WebView
import java.io.File

internal fun decodeFile(file: File?, options: BitmapFactory.Options?): Bitmap? {
    // A null or missing file gives null without calling BitmapFactory.
    return if (file?.exists() == true) {
        BitmapFactory.decodeFile(file.absolutePath, options)
    } else {
        null
    }
}

internal fun Bitmap?.toDrawable(context: Context?): Drawable? {
    return context?.let { context ->
        this?.let { BitmapDrawable(context.resources, it) }
    }
}

internal fun Bitmap.compressToTargetSize(maxSize: Int, scale: Float): Bitmap {
    if (byteCount <= maxSize) {
        return this
    }
    // A scale outside the open range 0 to 1 would not shrink the bitmap, so 0.75 is used instead.
    val inputScale = if (scale >= 1 || scale <= 0) 0.75f else scale
    val matrix = Matrix()
    matrix.setScale(inputScale, inputScale)
    var bitmap = this
    var size = maxSize
    // Each pass scales both sides by inputScale, so the area drops to about inputScale squared;
    // e.g. 1000×1000 ARGB_8888 (4,000,000 bytes) at 0.75 becomes 750×750 (2,250,000), then about
    // 562×562 (about 1,265,000).
    while (bitmap.byteCount > size) {
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
    return bitmap
}

internal fun WebView.snapshot(useX5: Boolean): Bitmap? {
    return when (val webView = getWebView()) {

        is android.webkit.WebView -> {
            if (useX5) {
                // The height is contentHeight times scale, so the full scrolled page is drawn, not
                // only the visible part.
                val bitmap = Bitmap.createBitmap(webView.measuredWidth, (webView.contentHeight * webView.scale).toInt(), Bitmap.Config.RGB_565)
                val canvas = Canvas(bitmap)
                webView.draw(canvas)
                bitmap
            } else {
                // The drawing cache is turned on only while it is copied, and createBitmap makes a
                // copy that stays valid after the cache is turned off.
                webView.isDrawingCacheEnabled = true
                val bitmap = Bitmap.createBitmap(webView.drawingCache)
                webView.isDrawingCacheEnabled = false
                bitmap
            }
        }
        is com.tencent.smtt.sdk.WebView -> {

            // Without an X5 extension this branch yields null.
            webView.x5WebViewExtension?.let {
                if (useX5) {
                    val bitmap = Bitmap.createBitmap(webView.measuredWidth, (webView.contentHeight * webView.scale).toInt(), Bitmap.Config.RGB_565)
                    val canvas = Canvas(bitmap)
                    webView.capturePicture()?.draw(canvas)
                    bitmap
                } else {
                    val bitmap = Bitmap.createBitmap(webView.measuredWidth, webView.measuredHeight, Bitmap.Config.RGB_565)
                    it.snapshotVisible(Canvas(bitmap), false, false, false, false)
                    bitmap
                }
            }

        }
        else -> null
    }
}
