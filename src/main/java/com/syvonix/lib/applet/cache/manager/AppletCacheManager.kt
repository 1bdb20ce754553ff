/*
 * Holds process-wide, per-applet flags about how applet packages are loaded and read. It also has
 * helpers that read cache archives, raw files and AES-encrypted bytes. Writers set flags through
 * the setters and readers query the is-methods; an applet never set reads as false. The flags live
 * in concurrent maps keyed by app id. cacheLoad is a single volatile flag for the whole process,
 * cleared by onLoadStart and raised by markCacheLoad.
 */
package com.syvonix.lib.applet.cache.manager

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.utils.SdkManagers
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * What this process knows of how each applet's files are loaded: whether its package comes as a
 * stream-loaded ftpkg (decompressed while it downloads, so there is no archive to unzip), whether
 * the current load of it was served from the files already on disk; and the decompressor that
 * stream loads use.
 */
object AppletCacheManager {

    /**
     * App id to stream-load flag; the subpackage methods read and write these same entries.
     */
    private val useFtpkg = ConcurrentHashMap<String, Boolean>()

    /**
     * App id to whether its current load came from cache; onLoadStart drops the entry.
     */
    private val loadedFromCache = ConcurrentHashMap<String, Boolean>()

    /** True from [markCacheLoad] until the next [onLoadStart]: the last load used cached files. */
    @Volatile
    var cacheLoad = false
        private set

    /** Forgets every applet's flag (a new ftpkg download starts from a clean state). */
    fun reset() {
        // Clears only the stream-load flags; cacheLoad and the from-cache and cached-archive flags
        // stay as they are.
        useFtpkg.clear()
    }

    fun setUseFtpkg(appId: String, use: Boolean) {
        useFtpkg[appId] = use
    }

    /** True when the applet's files came by stream load (see [setUseFtpkg]). */
    fun isStreamLoaded(appId: String): Boolean = useFtpkg[appId] == true

    /** An ftpkg (a non-empty ftpkgUrl) comes in subpackages: the same flag as [setUseFtpkg]. */
    fun setSubpackageEnabled(appId: String, enabled: Boolean) = setUseFtpkg(appId, enabled)

    /**
     * Reads the same flag as isStreamLoaded.
     */
    fun isSubpackage(appId: String): Boolean = isStreamLoaded(appId)

    /** True when [appId] is the running applet and it comes bundled in the host's assets. */
    fun isAssetsApplet(appId: String): Boolean =
        FinAppEnv.appContext?.finAppInfo?.takeIf { it.appId == appId }?.isLocalAssetsApplet == true

    /** True when [appId] is the running applet and it is a local one (its package given by the host). */
    @JvmStatic
    fun isLocalApplet(appId: String?): Boolean =
        FinAppEnv.appContext?.finAppInfo?.takeIf { it.appId == appId }?.isLocalApplet == true

    /** A load of [appId] starts: nothing of it is known to come from cache yet. */
    fun onLoadStart(appId: String) {
        // One flag shared by all applets, so starting a load of any applet clears it.
        cacheLoad = false
        loadedFromCache.remove(appId)
    }

    fun markCacheLoad() {
        cacheLoad = true
    }

    fun setLoadedFromCache(appId: String, fromCache: Boolean) {
        loadedFromCache[appId] = fromCache
    }

    private val cachedApplets = ConcurrentHashMap<String, Boolean>()

    /**
     * True when [appId]'s packages are kept as cache archives (each package's files in one zip,
     * "<package>.cache" in the applet's folder) rather than as unpacked files; unpacked unless a
     * writer of such archives said so with [setAppletCached].
     */
    @JvmStatic
    fun isAppletCached(appId: String): Boolean = cachedApplets[appId] == true

    /**
     * Overwrites any earlier value; false reads the same as never set.
     */
    fun setAppletCached(appId: String, cached: Boolean) {
        cachedApplets[appId] = cached
    }

    /** The cache archive at [path]. */
    fun readCacheFile(path: String): ZipFile = ZipFile(path)

    /** The file [name] in the cache archive [cacheFile] (closed afterwards); a missing file fails. */
    fun readCacheEntry(cacheFile: ZipFile, name: String): ByteArray = cacheFile.use { zip ->
        val entry = zip.getEntry(name) ?: throw FileNotFoundException("$name in ${zip.name}")
        // The entry is read whole into memory, and since the archive is closed afterwards, each
        // entry read needs a fresh readCacheFile.
        zip.getInputStream(entry).use { it.readBytes() }
    }

    /**
     * Reads the whole file into memory; a missing file throws FileNotFoundException.
     */
    fun readBytes(path: String): ByteArray = File(path).readBytes()

    /**
     * [data] opened with [key] (AES-CBC, its key the key text's SHA-256, the IV in the first 16
     * bytes of [data]).
     */
    fun decrypt(data: ByteArray, key: String): ByteArray {
        // The key text's UTF-8 bytes are hashed to 32 bytes, giving an AES-256 key whatever the
        // text's length.
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // Data of fewer than 16 bytes fails here, before any decryption.
        cipher.init(Cipher.DECRYPT_MODE, secret, IvParameterSpec(data, 0, 16))
        // Decrypts everything after the IV; with a wrong key the padding check mostly fails with
        // BadPaddingException.
        return cipher.doFinal(data, 16, data.size - 16)
    }

    /** The crypto core, which decompresses an ftpkg stream while it downloads. */
    fun getStreamDecompressor(): FinClipSDKCoreManager = SdkManagers.getSdkCoreManager()
}
