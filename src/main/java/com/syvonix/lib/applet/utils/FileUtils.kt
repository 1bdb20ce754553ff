package com.syvonix.lib.applet.utils

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * File helpers for the applet store: copying, deleting, reading and hashing files, and the fixed
 * names of an applet's archive and package folder.
 */
object FileUtils {

    /** Joins [parent] and [child] with one separator. */
    fun combinePath(parent: String, child: String): String =
        parent.trimEnd('/', File.separatorChar) + File.separator + child.trimStart('/', File.separatorChar)

    /** Copies a file, making the target's folder; false when the source is missing or copy fails. */
    fun copyFile(sourcePath: String, targetPath: String): Boolean = try {
        File(sourcePath).copyTo(File(targetPath), overwrite = true)
        true
    } catch (e: Exception) {
        false
    }

    /** Copies a folder's whole tree into the folder [targetPath]; a single file goes into it by its name. */
    fun copyDirectory(sourcePath: String, targetPath: String): Boolean = try {
        val source = File(sourcePath)
        source.copyRecursively(if (source.isFile) File(targetPath, source.name) else File(targetPath), overwrite = true)
    } catch (e: Exception) {
        false
    }

    /** Deletes a file or a whole folder; true when nothing is left at [path]. */
    fun delete(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val file = File(path)
        return !file.exists() || file.deleteRecursively()
    }

    /** Same as [delete]. */
    fun deleteFile(path: String?): Boolean = delete(path)

    /** The text of [file], or "" when it can't be read. */
    fun readFileContent(file: File): String = try {
        file.readText()
    } catch (e: Exception) {
        ""
    }

    /** The lower-case hex MD5 of [file]'s bytes, or null when it can't be read. */
    fun getFileMd5(file: File): String? {
        if (!file.isFile) return null
        return try {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            null
        }
    }

    /** The bytes as lower-case hex, two digits a byte. */
    fun byteArrayToHexStr(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Writes [input] to the file at [path] (its folder made as needed) and closes [input]. */
    fun copyToFile(input: InputStream, path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
    }

    /** The name a whole-zip applet's archive is saved under. */
    fun getAppletZipName(appId: String): String = "$appId.zip"

    /** The "file://" URL of [file] (of its absolute path); an empty "file://" for null. */
    fun getFileUrl(file: File?): String = "file://" + file?.absolutePath.orEmpty()

    /** The "file://" URL of the local [path], without a trailing separator. */
    fun getPathUrl(path: String): String = getFileUrl(File(path))

    /** The text of [file] (UTF-8); empty when it cannot be read. */
    fun readContent(file: File): String = readFileContent(file)

    /**
     * The folder a split applet's packages are saved in, under its version's archive folder: that
     * folder itself (AppletDownloader saves each package there by its file name).
     */
    fun getPackageDirName(): String = ""
}
