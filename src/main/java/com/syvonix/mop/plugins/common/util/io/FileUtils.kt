/*
 * Small stateless helpers over java.io.File and a date format the caller provides.
 */
package com.syvonix.mop.plugins.common.util.io

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The plug-ins' file helpers: folders made on demand and time stamps for file names. */
object FileUtils {

    /** Makes the folder [path] with its parents; true when it is there afterwards. */
    fun createDirs(path: String): Boolean {
        val dir = File(path)
        // mkdirs alone returns false for a folder that already exists; testing isDirectory first
        // counts that case as success.
        return dir.isDirectory || dir.mkdirs()
    }

    /** The present time as [format] writes it. */
    fun formatCurrentTime(format: SimpleDateFormat): String = format.format(Date())
}
