package com.syvonix.lib.applet.api.file

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Base64
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.ApiResult
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.maps.base.BaseActivity2 as BaseActivity
import com.syvonix.lib.applet.modules.ext.getMimeType
import com.syvonix.lib.applet.modules.ext.getMimeTypeFromExtension
import com.syvonix.lib.applet.modules.ext.normalizeEncoding
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.media.MediaItem
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.ssl.FinSSLSocketUtil
import com.syvonix.lib.applet.utils.AppFileUtils2
import com.syvonix.lib.applet.utils.FileSizeUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.MediaCopier
import com.syvonix.lib.applet.utils.TaskChain
import com.syvonix.lib.applet.utils.ZipEntryUtils
import com.syvonix.lib.applet.widget.NoticeDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import java.security.MessageDigest
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FileModuleHandler(
        private val context: Context,
        fileModule: SyncApi,
        private val apiListener: ApiListener
) {

    companion object {
    }

    private val usrDirProvider: AppletUsrDirProvider by lazy {
        AppletUsrDirProvider.createByAppConfig(context, apiListener.getAppConfig())
    }

    /**
     * The temp area's write directory. handleChooseFileResult copies picked media here and names
     * each copy tmp_<millis>, which isTempPath later accepts.
     */
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(context, apiListener.getAppConfig())
    }

    /**
     * The store area's write directory. It receives auto-named saves from saveTempFileResult and
     * is listed by getSavedFileList.
     */
    private val storeDirProvider: AppletStoreDirProvider by lazy {
        AppletStoreDirProvider.createByAppConfig(context, apiListener.getAppConfig())
    }

    /**
     * All area checks happen before this call. Callers treat an empty result as an unresolvable
     * path and fail at once, before building a File.
     */
    private fun getLocalPath(filePath: String): String {
        return apiListener.getAppConfig().getLocalFileAbsolutePath(context, filePath)
    }

    /**
     * Appends to an existing usr file. Unlike writeFileResult, it never creates the file or its
     * parent, and it fails with the "no such file" message instead. The encoding defaults to utf8.
     * For example, {"encoding":"ucs2"} resolves to UTF-16LE, while "gbk" resolves to null and
     * returns "invalid coding gbk" without touching the file.
     */
    private fun appendFileResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val data = param.optString("data")
        val encoding = param.optString("encoding", "utf8")

        if (!isUsrPath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val localPath = getLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        return try {
            val file = File(localPath)
            if (!file.exists()) {
                return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
            }
            if (file.isDirectory) {
                return Pair(false, apiFail(event, "illegal operation on a directory, open $filePath"))
            }
            // hex, binary and base64 are turned into raw bytes. binary uses ISO-8859-1 so that
            // each char 0..255 becomes exactly one byte. Every other name is treated as a text
            // charset.
            when (encoding) {
                "hex" -> file.appendBytes(FinSSLSocketUtil.hexToBytes(data))
                "binary" -> file.appendBytes(data.toByteArray(Charsets.ISO_8859_1))
                "base64" -> file.appendBytes(Base64.decode(data, Base64.NO_WRAP))
                else -> {
                    // The early return happens inside the try but before appendText, so a bad
                    // encoding name leaves the file unchanged.
                    val charset = resolveCharset(encoding)
                            ?: return Pair(false, apiFail(event, "invalid coding $encoding"))

                    file.appendText(data, charset)
                }
            }
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // A full disk is recognised only by the IOException message text. Every other
            // exception, including a malformed hex or base64 string, gives the generic fail.
            if (e is IOException) {
                if (e.message?.contains("No space left on device") == true) {
                    return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
                }
            }
            Pair(false, apiFail(event))
        }
    }

    private fun copyFileResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val srcPath = param.optString("srcPath")
        val destPath = param.optString("destPath")

        if (!(isUsrPath(srcPath) || isTempPath(srcPath) || isStorePath(srcPath))) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }

        if (!isUsrPath(destPath)) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }

        // This must run before the delete below. If the paths were equal, deleting the destination
        // would delete the source too, and the copy would then fail.
        if (srcPath == destPath) {
            return Pair(true, apiOk(event))
        }

        val srcLocalPath = getLocalPath(srcPath)
        if (srcLocalPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }
        val srcFile = File(srcLocalPath)

        val destLocalPath = getLocalPath(destPath)
        if (destLocalPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }
        val destFile = File(destLocalPath)

        if (!srcFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, copyFile $srcPath -> $destPath"))
        }
        if (srcFile.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, open $srcPath"))
        }

        val destDirFile = destFile.parentFile
        if (destDirFile == null || !destDirFile.exists() || !destDirFile.isDirectory) {
            return Pair(false, apiFail(event, "no such file or directory, copyFile $srcPath -> $destPath"))
        }

        // File.copyTo without overwrite=true throws if the target exists, so an old destination is
        // removed first.
        if (destFile.exists()) {
            FileUtils.deleteFile(destFile.absolutePath)
        }
        return try {
            srcFile.copyTo(destFile)
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException) {
                if (e.message?.contains("No space left on device") == true) {
                    return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
                }
            }
            Pair(false, apiFail(event))
        }
    }

    private fun listDirResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val dirPath = param.optString("dirPath")

        if (!isUsrPath(dirPath) && !isTempPath(dirPath) && !isStorePath(dirPath) && dirPath != "finfile://usr" && dirPath != "finfile://temp" && dirPath != "finfile://store") {
            return Pair(false, apiFail(event, "permission denied, open $dirPath"))
        }

        val localPath = getLocalPath(dirPath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }
        val file = File(localPath)
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $dirPath"))
        }
        if (!file.isDirectory) {
            return Pair(false, apiFail(event, "not a directory $dirPath"))
        }

        return try {
            val array = JSONArray()
            file.listFiles()?.forEach {
                array.put(it.name)
            }
            val result = apiOk(event)
            result.put("files", array)
            Pair(true, result)
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    /**
     * Returns a descriptor per entry, not the entry data. Each entry that passes checks gets an
     * encoding and a url, and the content is fetched later through that url. Entries that fail get
     * an errMsg under the same key. With an "entries" array, only the listed paths are described.
     * Without one, every file entry in the archive is described.
     */
    private fun readZipResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")

        if (!isUsrPath(filePath) && !isTempPath(filePath) && !isStorePath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val localPath = getLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        val file = File(localPath)

        val zipFile: ZipFile = try {
            ZipFile(file)
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, apiFail(event, "Invalid or unsupported zip format"))
        }

        val resultEntries = JSONObject()

        // Any non-array value, including a missing key, falls through to the whole-archive branch.
        val entries = param.opt("entries")
        if (entries is JSONArray) {
            for (i in 0 until entries.length()) {
                val obj = JSONObject()

                val item = entries.getJSONObject(i)
                val path = item.optString("path")
                // Each listed entry carries its own encoding (default binary), position (default
                // 0) and length. A length of -1 means the whole entry.
                val encoding = item.optString("encoding", "binary")
                val position = item.optInt("position", 0)
                val length = item.optInt("length", -1)

                // If getEntry throws, the entry is skipped and no key for it appears in the
                // result.
                val zipEntry = try {
                    zipFile.getEntry(path)
                } catch (e: Exception) {
                    e.printStackTrace()
                    continue
                }

                // Entries whose names contain "../" and directory entries are dropped without an
                // error. A null entry continues on, so that checkZipEntry can record "no such file
                // or directory" for it.
                if (zipEntry != null && (zipEntry.name == null || zipEntry.name.contains("../") || zipEntry.isDirectory)) {
                    continue
                }

                // This aborts the whole call and discards entries already collected. For example,
                // an entry of 100 bytes asked for with length 200 fails the entire readZip, not
                // just that entry.
                if (zipEntry != null && length > zipEntry.size.toInt()) {
                    return Pair(false, apiFail(event, "readZipEntry:fail the value of \"length\" is out of range"))
                }

                // On failure, checkZipEntry has already written errMsg into obj. The entry is
                // still stored under its path, so callers tell results apart by errMsg versus url.
                if (!checkZipEntry(event, obj, zipEntry, path, position, length)) {
                    // fail
                    resultEntries.put(path, obj)
                } else {
                    obj.put("encoding", encoding)

                    obj.put(
                            "url",
                            StringBuilder()
                                    .append(filePath.replace("finfile://", "https://"))
                                    .append("?_type=finfile")
                                    .append("&event=$event")
                                    .append("&path=$path")
                                    .append("&encoding=$encoding")
                                    .append("&position=$position")
                                    .append("&length=$length")
                    )
                    resultEntries.put(path, obj)
                }
            }
        } else {
            // In this mode one top-level encoding (default binary) applies to every entry.
            val encoding = param.optString("encoding", "binary")
            val emEntries = zipFile.entries()
            while (emEntries.hasMoreElements()) {
                val zipEntry = emEntries.nextElement()
                if (zipEntry.name == null) continue

                if (zipEntry.name.contains("../")) continue

                val obj = JSONObject()

                if (zipEntry.isDirectory) continue

                // With position 0 and length -1, checkZipEntry only applies the 50M size limit,
                // because 0 + (-1) never exceeds a size.
                if (!checkZipEntry(event, obj, zipEntry, zipEntry.name, 0, -1)) {
                    // fail
                    resultEntries.put(zipEntry.name, obj)
                } else {
                    obj.put("encoding", encoding)

                    obj.put(
                            "url",
                            StringBuilder()
                                    .append(filePath.replace("finfile://", "https://"))
                                    .append("?_type=finfile")
                                    .append("&event=$event")
                                    .append("&path=${zipEntry.name}")
                                    .append("&encoding=$encoding")
                                    .append("&position=0")
                                    .append("&length=-1")
                    )
                    resultEntries.put(zipEntry.name, obj)
                }
            }
        }

        // Once the archive has opened, the call reports success even if every entry carries an
        // errMsg.
        val result = apiOk(event)
        result.put("entries", resultEntries)

        return Pair(true, result)
    }

    private fun renameFileResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val oldPath = param.optString("oldPath")
        val newPath = param.optString("newPath")

        if (!isUsrPath(oldPath)) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }

        if (!isUsrPath(newPath)) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }

        val oldLocalPath = getLocalPath(oldPath)
        if (oldLocalPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }
        val oldFile = File(oldLocalPath)

        val newLocalPath = getLocalPath(newPath)
        if (newLocalPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }
        val newFile = File(newLocalPath)

        if (!oldFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, rename $oldPath -> $newPath"))
        }

        val destDirFile = newFile.parentFile
        if (destDirFile == null || !destDirFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, rename $oldPath -> $newPath"))
        }

        if (newFile.exists()) {
            FileUtils.deleteFile(newFile.absolutePath)
        }

        return try {
            oldFile.renameTo(newFile)
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    fun renameFile(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = renameFileResult(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    fun renameFileSync(event: String, param: JSONObject): String {
        return renameFileResult(event, param).second.toString()
    }

    /**
     * The recursive flag is read as a string. optString turns true into "true", and a JSON null
     * becomes "null". "false", "null" and an empty or missing value mean false. Any other
     * non-empty text means true. For example, {"recursive":true} means true, {"recursive":false}
     * means false, and {} means false.
     */
    private fun mkdirResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val dirPath = param.optString("dirPath")
        val optRecursive = param.optString("recursive", "")
        val recursive = when (optRecursive) {
            "false", "null" -> false
            else -> optRecursive.isNotEmpty()
        }

        if (!isUsrPath(dirPath)) {
            return Pair(false, apiFail(event, "permission denied, open $dirPath"))
        }

        val localPath = getLocalPath(dirPath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }
        val file = File(localPath)
        // An existing path fails whether it is a file or a directory, so repeating mkdir on the
        // same path is never a no-op success.
        if (file.exists()) {
            return Pair(false, apiFail(event, "file already exists $dirPath"))
        }

        return try {
            // Recursive mode creates every missing ancestor. Non-recursive mode needs the parent
            // to exist. In both modes a false return from mkdir or mkdirs becomes the generic
            // fail.
            if (recursive) {
                if (file.mkdirs()) Pair(true, apiOk(event)) else Pair(false, apiFail(event))
            } else {
                val parentFile = file.parentFile
                if (parentFile != null && parentFile.exists()) {
                    if (file.mkdir()) Pair(true, apiOk(event)) else Pair(false, apiFail(event))
                } else {
                    Pair(false, apiFail(event, "no such file or directory $dirPath"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    fun mkdirAsync(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = mkdirResult(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    fun mkdirSync(event: String, param: JSONObject): String {
        return mkdirResult(event, param).second.toString()
    }

    private fun saveTempFileResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val tempFilePath = param.optString("tempFilePath")
        if (tempFilePath.isBlank()) {
            return Pair(false, apiFail(event, "tempFilePath is empty"))
        }

        if (!isTempPath(tempFilePath)) {
            return Pair(false, apiFail(event, "it is not a tempFilePath"))
        }

        var filePath = param.optString("filePath")
        var tempFilePathLocal = tempFilePath

        if (tempFilePathLocal.startsWith("finfile://")) {
            tempFilePathLocal =
                    File(AbsAppletDirProvider.convertFinFilePath(context, apiListener.getAppConfig(), tempFilePathLocal)).absolutePath
        } else if (tempFilePathLocal.startsWith("file:")) {
            tempFilePathLocal = tempFilePathLocal.substring(5)
        }

        val tempFile = File(tempFilePathLocal)

        if (TextUtils.isEmpty(tempFilePathLocal) || !tempFile.exists() || !tempFile.isFile) {
            return Pair(false, apiFail(event, "tempFilePath file not exist"))
        }

        var fileName = ""
        val saveFilePath = if (filePath.isEmpty()) {
            val storeDirPath = getStoreDirPath()
            fileName = "store_" +
                    FileUtils.getFileMd5(tempFile) +
                    System.currentTimeMillis() +
                    FileUtils.getExtension(tempFilePathLocal)

            storeDirPath + File.separator + fileName
        } else {
            if (!filePath.startsWith("finfile://usr/") || getLocalPath(filePath).isEmpty()) {
                return Pair(false, apiFail(event, "permission denied, open $filePath"))
            }

            // A trailing slash is trimmed only when something follows the usr prefix. This keeps
            // the substring range below valid.
            if (filePath.endsWith("/") && filePath.length > 14) {
                filePath = filePath.substringBeforeLast("/")
            }
            // 14 为 "finfile://usr/" 的长度
            var pieceFilePath = filePath.substring(
                    14,
                    if (filePath.lastIndexOf("/") > 14) filePath.lastIndexOf("/") else 14
            )
            pieceFilePath = getUsrDirPath() + "/" + pieceFilePath
            val pieceFileDirFile = File(pieceFilePath)
            if (!pieceFileDirFile.exists()) {
                pieceFileDirFile.mkdirs()
            }

            fileName = filePath.substring(filePath.lastIndexOf("/"))
            pieceFilePath + File.separator + fileName
        }

        return if (FileUtils.copyFile(tempFilePathLocal, saveFilePath)) {
            if (File(saveFilePath).exists()) {
                tempFile.delete()
                try {
                    val result = apiOk(event)
                    result.put("savedFilePath", if (filePath.isEmpty()) "finfile://$fileName" else filePath)
                    return Pair(true, result)
                } catch (e: Exception) {
                    // By this point the temp file has already been deleted, so falling through to
                    // the generic fail leaves only the saved copy.
                    FLog.e("FileModuleHandler", "saveFile assemble result exception!")
                }
            }
            Pair(false, apiFail(event))
        } else {
            Pair(false, apiFail(event))
        }
    }

    fun saveTempFileSync(event: String, param: JSONObject): String {
        return saveTempFileResult(event, param).second.toString()
    }

    fun saveFile(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = saveTempFileResult(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Only store-area paths are accepted. A file that is already missing still gets onSuccess, so
     * removing twice is not an error.
     */
    fun removeSavedFile(event: String, param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        if (!isStorePath(filePath)) {
            callback.onFail(apiFail(event, "not a store filePath"))
            return
        }
        val savePath = getLocalPath(filePath)
        val file = File(savePath)
        if (file.exists()) {
            file.delete()
        }
        callback.onSuccess(apiOk(event))
    }

    /**
     * Accepts usr and store paths, but not temp paths. Directories are refused with an unlink
     * message and must go through removeDir instead.
     */
    private fun removeFileResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")

        if (!isUsrPath(filePath) && !isStorePath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val localPath = getLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }
        val file = File(localPath)

        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $filePath"))
        }

        return if (file.isDirectory) {
            Pair(false, apiFail(event, "operation not permitted, unlink $filePath"))
        } else {
            if (file.delete()) {
                Pair(true, apiOk(event))
            } else {
                Pair(true, apiFail(event))
            }
        }
    }

    fun removeFileSync(event: String, param: JSONObject): String {
        return removeFileResult(event, param).second.toString()
    }

    fun removeFile(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = removeFileResult(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Removes a file directly. For a directory, it removes the children first and then the
     * directory itself. Results of child removals are not returned. A child that stays makes the
     * final delete return false, so the call reports a generic fail.
     */
    private fun removeDirResult(event: String, path: String, recursive: Boolean): Pair<Boolean, JSONObject> {
        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }
        val file = File(localPath)

        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }

        return if (file.isFile) {
            val isSuccess = try {
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            if (isSuccess) {
                Pair(true, apiOk(event))
            } else {
                Pair(false, apiFail(event))
            }
        } else if (file.isDirectory) {
            val subFiles = file.listFiles()

            // listFiles returns null on an I/O error. That case counts as empty, so even a
            // non-recursive call goes straight to deleting the directory.
            if (!recursive && subFiles != null && subFiles.isNotEmpty()) {
                return Pair(false, apiFail(event, "directory not empty"))
            }

            subFiles?.forEach {
                removeDirResult(event, it.absolutePath, recursive)
            }

            val isSuccess = try {
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

            if (isSuccess) {
                Pair(true, apiOk(event))
            } else {
                Pair(false, apiFail(event))
            }
        } else {
            Pair(false, apiFail(event))
        }
    }

    fun removeDir(event: String, param: JSONObject, callback: ICallback) {
        val dirPath = param.optString("dirPath")
        val optRecursive = param.optString("recursive", "")
        val recursive = when (optRecursive) {
            "false", "null" -> false
            else -> optRecursive.isNotEmpty()
        }

        if (!isUsrPath(dirPath)) {
            callback.onFail(apiFail(event, "permission denied, open $dirPath"))
            return
        }

        val (success, result) = removeDirResult(event, dirPath, recursive)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * A permission failure is returned straight away as a string through apiFailString, without
     * building a Pair.
     */
    fun removeDirSync(event: String, param: JSONObject): String {
        val dirPath = param.optString("dirPath")
        val optRecursive = param.optString("recursive", "")
        val recursive = when (optRecursive) {
            "false", "null" -> false
            else -> optRecursive.isNotEmpty()
        }

        if (!isUsrPath(dirPath)) {
            return apiFailString(event, "permission denied, open $dirPath")
        }

        return removeDirResult(event, dirPath, recursive).second.toString()
    }

    private fun unzipResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("zipFilePath")
        val targetPath = param.optString("targetPath")

        if (!isUsrPath(filePath) && !isTempPath(filePath) && !isStorePath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, unzip $filePath -> $targetPath"))
        }

        if (!isUsrPath(targetPath) && targetPath != "finfile://usr/" && targetPath != "finfile://usr") {
            return Pair(false, apiFail(event, "permission denied, unzip $filePath -> $targetPath"))
        }

        val fromPath = getLocalPath(filePath)
        val toPath = getLocalPath(targetPath)

        if (fromPath.isEmpty() || toPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        val fromFile = File(fromPath)
        val toFile = File(toPath)

        if (!fromFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, unzip $filePath -> $targetPath"))
        }

        val toDirFile = toFile.parentFile
        if (toDirFile == null || !toDirFile.exists() || !toDirFile.isDirectory) {
            return Pair(false, apiFail(event, "no such file or directory, unzip $filePath -> $targetPath"))
        }

        return try {
            toFile.mkdirs()

            val zipFile = ZipFile(fromFile)
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val zipEntry = entries.nextElement()
                // Names containing "../" are skipped before mapping. ZipEntryUtils.toFile can
                // still throw for an entry, and such entries are skipped too, not treated as
                // fatal.
                if (zipEntry.name == null || zipEntry.name.contains("../")) {
                    continue
                }
                val outFile = try {
                    ZipEntryUtils.toFile(toFile, zipEntry)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    continue
                }
                if (zipEntry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    val inputStream = zipFile.getInputStream(zipEntry)

                    // An archive may list a file without an earlier entry for its directory, so
                    // missing parents are created here.
                    if (outFile.parentFile?.exists() == false) outFile.parentFile?.mkdirs()
                    outFile.createNewFile()

                    val outputStream = FileOutputStream(outFile)
                    // Each entry is read fully into memory before it is written, so memory use
                    // grows with the largest entry.
                    outputStream.write(inputStream.readBytes())
                    outputStream.flush()

                    inputStream.close()
                    outputStream.close()
                }
            }
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // Only a ZipException, whether thrown while opening or while reading, gives the
            // zip-format message. Other I/O errors give the generic fail.
            if (e is ZipException) {
                Pair(false, apiFail(event, "Invalid or unsupported zip format"))
            } else {
                Pair(false, apiFail(event))
            }
        }
    }

    fun unzip(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = unzipResult(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Replaces the whole content of a usr file. Missing parent directories and the file itself are
     * created first. The encoding rules match appendFileResult. Unlike append, an unexpected
     * exception returns its own message as the error text.
     */
    private fun writeFileResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val data = param.optString("data")
        val encoding = param.optString("encoding", "utf8")

        if (!isUsrPath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val localPath = getLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        return try {
            val file = File(localPath)
            // parentFile is null only for a path with no parent part. In that case the call fails
            // with the "no such file" text, not a crash.
            val dir = file.parentFile ?: return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
            if (!dir.exists()) {
                dir.mkdirs()
            }
            if (!dir.isDirectory) {
                return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
            }
            if (file.isDirectory) {
                return Pair(false, apiFail(event, "illegal operation on a directory, open $filePath"))
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            when (encoding) {
                "hex" -> file.writeBytes(FinSSLSocketUtil.hexToBytes(data))
                "binary" -> file.writeBytes(data.toByteArray(Charsets.ISO_8859_1))
                "base64" -> file.writeBytes(Base64.decode(data, Base64.NO_WRAP))
                else -> {
                    val charset = resolveCharset(encoding)
                            ?: return Pair(false, apiFail(event, "invalid coding $encoding"))

                    file.writeText(data, charset)
                }
            }
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException) {
                if (e.message?.contains("No space left on device") == true) {
                    return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
                }
            }
            Pair(false, apiFail(event, e.message ?: "Unknown error"))
        }
    }

    fun writeFileSync(event: String, param: JSONObject): String {
        return writeFileResult(event, param).second.toString()
    }

    fun writeFile(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = writeFileResult(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    fun listDir(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = listDirResult(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * The sync form renames "files" to "data". On failure the object has no "files" key and is
     * returned unchanged.
     */
    fun listDirSync(event: String, param: JSONObject): String {
        val obj = listDirResult(event, param).second
        if (obj.has("files")) {
            obj.put("data", obj.opt("files"))
            obj.remove("files")
        }
        return obj.toString()
    }

    /**
     * doReadFile returns one data field: the text on success or the error message on failure. That
     * field goes either under "data" or into apiFail.
     */
    fun readFileSync(event: String, param: JSONObject): String {
        val successResult = doReadFile(param)
        val result = if (successResult.success) {
            val successObject = apiOk(event)
            successObject.put("data", successResult.data)
            successObject
        } else {
            apiFail(event, successResult.data)
        }
        return result.toString()
    }

    /**
     * Goes to readZipForEngine only when the host is a FinAppHomeActivity whose app service
     * reports a V8 engine. Otherwise it uses readZipResult, which returns url descriptors.
     */
    fun readZip(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = if ((context is FinAppHomeActivity
                    && context.finAppletContainer.appService?.isV8Engine == true
                    )
        ) {
            readZipForEngine(event, param)
        } else {
            readZipResult(event, param)
        }

        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    fun readFileContent(param: JSONObject, callback: ICallback) {
        val file = param.optString("url")
        if (file.isNotEmpty() && (file.startsWith("finfile://usr/")
                        || file.startsWith("finfile://")
                        || file.startsWith("file:")
                )) {
            val filePath = when {
                file.startsWith("finfile://") ->
                    AbsAppletDirProvider.convertFinFilePath(context, apiListener.getAppConfig(), file)
                file.startsWith("file:") ->
                    file.substring(5)
                else ->
                    file
            }
            val localFile = File(filePath)
            val data = FileUtils.getFileContent(localFile)
            if (!data.isNullOrEmpty()) {
                val obj = JSONObject()
                obj.put("data", data)
                callback.onSuccess(obj)
            } else {
                val obj = JSONObject()
                obj.put("errMsg", "fail")
                callback.onFail(obj)
            }
        } else {
            val obj = JSONObject()
            obj.put("errMsg", "url is empty or invalid")
            callback.onFail(obj)
        }
    }

    private fun doReadFile(param: JSONObject): ApiResult {
        val filePath = param.getString("filePath")
        FLog.d("FileModuleHandler", "doReadFile filePath=$filePath")

        val guessLocalFile: File = if (filePath.startsWith("finfile://")) {
            apiListener.getAppConfig().getLocalFile(context, filePath)
        } else if (context is FinAppHomeActivity && AppletCacheManager.isAppletCached(context.getAppId())) {
            apiListener.getAppConfig().getLocalFile(context, filePath)
        } else {
            apiListener.getAppConfig().getMiniAppSourcePendingFile(context, filePath)
        }
        FLog.d("FileModuleHandler", "doReadFile guessLocalFile=${guessLocalFile.absolutePath}")

        if (!guessLocalFile.exists()) {
            return ApiResult("no such file or directory, open $filePath", false)
        }

        val fileSize = guessLocalFile.length().toInt()
        FLog.d("FileModuleHandler", "doReadFile fileSize=$fileSize")
        // The lambda supplies "utf8" as the fallback given to normalizeEncoding.
        val encoding = normalizeEncoding(param.optString("encoding")) { "utf8" }
        val position = param.optDouble("position", 0.0)
        if (position < 0) {
            return ApiResult("the value of \"position\" is out of range", false)
        }
        // A read at the end of the file is refused. This means any read of an empty file fails
        // with the position message, because 0 >= 0.
        if (position >= fileSize) {
            return ApiResult("the value of \"position\" is out of range", false)
        }
        if (position % 1 != 0.0) {
            return ApiResult("the value of \"position\" is out of range", false)
        }

        // Length defaults to the whole file size, not to the remaining bytes. For a 10-byte file
        // with position 4 and no length, 4 + 10 > 10 fails, so a caller giving a position must
        // also give a length.
        val length = param.optDouble("length", fileSize.toDouble())
        if (length <= 0) {
            return ApiResult("the value of \"length\" is out of range", false)
        }
        if (position + length > fileSize) {
            return ApiResult("the value of \"length\" is out of range", false)
        }
        if (length % 1 != 0.0) {
            return ApiResult("the value of \"length\" is out of range", false)
        }

        val data: ByteArray
        try {
            val fileInputStream = FileInputStream(guessLocalFile)
            data = ByteArray(length.toInt())
            if (position > 0) {
                fileInputStream.skip(position.toLong())
            }
            fileInputStream.read(data)
            fileInputStream.close()
        } catch (t: Throwable) {
            t.printStackTrace()
            // The error text is the exception class name followed by its message in parentheses.
            return ApiResult("${t::class.java.name}(${t.localizedMessage})", false)
        }

        val text = when (encoding) {
            "hex" -> FinSSLSocketUtil.bytesToHex(data)
            "binary" -> String(data, Charsets.ISO_8859_1)
            "base64" -> Base64.encodeToString(data, Base64.NO_WRAP)
            else -> {
                // This throw happens outside the try, so an unknown charset name is thrown to the
                // caller instead of being returned as a failed ApiResult.
                val charset = resolveCharset(encoding)
                        ?: throw IllegalCharsetNameException("Unknown charset for encoding($encoding)")

                String(data, charset)
            }
        }

        return ApiResult(text, true)
    }

    fun copyFile(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = copyFileResult(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    fun copyFileSync(event: String, param: JSONObject): String {
        return copyFileResult(event, param).second.toString()
    }

    /**
     * Area paths and the three bare roots are resolved through getLocalFile. Any other path is
     * looked up inside the applet package, in the same way as doReadFile. Only existence is
     * checked, so directories count as accessible.
     */
    private fun accessFileResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("path")
        val file = when {
            (isUsrPath(path)
                    || isTempPath(path)
                    || isStorePath(path)
                    || (path == "finfile://usr"
                    || path == "finfile://temp"
                    || path == "finfile://store")) ->
                apiListener.getAppConfig().getLocalFile(context, path)
            context is FinAppHomeActivity
                    && AppletCacheManager.isAppletCached(context.mFinAppInfo.appId) -> {
                AppFileUtils2.getPendingFile(context, path, context.mAppConfig)
            }
            else -> {
                apiListener.getAppConfig().getMiniAppSourcePendingFile(context, path)
            }
        }
        return when {
            !file.exists() -> {
                Pair(false, apiFail(event, "no such file or directory $path"))
            }
            file.exists() -> {
                Pair(true, apiOk(event))
            }
            else -> {
                Pair(false, apiFail(event, "no such file or directory $path"))
            }
        }
    }

    fun accessFileAsync(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = accessFileResult(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    fun accessFileSync(event: String, param: JSONObject): String {
        return accessFileResult(event, param).second.toString()
    }

    /**
     * Reads entry bytes and injects them into the host's J2V8 engine under the caller's id, so the
     * script side can match the data to its request. The returned JSON holds only each entry's
     * encoding or errMsg. When the context is not a FinAppHomeActivity, nothing is read and the
     * call succeeds with an empty entries object.
     */
    private fun readZipForEngine(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")

        if (!isUsrPath(filePath) && !isTempPath(filePath) && !isStorePath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val localPath = getLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        val encoding = param.optString("encoding")
        val file = File(localPath)

        val zipFile: ZipFile = try {
            ZipFile(file)
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, apiFail(event, "Invalid or unsupported zip format"))
        }

        val resultEntries = JSONObject()

        val entries = param.opt("entries")
        val id = param.optString("id")
        if (context is FinAppHomeActivity) {
            val engine = context.finAppletContainer.appService!!
                    .getJsEngine() as J2V8Engine
            if (entries is JSONArray) {
                val arrayData = mutableListOf<Triple<String, Any, String>>()
                val error = fillZipEntryTriples(
                        resultEntries,
                        event,
                        arrayData,
                        zipFile,
                        encoding,
                        entries
                )
                // A length-out-of-range error is returned before injectArrayBufferTriple runs, so
                // the engine receives nothing for that request.
                if (error.isNotEmpty()) {
                    return Pair(false, apiFail(event, error))
                }
                // Each triple is (entry path, encoded data, encoding), so every listed entry can
                // carry its own encoding.
                engine.injectArrayBufferTriple("readZipEntry", arrayData, id)
            } else {
                val arrayData = mutableMapOf<String, Any>()
                val encoding = param.optString("encoding", "binary")
                fillZipEntries(
                        resultEntries,
                        event,
                        arrayData,
                        zipFile,
                        encoding
                )
                // In whole-archive mode the data is a path-to-data map with one shared encoding,
                // which is passed alongside it.
                engine.injectArrayBufferMap("readZipEntry", arrayData, encoding, id)
            }
        }

        val result = apiOk(event)
        result.put("entries", resultEntries)

        return Pair(true, result)
    }

    /**
     * Reads every file entry whole, in 1 KB chunks, into an array sized from the entry's declared
     * size. It adds the encoded data to arrayData and the encoding, or the errMsg, to obj under
     * the entry name. checkZipEntry rejects entries over 50M before the array is allocated.
     */
    private fun fillZipEntries(
            obj: JSONObject,
            event: String,
            arrayData: MutableMap<String, Any>,
            file: ZipFile,
            encoding: String
    ) {
        val entries = file.entries()
        while (entries.hasMoreElements()) {
            val zipEntry = entries.nextElement()
            val item = JSONObject()
            if (zipEntry.name == null || zipEntry.name.contains("../")) {
                continue
            }
            if (!zipEntry.isDirectory) {

                if (!checkZipEntry(event, item, zipEntry, zipEntry.name, 0, -1)) {
                    // fail
                    obj.put(zipEntry.name, item)
                } else {
                    val inputStream = file.getInputStream(zipEntry)
                    val data = ByteArray(zipEntry.size.toInt())
                    val buffer = ByteArray(1024)
                    var length = 0
                    var position = 0
                    while (length != -1) {
                        length = inputStream.read(buffer)
                        if (length != -1) {
                            System.arraycopy(buffer, 0, data, position, length)
                            position += length
                        }
                    }
                    inputStream.close()
                    item.put("encoding", encoding)
                    val encodeData = encodeEntry(data, encoding)
                    arrayData[zipEntry.name] = encodeData
                    obj.put(zipEntry.name, item)
                }

            }
        }
    }

    /**
     * Returns an empty string on success, or an error text that aborts the whole request. Each
     * listed entry uses its own encoding, defaulting to binary. Missing entries and entries out of
     * range are recorded in obj with an errMsg and are not added to arrayData.
     */
    private fun fillZipEntryTriples(
            obj: JSONObject,
            event: String,
            arrayData: MutableList<Triple<String, Any, String>>,
            file: ZipFile,
            encoding: String,
            entries: JSONArray
    ): String {
        for (i in 0 until entries.length()) {
            val item = JSONObject()

            val zip = entries.getJSONObject(i)
            val path = zip.optString("path")
            val encoding = zip.optString("encoding", "binary")
            val position = zip.optInt("position", 0)
            val zipEntry = try {
                file.getEntry(path)
            } catch (e: Exception) {
                e.printStackTrace()
                continue
            }

            // Directory entries are skipped. A null entry goes on to checkZipEntry, which records
            // it as missing.
            if (zipEntry == null || !zipEntry.isDirectory) {

                var length = zip.optInt("length", -1)

                if (zipEntry != null && length > zipEntry.size.toInt()) {
                    return "readZipEntry:fail the value of \"length\" is out of range"
                }

                if (!checkZipEntry(event, item, zipEntry, path, position, length)) {
                    // fail
                    obj.put(path, item)
                } else {
                    // A length of -1 becomes the entry size. When position plus length then goes
                    // past the end, the formula works out to size minus position. For example,
                    // size 100, position 30 and length -1 give length 100, then 130 > 100, and the
                    // final length is 100 - 30 = 70.
                    val entrySize = zipEntry.size.toInt()
                    if (length == -1) {
                        length = entrySize
                    }
                    if (position + length > entrySize) {
                        length = entrySize - ((position + length) - entrySize)
                    }
                    val inputStream = file.getInputStream(zipEntry)
                    val data = ByteArray(length)
                    val buffer = ByteArray(1024)
                    var read = 0
                    var offset = 0
                    // After skipping to the position, each read asks for no more than the bytes
                    // still needed. The loop ends on end of stream or once length bytes have been
                    // copied.
                    inputStream.skip(position.toLong())
                    while (read != -1 && offset < length) {
                        read = if (length - offset > buffer.size) {
                            inputStream.read(buffer, 0, buffer.size)
                        } else {
                            inputStream.read(buffer, 0, length - offset)
                        }
                        if (read != -1) {
                            System.arraycopy(buffer, 0, data, offset, read)
                            offset += read
                        }
                    }
                    inputStream.close()
                    val encodeData = encodeEntry(data, encoding)
                    item.put("encoding", encoding)
                    obj.put(path, item)
                    arrayData.add(Triple(path, encodeData, encoding))
                }

            }
        }
        return ""
    }

    /**
     * binary keeps the raw ByteArray so the engine receives bytes. Other encodings give a String.
     * An unknown charset gives an empty string here, whereas doReadFile throws for one.
     */
    private fun encodeEntry(data: ByteArray, encoding: String): Any {
        return when (encoding) {
            "binary" -> data
            "hex" -> FinSSLSocketUtil.bytesToHex(data)
            "base64" -> Base64.encodeToString(data, Base64.NO_WRAP)
            else -> {
                val charset = FinFileResourceUtil.getCharset(encoding)
                if (charset != null) String(data, charset) else ""
            }
        }
    }

    /**
     * 校验压缩包条目是否存在、读取范围是否合法（单次读取不超过50M），不合法时把错误信息写入obj
     */
    private fun checkZipEntry(
            event: String,
            obj: JSONObject,
            zipEntry: ZipEntry?,
            path: String,
            position: Int,
            length: Int
    ): Boolean {
        if (zipEntry == null) {
            obj.put("errMsg", "$event:fail no such file or directory, open $path")
            return false
        }
        // A length of -1 means the whole entry, so the entry's own size is tested instead.
        // 52428800 is 50 × 1024 × 1024 bytes.
        if (length > 52428800 || (length == -1 && zipEntry.size > 52428800)) {
            obj.put("errMsg", "$event:fail the data read is greater than 50M, open $path")
            return false
        }
        // With length -1 this tests position - 1 > size. A whole-entry read therefore passes for
        // any position up to size + 1.
        if (position + length > zipEntry.size) {
            obj.put("errMsg", "$event:fail the value of \"length\" is out of range, open $path")
            return false
        }
        return true
    }

    private fun isUsrPath(path: String): Boolean {
        return path.startsWith("finfile://usr/")
    }

    private fun isStorePath(path: String): Boolean {
        return path.startsWith("finfile://store/")
                || path.startsWith("finfile://store_")
    }

    private fun isTempPath(path: String): Boolean {
        return path.startsWith("finfile://temp/")
                || path.startsWith("finfile://tmp_")
    }

    /**
     * Reads the file named by filePath with the same resolution and range rules as readFileSync,
     * run as a TaskChain tied to the host activity. The cast throws ClassCastException when the
     * context is not a BaseActivity.
     */
    fun chooseMessageFile(event: String, param: JSONObject, callback: ICallback) {
        val builder = TaskChain.of(param) { _, input -> doReadFile(input) }
                .onResult { result ->
                    if (result.success) {
                        val successObject = apiOk(event)
                        successObject.put("data", result.data)
                        callback.onSuccess(successObject)
                    } else {
                        callback.onFail(apiFail(event, result.data))
                    }
                }
        builder.withActivity(context as BaseActivity).start()
    }

    /**
     * Opens a local file in an external viewer. When the resolved path is missing, every "store"
     * in it is replaced with "temp" and that path is tried once. onSuccess(null) fires once the
     * chooser has been launched, not when a viewer opens the file.
     */
    fun openDocument(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        if (filePath.isBlank()) {
            callback.onFail(apiFail("openDocument", "invalid data"))
            return
        }
        val fileType = param.optString("fileType")
        var savePath = getLocalPath(filePath)

        if (!File(savePath).exists()) {
            savePath = savePath.replace("store", "temp")
            if (!File(savePath).exists()) {
                callback.onFail(apiFail("openDocument", "invalid data"))
                return
            }
        }
        openFile(File(savePath), getMimeTypeFromExtension(fileType))
        callback.onSuccess(null)
    }

    /**
     * FileUtils.getUriForFile supplies the uri, and the read grant lets the chosen app open it.
     * NEW_TASK is needed because context may not be an Activity. Without a MIME type from
     * fileType, the type is worked out from the file.
     */
    private fun openFile(file: File, mimeType: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = FileUtils.getUriForFile(context, file)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(uri, mimeType ?: getMimeType(file))
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.fin_applet_open_file)))
    }

    private fun getStoreDirPath(): String {
        return storeDirProvider.getDirForWrite().absolutePath
    }

    fun getSavedFileList(callback: ICallback) {
        val list = getStoreDirPath()
        val dirFile = File(list)
        val obj = JSONObject()
        val fileList = JSONArray()
        val files = dirFile.listFiles()
        if (files != null) {
            for (file in files.filter { it.isFile }) {
                val filePath = toFinFilePath(file)
                val size = FileSizeUtils.getSize(file)
                val createTime = file.lastModified() / 1000
                fileList.put(
                        JSONObject()
                                .put("filePath", filePath)
                                .put("size", size)
                                .put("createTime", createTime)
                )
            }
        }
        try {
            obj.put("fileList", fileList)
            callback.onSuccess(obj)
        } catch (e: JSONException) {
            FLog.e("FileModuleHandler", "getSavedFileList assemble result exception!")
            callback.onFail()
        }
    }

    private fun toFinFilePath(file: File): String {
        return "finfile://" + file.name
    }

    /**
     * No area check is made. For a missing file, lastModified returns 0, so createTime comes out
     * as 0 instead of an error.
     */
    fun getSavedFileInfo(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")

        if (!TextUtils.isEmpty(filePath)) {
            val savePath = getLocalPath(filePath)
            try {
                val size = FileSizeUtils.getSize(File(savePath))
                val createTime = File(savePath).lastModified() / 1000
                val obj = JSONObject()
                obj.put("size", size)
                obj.put("createTime", createTime)
                callback.onSuccess(obj)
            } catch (e: Exception) {
                FLog.e("FileModuleHandler", "getSavedFileInfo assemble result exception!")
                callback.onFail()
            }
        } else {
            callback.onFail()
        }
    }

    /**
     * The digest algorithm defaults to md5 when blank and is otherwise passed to
     * MessageDigest.getInstance as given. An unsupported name makes getInstance throw inside the
     * task, which is handled by the onError branch. The whole file is read into memory to hash it,
     * and the digest is returned as hex.
     */
    fun getFileInfo(event: String, param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        val digestAlgorithm = param.optString("digestAlgorithm").run {
            if (isNullOrBlank()) {
                "md5"
            } else {
                this
            }
        }

        if (!TextUtils.isEmpty(filePath)) {
            val savePath = getLocalPath(filePath)
            val file = File(savePath)
            if (file.exists()) {
                TaskChain.of {
                    val digest = MessageDigest.getInstance(digestAlgorithm).digest(file.readBytes())
                    JSONObject()
                            .put("size", FileSizeUtils.getSize(file))
                            .put("digest", FinSSLSocketUtil.bytesToHex(digest))
                }
                        .onResult { result -> callback.onSuccess(result) }
                        .onError { callback.onFail(apiFail(event)) }
                        .start()
            } else {
                callback.onFail(apiFail(event, "no such file or directory $filePath"))
            }
        } else {
            callback.onFail()
        }
    }

    /**
     * Launches the system content picker. maxCount is stored for onActivityResult and defaults to
     * 100. Multiple selection is enabled only when the count is above 1. Extension filters apply
     * only to type "file". Without an Activity context the call fails at once.
     */
    fun chooseFile(event: String, param: JSONObject, callback: ICallback) {
        if (context is Activity) {
            maxCount = param.optInt("count", 100)
            val type = param.optString("type")
            val extension = param.optJSONArray("extension")
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
            //根据需求选择的类型，决定Intent.type的类型
            intent.type = when (type) {
                "all" -> "*/*"
                "file" -> "application/*"
                "image" -> "image/*"
                "video" -> "video/*"
                else -> "*/*"
            }
            if (type == "file" && extension != null && extension.length() > 0) {
                if (extension.length() == 1) {
                    intent.type = getMimeTypeFromExtension(extension.getString(0))
                            ?: "*/*"
                } else {
                    intent.type = "*/*"
                    val mimeTypes = MutableList(extension.length()) {
                        extension.getString(it)
                    }
                    val collection: MutableCollection<String> = ArrayList()
                    for (string in mimeTypes) {
                        getMimeTypeFromExtension(string)?.let { collection.add(it) }
                    }
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, collection.toTypedArray())
                }
            }

            // The intent carries no count limit. So a non-cancellable notice shows maxCount first,
            // the picker opens only when confirm is pressed, and extra picks are trimmed later by
            // take(maxCount).
            if (maxCount > 1) {
                val noticeDialog = NoticeDialog(context)

                noticeDialog.setCancelable(false)
                noticeDialog.setCanceledOnTouchOutside(false)
                noticeDialog.setTitleText(context.getString(R.string.finapplet_choose_file_count_notice_title))
                noticeDialog.setMessageText(
                        context.getString(
                                R.string.finapplet_choose_file_count_notice,
                                maxCount
                        ),
                        false,
                        ""
                )
                noticeDialog.prepare()
                noticeDialog.setConfirmButton(
                        context.getString(R.string.fin_applet_confirm),
                        object : NoticeDialog.WidgetListener {
                            override fun onConfirm(content: String?, isOpen: Boolean) {
                                try {
                                    // Request code 0x01 must match the check in onActivityResult,
                                    // or the result is ignored.
                                    context.startActivityForResult(intent, 0x01)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    callback.onFail(apiFail(event))
                                }
                            }
                        })
                noticeDialog.show()
            } else {
                try {
                    context.startActivityForResult(intent, 0x01)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail(apiFail(event))
                }
            }
        } else {
            callback.onFail(apiFail(event))
        }
    }

    /**
     * A single thread copies picked media in order, off the thread that delivers the activity
     * result.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Written by chooseFile and read on the executor thread. A value of 0 or less means no
     * trimming.
     */
    private var maxCount = 0

    /**
     * Only request code 0x01 is handled, and other codes never invoke the callback. Picked items
     * come from the intent or, failing that, from its extras bundle. A cancelled picker ends with
     * cancelAsFail.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode == 0x01) {
            if (resultCode == Activity.RESULT_OK) {
                var mediaItems = MediaItem.fromIntent(data)
                if (mediaItems == null || mediaItems.isEmpty()) {
                    mediaItems = MediaItem.fromBundle(data?.extras)
                }
                val uris = MediaItem.resolveUris(context, mediaItems)
                executor.execute {
                    val selectUris = if (maxCount > 0) uris.take(maxCount) else uris
                    handleChooseFileResult(selectUris, callback)
                }
            } else {
                callback.cancelAsFail()
            }
        }
    }

    private fun handleChooseFileResult(list: List<MediaItem>, callback: ICallback) {
        try {
            val obj = JSONObject()
            val files = JSONArray()

            for (mediaItem in list) {
                val mimeType = mediaItem.mimeType(context)
                val type = when {
                    mimeType?.startsWith("image") == true -> {
                        "image"
                    }
                    mimeType?.startsWith("video") == true -> {
                        "video"
                    }
                    else -> {
                        "file"
                    }
                }
                val savedFile = MediaCopier.copy(context, mediaItem.uri(), mimeType)

                var fileName = "tmp_" + System.currentTimeMillis()
                // When the MIME map has no extension, the part after "/" is used instead. For
                // example, application/x-foo gives the name tmp_<millis>.x-foo.
                var extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                if (extension.isNullOrBlank()) {
                    // 取不到扩展名时使用mimeType中"/"之后的部分
                    if (null != mimeType)
                        mimeType.lastIndexOf("/").takeIf { it >= 0 }?.let {
                            extension = mimeType.substring(it + 1)
                        }
                }
                if (!extension.isNullOrBlank()) {
                    fileName += ".$extension"
                }
                val savePath = FileUtils.buildSavePath(savedFile?.path, tempDirProvider.getDirForWrite().absolutePath, fileName, mimeType)
                val file = File(savePath)
                val exists = file.exists()
                FLog.e("FileModuleHandler", "handleChooseFileResult savedFile exists : $exists")
                if (exists) {
                    val item = JSONObject()
                    item.put("path", "finfile://$fileName")
                    // The size is stored as the string from FileUtils.getSizeString, not as a
                    // number. The time is in milliseconds, not seconds as in getSavedFileList.
                    item.put("size", FileUtils.getSizeString(savePath))
                    item.put("name", mediaItem.name(context))
                    item.put("type", type)
                    item.put("time", file.lastModified())
                    files.put(item)
                } else {
                    context.runOnUiThread { callback.onFail() }
                    return
                }
            }
            obj.put("tempFiles", files)
            FLog.d("FileModuleHandler", "handleMessageFileResult : $files")
            context.runOnUiThread { callback.onSuccess(obj) }
        } catch (e: Exception) {
            FLog.e("FileModuleHandler", "handleChooseFileResult : ${e.localizedMessage}")
            context.runOnUiThread { callback.onFail() }
        }
    }

    fun appendFile(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = appendFileResult(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    fun appendFileSync(event: String, param: JSONObject): String {
        return appendFileResult(event, param).second.toString()
    }

    private fun getUsrDirPath(): String {
        return usrDirProvider.getDirForWrite().absolutePath
    }

    /**
     * 返回编码名对应的Charset，不支持的编码返回null
     *
     * @param charsetName
     * @return
     */
    private fun resolveCharset(charsetName: String): Charset? {
        // latin1, utf8 and ascii are names that Charset.forName accepts for ISO-8859-1, UTF-8 and
        // US-ASCII. Four spellings map to UTF-16LE. Any other name, including utf16 without an
        // endianness, returns null.
        return when (charsetName) {
            "latin1",
            "utf8",
            "ascii",
            "utf-8" -> Charset.forName(charsetName)

            "utf16le",
            "ucs2",
            "ucs-2",
            "utf-16le" -> Charsets.UTF_16LE

            else -> null
        }
    }

}
