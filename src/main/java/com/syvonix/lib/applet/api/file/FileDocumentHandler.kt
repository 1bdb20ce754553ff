package com.syvonix.lib.applet.api.file

import android.content.Context
import android.util.Base64
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.ext.normalizeEncoding
import com.syvonix.lib.applet.ssl.FinSSLSocketUtil
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import org.json.JSONObject

/**
 * The applet's file-descriptor calls: [open] gives an "fd" for a file of the applet's folders
 * ("finfile://usr/…" to write; "temp" and "store" files too to read), which [read], [write],
 * [fstat], [ftruncate] and [close] take; [stat] and [truncate] take a path. Each answers as JSON
 * text (the sync form) or through the callback. Data is text in the call's "encoding" ("utf8" by
 * default for write, "base64" for read, as the bytes of an ArrayBuffer travel; "hex", "binary"
 * and the text encodings too).
 */
class FileDocumentHandler(
    private val context: Context,
    private val apiListener: ApiListener
) {

    /** An open file: what its open flag lets it do. */
    private class OpenFile(
        val path: String,
        val file: RandomAccessFile,
        val readable: Boolean,
        val writable: Boolean,
        val append: Boolean
    )

    /**
     * Guarded by its own lock in every access, together with nextFd, so concurrent opens never
     * share an fd.
     */
    private val openFiles = HashMap<String, OpenFile>()
    /**
     * Only ever incremented, so the fds run "1", "2", "3" and so on, and a closed fd's number is
     * never handed out again.
     */
    private var nextFd = 1

    /**
     * Maps a finfile path to a local absolute path through the app config; an empty result is
     * treated as having no file.
     */
    private fun getLocalPath(filePath: String): String =
        apiListener.getAppConfig().getLocalFileAbsolutePath(context, filePath)

    private fun isUsrPath(path: String) = path.startsWith("finfile://usr/")

    /**
     * The read-only prefixes are added on top of the usr one, so any path that may be written may
     * also be read.
     */
    private fun isReadablePath(path: String) = isUsrPath(path)
            || path.startsWith("finfile://temp/") || path.startsWith("finfile://tmp_")
            || path.startsWith("finfile://store/") || path.startsWith("finfile://store_")

    /**
     * Only the three bare root folders, which stat accepts as well as the readable paths.
     */
    private fun isDirPath(path: String) =
        path == "finfile://usr" || path == "finfile://temp" || path == "finfile://store"

    /**
     * Turns a result pair into exactly one callback call, onSuccess or onFail, with the same JSON.
     */
    private fun answer(result: Pair<Boolean, JSONObject>, callback: ICallback) {
        if (result.first) callback.onSuccess(result.second) else callback.onFail(result.second)
    }

    /**
     * Opens "filePath" with "flag" (node's: "r" by default, "r+", "w", "w+", "wx", "wx+", "a",
     * "a+", "ax", "ax+", "as", "as+"); answers its "fd".
     */
    private fun openResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val flag = param.optString("flag").ifEmpty { "r" }
        // Traces: "r" is read-only; "r+" reads and writes; "w" writes only and truncates; "a+"
        // reads and appends; "wx" writes only and fails if the file exists.
        val readable = flag.startsWith("r") || flag.endsWith("+")
        val writable = !flag.startsWith("r") || flag.endsWith("+")
        val create = !flag.startsWith("r")
        val exclusive = flag.contains("x")
        val truncate = flag.startsWith("w")
        // Checked after the booleans are derived; they go unused when the flag is rejected.
        if (flag !in FLAGS) {
            return Pair(false, apiFail(event, "invalid flag $flag"))
        }
        // The path check depends on the mode: any writable flag needs a usr path, while read-only
        // opens also accept temp and store paths.
        if (!(if (writable) isUsrPath(filePath) else isReadablePath(filePath))) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }
        val localPath = getLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }
        val file = File(localPath)
        if (file.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, open $filePath"))
        }
        // "x" flags refuse an existing file before anything is opened.
        if (file.exists() && exclusive) {
            return Pair(false, apiFail(event, "file already exists, open $filePath"))
        }
        // Opening "rw" would create a missing file, so this check runs first. A non-creating "r"
        // or "r+" flag, or a missing parent folder, rejects it here.
        if (!file.exists() && (!create || file.parentFile?.isDirectory != true)) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        return try {
            val raf = RandomAccessFile(file, if (writable) "rw" else "r")
            // For "w" flags only, the existing contents are dropped right after opening.
            if (truncate) raf.setLength(0)
            val fd = synchronized(openFiles) {
                (nextFd++).toString().also {
                    // append is kept per fd because every write on an "a" flag goes to the current
                    // end of the file.
                    openFiles[it] = OpenFile(filePath, raf, readable, writable, flag.startsWith("a"))
                }
            }
            Pair(true, apiOk(event).put("fd", fd))
        } catch (e: IOException) {
            Pair(false, apiFail(event, e.message ?: "open $filePath"))
        }
    }

    private fun openFile(param: JSONObject): OpenFile? =
        synchronized(openFiles) { openFiles[param.optString("fd")] }

    private fun closeResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // The fd is removed before closing, so it becomes invalid even if close throws.
        val open = synchronized(openFiles) { openFiles.remove(param.optString("fd")) }
            ?: return Pair(false, apiFail(event, "bad file descriptor"))
        return try {
            open.file.close()
            Pair(true, apiOk(event))
        } catch (e: IOException) {
            Pair(false, apiFail(event, e.message ?: "close ${open.path}"))
        }
    }

    /** Unix-style stats of [file]: "mode" (type and permission bits), "size", times in seconds. */
    private fun stats(file: File): JSONObject {
        // Worked case: a readable, writable regular file gives 0x8000 | 0444 | 0200, which is
        // 33188. A readable folder also gets the 0111 execute bits.
        var mode = if (file.isDirectory) S_IFDIR else S_IFREG
        if (file.canRead()) mode = mode or 0b100_100_100
        if (file.canWrite()) mode = mode or 0b010_000_000
        if (file.isDirectory) mode = mode or 0b001_001_001
        // File offers only a modification time, so both times carry it, turned from milliseconds
        // to whole seconds.
        val time = file.lastModified() / 1000
        return JSONObject()
            .put("mode", mode)
            .put("size", if (file.isDirectory) 0 else file.length())
            .put("lastAccessedTime", time)
            .put("lastModifiedTime", time)
    }

    private fun fstatResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val open = openFile(param) ?: return Pair(false, apiFail(event, "bad file descriptor"))
        // Looks the local path up again from the fd's stored finfile path, so the stats are those
        // of whatever is at that path now.
        return Pair(true, apiOk(event).put("stats", stats(File(getLocalPath(open.path)))))
    }

    /**
     * The stats of "path"; with "recursive" on a folder, an object of the stats of the folder
     * ("/") and of everything under it, by their paths below it ("/a/b.txt").
     */
    private fun statResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("path")
        val recursive = param.optBoolean("recursive", false)
        if (!isReadablePath(path) && !isDirPath(path)) {
            return Pair(false, apiFail(event, "permission denied, open $path"))
        }
        val localPath = getLocalPath(path)
        val file = File(localPath)
        if (localPath.isEmpty() || !file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }
        // A plain file, or a call without recursive, gets a single stats object instead of the
        // path-keyed map.
        if (!recursive || !file.isDirectory) {
            return Pair(true, apiOk(event).put("stats", stats(file)))
        }
        val all = JSONObject()
        file.walkTopDown().forEach {
            // walkTopDown starts with the folder itself, whose empty relative path gives the key
            // "/"; separators are always "/".
            all.put("/" + it.relativeTo(file).invariantSeparatorsPath, stats(it))
        }
        return Pair(true, apiOk(event).put("stats", all))
    }

    /** Cuts (or pads with zeros) [file] to "length" bytes (0 by default). */
    private fun truncateTo(event: String, file: RandomAccessFile, param: JSONObject): Pair<Boolean, JSONObject> {
        // A missing "length" empties the file.
        val length = param.optLong("length", 0)
        if (length < 0) {
            return Pair(false, apiFail(event, "the value of \"length\" is out of range"))
        }
        file.setLength(length)
        return Pair(true, apiOk(event))
    }

    private fun truncateResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        // Only usr files may be truncated by path, the same rule as opening for write.
        if (!isUsrPath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }
        val file = File(getLocalPath(filePath))
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        if (file.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, open $filePath"))
        }
        return try {
            // use closes this short-lived handle even when truncateTo returns early or throws.
            RandomAccessFile(file, "rw").use { truncateTo(event, it, param) }
        } catch (e: IOException) {
            Pair(false, apiFail(event, e.message ?: "truncate $filePath"))
        }
    }

    private fun ftruncateResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val open = openFile(param) ?: return Pair(false, apiFail(event, "bad file descriptor"))
        // Same answer as for an unknown fd, so truncating through a read-only fd such as "r" fails
        // as a bad descriptor.
        if (!open.writable) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        }
        return try {
            truncateTo(event, open.file, param)
        } catch (e: IOException) {
            Pair(false, apiFail(event, e.message ?: "ftruncate ${open.path}"))
        }
    }

    /**
     * Returns null for an encoding with no known charset, which the caller reports as "invalid
     * coding"; binary maps each char 0–255 to one byte.
     */
    private fun decode(data: String, encoding: String): ByteArray? = when (encoding) {
        "hex" -> FinSSLSocketUtil.hexToBytes(data)
        "binary" -> data.toByteArray(Charsets.ISO_8859_1)
        "base64" -> Base64.decode(data, Base64.NO_WRAP)
        else -> FinFileResourceUtil.getCharset(encoding)?.let { data.toByteArray(it) }
    }

    /**
     * The mirror of decode with the same encodings; null again means the charset is unknown.
     */
    private fun encode(data: ByteArray, encoding: String): String? = when (encoding) {
        "hex" -> FinSSLSocketUtil.bytesToHex(data)
        "binary" -> String(data, Charsets.ISO_8859_1)
        "base64" -> Base64.encodeToString(data, Base64.NO_WRAP)
        else -> FinFileResourceUtil.getCharset(encoding)?.let { String(data, it) }
    }

    /**
     * Writes "data" (from byte "offset", "length" bytes: all by default) at file "position" (at
     * the current one when absent, at the end for an append flag); answers "bytesWritten".
     */
    private fun writeResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val open = openFile(param) ?: return Pair(false, apiFail(event, "bad file descriptor"))
        if (!open.writable) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        }
        val encoding = normalizeEncoding(param.optString("encoding")) { "utf8" }
        val bytes = decode(param.optString("data"), encoding)
            ?: return Pair(false, apiFail(event, "invalid coding $encoding"))
        val offset = param.optInt("offset", 0)
        // The default is computed before offset is checked. An offset past the end makes it
        // negative, but the offset check below rejects that first.
        val length = param.optInt("length", bytes.size - offset)
        if (offset < 0 || offset > bytes.size) {
            return Pair(false, apiFail(event, "the value of \"offset\" is out of range"))
        }
        // Example: "hello" in utf8 is 5 bytes. Offset 1 with no length writes "ello" (4 bytes),
        // while offset 2 with length 4 fails, since 6 > 5.
        if (length < 0 || offset + length > bytes.size) {
            return Pair(false, apiFail(event, "the value of \"length\" is out of range"))
        }
        return try {
            when {
                // An append flag ignores "position", and each write lands at the end as it is at
                // that moment.
                open.append -> open.file.seek(open.file.length())
                param.has("position") -> open.file.seek(param.optLong("position"))
            }
            open.file.write(bytes, offset, length)
            Pair(true, apiOk(event).put("bytesWritten", length))
        } catch (e: IOException) {
            // A full device is reported as the storage limit rather than with the raw IO message.
            if (e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
            }
            Pair(false, apiFail(event, e.message ?: "write ${open.path}"))
        }
    }

    /**
     * Reads "length" bytes (to the end by default) from file "position" (the current one when
     * absent); answers "bytesRead" and the bytes as "data".
     */
    private fun readResult(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val open = openFile(param) ?: return Pair(false, apiFail(event, "bad file descriptor"))
        if (!open.readable) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        }
        val encoding = normalizeEncoding(param.optString("encoding")) { "base64" }
        return try {
            // Seeking changes the shared file pointer, so a later read or write without "position"
            // goes on from here.
            if (param.has("position")) {
                open.file.seek(param.optLong("position"))
            }
            // Seeking past the end is allowed, which can leave the pointer beyond the length;
            // coercing to zero then yields an empty read.
            val remaining = (open.file.length() - open.file.filePointer).coerceAtLeast(0)
            val length = param.optLong("length", remaining)
            if (length < 0) {
                return Pair(false, apiFail(event, "the value of \"length\" is out of range"))
            }
            // Example: a 10-byte file read at position 4 with length 100 gives a 6-byte buffer.
            // The buffer never exceeds what remains, so readFully does not hit the end.
            val buffer = ByteArray(minOf(length, remaining).toInt())
            open.file.readFully(buffer)
            val data = encode(buffer, encoding) ?: return Pair(false, apiFail(event, "invalid coding $encoding"))
            Pair(true, apiOk(event).put("bytesRead", buffer.size).put("data", data))
        } catch (e: IOException) {
            Pair(false, apiFail(event, e.message ?: "read ${open.path}"))
        }
    }

    /**
     * The sync forms return the JSON text for failure as well as success, so only that object's
     * content tells the two apart.
     */
    fun open(event: String, param: JSONObject): String = openResult(event, param).second.toString()

    fun open(event: String, param: JSONObject, callback: ICallback) = answer(openResult(event, param), callback)

    fun close(event: String, param: JSONObject): String = closeResult(event, param).second.toString()

    fun close(event: String, param: JSONObject, callback: ICallback) = answer(closeResult(event, param), callback)

    fun fstat(event: String, param: JSONObject): String = fstatResult(event, param).second.toString()

    fun fstat(event: String, param: JSONObject, callback: ICallback) = answer(fstatResult(event, param), callback)

    fun stat(event: String, param: JSONObject): String = statResult(event, param).second.toString()

    fun stat(event: String, param: JSONObject, callback: ICallback) = answer(statResult(event, param), callback)

    fun truncate(event: String, param: JSONObject): String = truncateResult(event, param).second.toString()

    fun truncate(event: String, param: JSONObject, callback: ICallback) = answer(truncateResult(event, param), callback)

    fun ftruncate(event: String, param: JSONObject): String = ftruncateResult(event, param).second.toString()

    fun ftruncate(event: String, param: JSONObject, callback: ICallback) = answer(ftruncateResult(event, param), callback)

    fun write(event: String, param: JSONObject): String = writeResult(event, param).second.toString()

    fun write(event: String, param: JSONObject, callback: ICallback) = answer(writeResult(event, param), callback)

    fun read(event: String, param: JSONObject): String = readResult(event, param).second.toString()

    fun read(event: String, param: JSONObject, callback: ICallback) = answer(readResult(event, param), callback)

    private companion object {
        // The twelve accepted open flags; any other flag fails before a path is looked at.
        val FLAGS = setOf("r", "r+", "w", "w+", "wx", "wx+", "a", "a+", "ax", "ax+", "as", "as+")

        /** The type bits of a folder and of a regular file in a Unix mode. */
        const val S_IFDIR = 0x4000
        const val S_IFREG = 0x8000
    }
}
