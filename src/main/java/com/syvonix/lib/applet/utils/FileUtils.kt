/*
 * Shared stateless file helpers: copying streams and files, deleting trees, reading text, Base64
 * and MD5, saving bitmaps, and building file and content uris. They also map between uris, paths,
 * MIME types and extensions. Most helpers catch every exception and report failure as false, null
 * or an empty string. Those without a try, such as saveBitmap and copyToFile, pass errors on.
 * Several pairs (delete and deleteFile, readFileContent and readContent, copyFile with a stream
 * and copyStreamToFile) share one body.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.webkit.MimeTypeMap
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
        // Unlike saveBitmapToFile, no folder is made and compress's result is not returned.
        file.outputStream().use { bitmap.compress(format, quality, it) }
    }

    /** Joins [parent] and [child] with one separator. */
    fun combinePath(parent: String, child: String): String =
        parent.trimEnd('/', File.separatorChar) + File.separator + child.trimStart('/', File.separatorChar)

    /** Copies a file, making the target's folder; false when the source is missing or copy fails. */
    fun copyFile(sourcePath: String, targetPath: String): Boolean = try {
        // copyTo makes missing parent folders and, with overwrite, replaces the target. A source
        // folder is copied only as an empty folder.
        File(sourcePath).copyTo(File(targetPath), overwrite = true)
        true
    } catch (e: Exception) {
        false
    }

    /** Copies a folder's whole tree into the folder [targetPath]; a single file goes into it by its name. */
    fun copyDirectory(sourcePath: String, targetPath: String): Boolean = try {
        val source = File(sourcePath)
        // A file "/a/x.txt" copied to "/b" lands at "/b/x.txt"; a folder "/a" puts its contents
        // straight into "/b". A missing source throws and ends as false.
        source.copyRecursively(if (source.isFile) File(targetPath, source.name) else File(targetPath), overwrite = true)
    } catch (e: Exception) {
        false
    }

    /** Deletes a file or a whole folder; true when nothing is left at [path]. */
    fun delete(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val file = File(path)
        // A missing path counts as deleted. When deleteRecursively leaves part of a folder behind,
        // it returns false.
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
        // Folders and missing files give null before any digest is made.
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
            // "%02x" keeps leading zeros, so each byte gives two digits and the MD5 gives 32
            // characters.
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
        // input is closed even when opening the output fails, and an existing file is overwritten.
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
        // Only the last segment counts, and a leading dot is not an extension: "dir.v1/file" gives
        // "", ".bashrc" gives "", and "a.tar.gz" gives ".gz".
        val name = File(path).name
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(dot) else ""
    }

    /** [file]'s bytes as Base64 (no line breaks), or null when it can't be read. */
    fun getFileContent(file: File): String? = try {
        // The whole file is read into memory before encoding.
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
        // The target path is returned in every case, whether or not a copy happened or succeeded.
        return target.absolutePath
    }

    /** The size in bytes of the file at [path], as text. */
    fun getSizeString(path: String): String = File(path).length().toString()

    /**
     * The local path of the file [uri] names: a file uri's path, or the file a content uri's
     * provider reports (its "_data" column); null when none is known.
     */
    fun getPathFromUri(context: Context, uri: Uri?): String? {
        uri ?: return null
        // A uri without a scheme is taken as a plain path.
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        return try {
            // A provider without a "_data" column gives index -1, so null; a null cursor also ends
            // as null.
            context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex("_data")
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** The local path of the file [uri] names as [getPathFromUri], or "" when none is known. */
    fun getRealPath(context: Context, uri: Uri?): String = getPathFromUri(context, uri).orEmpty()

    /** The extension (without dot) that [uri]'s MIME type has, else its path's; "" when neither tells. */
    fun getUriExtension(context: Context, uri: Uri?): String {
        uri ?: return ""
        val type = getMimeType(context, uri)
        // A known MIME type wins even when the path's extension differs; "image/png" gives "png".
        return type?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: getExtension(uri.path.orEmpty()).removePrefix(".")
    }

    /** The MIME type of [uri]: its provider's for a content uri, else the one its extension names. */
    fun getMimeType(context: Context, uri: Uri?): String? {
        uri ?: return null
        // For a content uri the provider alone decides and may give null. Other schemes go by the
        // lower-cased path extension.
        if (uri.scheme == "content") return context.contentResolver.getType(uri)
        val extension = getExtension(uri.path.orEmpty()).removePrefix(".").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /** Writes [input] (closed afterwards) to the file [path]; false when [input] is null or the copy fails. */
    fun copyStreamToFile(input: InputStream?, path: String): Boolean {
        input ?: return false
        return try {
            // The target's folder is made first, and an existing file is overwritten.
            input.use { File(path).apply { parentFile?.mkdirs() }.outputStream().use { out -> it.copyTo(out) } }
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Writes [input] to the file [path] as [copyStreamToFile]. */
    fun copyFile(input: InputStream?, path: String): Boolean = copyStreamToFile(input, path)

    /** The size in bytes of the file at [path] (0 when there is none). */
    fun getFileSize(path: String?): Long = path?.let { File(it).length() } ?: 0L

    /** Writes [bitmap] to [file] in [format] at [quality]; false when there is no bitmap or the write fails. */
    fun saveBitmapToFile(file: File, bitmap: Bitmap?, format: Bitmap.CompressFormat, quality: Int): Boolean {
        bitmap ?: return false
        return try {
            file.parentFile?.mkdirs()
            // Returns compress's own result, false when the bitmap could not be encoded.
            file.outputStream().use { bitmap.compress(format, quality, it) }
        } catch (e: Exception) {
            false
        }
    }

    /** The suffix of the file name in [path] with its dot (".jpg"); "" when the name has none. */
    fun getFileSuffix(path: String): String =
        File(path).name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }

    /** The authority of the app's file provider: the package name with this suffix. */
    const val FILE_PROVIDER_SUFFIX = ".fileprovider"
}
