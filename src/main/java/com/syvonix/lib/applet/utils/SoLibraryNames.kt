package com.syvonix.lib.applet.utils

/** Names of the native libraries the SDK loads. */
object SoLibraryNames {

    /** The J2V8 runtime's native library (`libj2v8.so`), as `System.mapLibraryName` takes it. */
    @JvmStatic
    fun libraryName(): String = "j2v8"
}
