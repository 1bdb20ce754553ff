/*
 * Shrinks an image to a byte budget in two stages, lower quality first and then smaller
 * dimensions. It re-encodes in memory after each step and writes only the final bytes.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Writes the image at [srcPath] to [dstPath] (it may be the same file) in [format], made no larger
 * than [targetSize] bytes where it can be: a lossy format steps its quality down from 90 by 10
 * (to 10 at least), then the picture is scaled down by a fifth at a time until it fits. An image
 * already within [targetSize] is left as it is. Returns false when the image can't be read or
 * written.
 */
fun compressImageToTargetSize(srcPath: String, dstPath: String, format: Bitmap.CompressFormat, targetSize: Long): Boolean {
    val src = File(srcPath)
    // A source within budget is copied as it is, not re-encoded, even when format differs from the
    // file's own.
    if (src.isFile && src.length() <= targetSize) {
        if (srcPath != dstPath) return runCatching { src.copyTo(File(dstPath), true) }.isSuccess
        return true
    }
    var bitmap = BitmapFactory.decodeFile(srcPath) ?: return false
    val lossy = format != Bitmap.CompressFormat.PNG
    // PNG ignores quality, so only the scaling loop can shrink it.
    var quality = if (lossy) 90 else 100
    var bytes = bitmap.encode(format, quality)
    // The quality steps 80, 70 and so on down to 10, at most eight re-encodes before scaling
    // begins.
    while (lossy && bytes.size > targetSize && quality > 10) {
        quality -= 10
        bytes = bitmap.encode(format, quality)
    }
    while (bytes.size > targetSize && bitmap.width > 1 && bitmap.height > 1) {
        // Integer division keeps 4/5 of each side, so 1000×750 becomes 800×600. The loop ends at a
        // side of 1 even if the budget is still exceeded.
        val scaled = Bitmap.createScaledBitmap(bitmap, bitmap.width * 4 / 5, bitmap.height * 4 / 5, true)
        // Recycled once its copy exists, so at most two bitmaps are held at a time.
        bitmap.recycle()
        bitmap = scaled
        bytes = bitmap.encode(format, quality)
    }
    bitmap.recycle()
    return runCatching { File(dstPath).writeBytes(bytes) }.isSuccess
}

private fun Bitmap.encode(format: Bitmap.CompressFormat, quality: Int): ByteArray =
    ByteArrayOutputStream().also { compress(format, quality, it) }.toByteArray()
