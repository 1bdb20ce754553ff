/*
 * Serves network videos from a local copy once one exists, and otherwise downloads them in the
 * background on one shared worker thread. Each url maps to a file named by its MD5 hash plus an
 * extension taken from the url. A download writes to a ".part" file and renames it only when
 * complete, so a partial file is never served. A concurrent set keeps a url from being queued
 * twice while its download is pending or running.
 */
package com.syvonix.lib.applet.cache.video.proxy

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.StorageUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The cache of network videos: a video played once is downloaded into the loaders' cache folder
 * (in the background) and played from there the next time.
 */
class VideoProxyCache private constructor(private val dir: File) {

    private val client = OkHttpClient()
    private val downloading = ConcurrentHashMap.newKeySet<String>()

    /** The url to play [url] from: its cached copy once it is whole, else [url] itself (its download started). */
    fun getProxyUrl(url: String): String {
        val file = cacheFile(url)
        if (file.isFile) {
            return file.toURI().toString()
        }
        // add fails while the url is queued or downloading, so repeated requests start at most one
        // download.
        if (downloading.add(url)) {
            executor.execute { download(url, file) }
        }
        return url
    }

    private fun download(url: String, file: File) {
        val part = File(file.path + ".part")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    part.outputStream().use { body.byteStream().copyTo(it) }
                    part.renameTo(file)
                }
            }
        } catch (e: Exception) {
            FLog.e(TAG, "cache $url", e)
            // Drops the partial file so the next request starts over.
            part.delete()
        } finally {
            // Runs on failure too, so a failed url is tried again on its next request.
            downloading.remove(url)
        }
    }

    private fun cacheFile(url: String): File {
        // %032x keeps leading zeros, so the name is always 32 hex digits.
        val name = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(url.toByteArray())))
        // Example: ".../clip.mp4?t=1" gives "mp4", and ".../stream" has no dot and gives "video";
        // the extension is cut to 8 characters.
        return File(dir, name + "." + url.substringBefore("?").substringAfterLast("/").substringAfterLast(".", "video").take(8))
    }

    companion object {
        private const val TAG = "VideoProxyCache"
        private val executor = Executors.newSingleThreadExecutor()

        @Volatile
        private var instance: VideoProxyCache? = null

        @JvmStatic
        fun getInstance(context: Context): VideoProxyCache = instance ?: synchronized(this) {
            // Only the first caller's context is used; later calls get the same instance whatever
            // context they pass.
            instance ?: VideoProxyCache(File(StorageUtil.getImageLoaderPath(context), "video").apply { mkdirs() }).also { instance = it }
        }
    }
}
