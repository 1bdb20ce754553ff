package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * File helpers for the applet store: copying, deleting, reading and hashing files, and the fixed
 * names of an applet's archive and package folder.
 */
object FileUtils {

    /** Writes [bitmap] into [file] as [format] at [quality] (0-100), replacing what it held. */
    @JvmStatic
    fun saveBitmap(file: File, bitmap: android.graphics.Bitmap, format: android.graphics.Bitmap.CompressFormat, quality: Int) {
        file.outputStream().use { bitmap.compress(format, quality, it) }
    }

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

    /** The extension of the file [path] with its dot (".png"), or "" when its name has none. */
    fun getExtension(path: String): String {
        val name = File(path).name
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(dot) else ""
    }

    /** [file]'s bytes as Base64 (no line breaks), or null when it can't be read. */
    fun getFileContent(file: File): String? = try {
        Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }

    /** A content uri that other apps may read [file] by, from the app's file provider. */
    fun getUriForFile(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + FILE_PROVIDER_SUFFIX, file)

    /**
     * Copies the file at [sourcePath] into the folder [dirPath] as [fileName] and gives the copy's
     * path ([fileName] already carries the extension of [mimeType]); nothing is copied for a null
     * or missing source.
     */
    fun buildSavePath(sourcePath: String?, dirPath: String, fileName: String, mimeType: String?): String {
        val target = File(dirPath, fileName)
        if (sourcePath != null && File(sourcePath).isFile) {
            copyFile(sourcePath, target.absolutePath)
        }
        return target.absolutePath
    }

    /** The size in bytes of the file at [path], as text. */
    fun getSizeString(path: String): String = File(path).length().toString()

    /** The authority of the app's file provider: the package name with this suffix. */
    const val FILE_PROVIDER_SUFFIX = ".fileprovider"
}
