/*
 * Downscales an image file to an exact size and re-encodes it. A bounds-only read picks a
 * power-of-two sample size so the decode uses less memory. The decoded bitmap is then scaled to
 * the exact size and written out. The aspect ratio is not kept.
 */
package com.syvonix.lib.applet.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Resizing and re-encoding images. */
object ImageCompressUtils {

    /**
     * Writes the image at [srcPath] to [dstPath] scaled to [width]×[height], in [format] at
     * [quality] (0–100). It is decoded at the smallest power-of-two reduction still at least that
     * size. False when it can't be decoded, the size is empty, or the write fails.
     */
    fun compress(srcPath: String, dstPath: String, width: Int, height: Int, format: Bitmap.CompressFormat, quality: Int): Boolean {
        if (width <= 0 || height <= 0) return false
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(srcPath, bounds)
            var sample = 1
            // Doubles only while halving again would still cover the target. A 4000×3000 source
            // for 900×600 gives sample 4 (1000×750), because 8 would give 500×375.
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
                sample *= 2
            }
            val decoded = BitmapFactory.decodeFile(srcPath, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return false
            val scaled = if (decoded.width == width && decoded.height == height) decoded
            else Bitmap.createScaledBitmap(decoded, width, height, true)
            val written = File(dstPath).apply { parentFile?.mkdirs() }.outputStream().use {
                scaled.compress(format, quality.coerceIn(0, 100), it)
            }
            // The scaled bitmap is recycled only when it is a separate object, so the decoded one
            // is never recycled twice.
            if (scaled !== decoded) scaled.recycle()
            decoded.recycle()
            written
        } catch (e: Exception) {
            false
        }
    }
}
