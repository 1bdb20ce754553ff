/*
 * One check used before writing an entry: the entry's canonical path must be the folder itself or
 * lie below it.
 */
package com.syvonix.lib.applet.utils

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry

/** Where the entries of a zip archive go when it is unpacked. */
object ZipEntryUtils {

    /**
     * The file [entry] unpacks to under the folder [dir]; an entry whose name leads out of [dir]
     * (a "zip slip") fails with an [IOException].
     */
    @JvmStatic
    fun toFile(dir: File, entry: ZipEntry): File {
        val file = File(dir, entry.name)
        val root = dir.canonicalPath
        val path = file.canonicalPath
        // Example: folder /d/app and entry ../app2/x give /d/app2/x, which starts with /d/app but
        // not with /d/app/, so it is refused.
        if (path != root && !path.startsWith(root + File.separator)) {
            throw IOException("zip entry ${entry.name} is outside of ${dir.path}")
        }
        return file
    }
}
