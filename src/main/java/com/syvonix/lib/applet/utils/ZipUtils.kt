/*
 * Picks a reader by password: a null or empty one streams the archive with ZipInputStream, and any
 * other opens it with zip4j. Both paths check every entry name with checkInside. On any failure
 * the output folder goes to FileUtils.deleteFile before the listener hears of it.
 */
package com.syvonix.lib.applet.utils

import java.io.File
import java.util.zip.ZipInputStream
import net.lingala.zip4j.ZipFile

/**
 * Unpacks the framework and applet archives (offline ones the host hands in, downloaded ones).
 * Such an archive is a standard zip with a [password] (zip encryption, read by zip4j); a null or
 * empty password means a plain zip.
 */
object ZipUtils {

    /** Unpacks [zipPath] into [outputDir] and tells [callback] how it went. */
    fun unzip(zipPath: String, outputDir: String, password: String? = null, callback: UnzipListener) {
        try {
            val target = File(outputDir)
            target.mkdirs()
            // The trailing separator keeps a sibling folder such as out2 from passing as inside
            // out.
            val base = target.canonicalPath + File.separator
            if (password.isNullOrEmpty()) {
                unzipPlain(zipPath, target, base)
            } else {
                ZipFile(zipPath, password.toCharArray()).use { zip ->
                    zip.fileHeaders.forEach { checkInside(target, base, it.fileName) }
                    zip.extractAll(target.path)
                }
            }
            callback.onSuccess()
        } catch (e: Exception) {
            FileUtils.deleteFile(outputDir)
            // An exception without a message reports its toString instead.
            callback.onFailure(e.message ?: e.toString())
        }
    }

    private fun unzipPlain(zipPath: String, target: File, base: String) {
        ZipInputStream(File(zipPath).inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val out = checkInside(target, base, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    // copyTo reads only up to the end of the current entry.
                    out.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }

    /** The file [name] unpacks to; refuses a name that would land outside [target]. */
    private fun checkInside(target: File, base: String, name: String): File {
        val out = File(target, name)
        if (!out.canonicalPath.startsWith(base)) {
            throw SecurityException("entry outside the target folder: $name")
        }
        return out
    }
}
