/*
 * Streams the zip entry by entry and checks each resolved path against the canonical target folder
 * before writing. After that it writes the extra files and reports once through the listener. Any
 * exception at any step ends the job as a failure.
 */
package com.syvonix.lib.applet.utils

import java.io.File
import java.util.zip.ZipInputStream

/**
 * Unpacks an applet or package zip into a folder, refusing entries that would land outside it,
 * then writes any [extraFiles] (name to content) beside what was unpacked.
 */
object UnzipUtils {

    /**
     * [tag] names the job in failure messages. The listener is told on the calling thread.
     */
    fun unzip(
        zipPath: String,
        outputDir: String,
        tag: String = "",
        extraFiles: Map<String, String?> = emptyMap(),
        callback: UnzipListener
    ) {
        try {
            val target = File(outputDir)
            target.mkdirs()
            // The trailing separator makes the prefix test exact: with target /a/out, the path
            // /a/out2/x starts with /a/out but not with /a/out/.
            val base = target.canonicalPath + File.separator
            ZipInputStream(File(zipPath).inputStream().buffered()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val out = File(target, entry.name)
                    // Canonical paths resolve .. segments, so an entry named ../x lands beside the
                    // target and is refused.
                    if (!out.canonicalPath.startsWith(base)) {
                        throw SecurityException("entry outside the target folder: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
            // Runs only after every entry is written, so an extra file overwrites an unpacked file
            // of the same name; null contents are skipped.
            extraFiles.forEach { (name, content) ->
                if (content != null) File(target, name).writeText(content)
            }
            callback.onSuccess()
        } catch (e: Exception) {
            callback.onFailure("unzip $tag failed: ${e.message}")
        }
    }
}
