package com.syvonix.lib.applet.utils

import java.io.File

/** Sizes of files on disk. */
object FileSizeUtils {

    /** The size in bytes of [file], or of all files under it when it is a folder; 0 when missing. */
    @JvmStatic
    fun getSize(file: File): Long =
        if (file.isDirectory) file.walkTopDown().filter { it.isFile }.sumOf { it.length() } else file.length()
}
