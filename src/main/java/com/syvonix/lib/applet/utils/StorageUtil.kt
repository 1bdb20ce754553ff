package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

/** Where the SDK keeps what it downloads for its loaders. */
object StorageUtil {

    /** The folder the image and media loaders cache downloads in (made when missing). */
    @JvmStatic
    fun getImageLoaderPath(context: Context): String =
        File(context.cacheDir, "fin_image_loader").apply { mkdirs() }.absolutePath
}
