/*
 * Turns an encoded SDK key into an SdkKeyInfo that holds its version, bundle id and optional
 * flags, and caches the result for each key. getSdkKeyInfo is the entry point. It looks the key up
 * in a softly referenced map, and on a miss it calls decodeSdkKey, which decodes the key through
 * the SDK core manager and splits the plain text on '&'. The map and its soft reference are
 * companion state guarded by the synchronized entry method. Under memory pressure the garbage
 * collector may drop the whole map, and it is then rebuilt empty.
 */
package com.syvonix.lib.applet.sdkkey

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.SdkManagers
import java.lang.ref.SoftReference
import java.util.HashMap

/**
 * A null field was absent from the decoded key, so a key that carries only a version and a bundle
 * id leaves the last four fields null.
 */
class SdkKeyInfo(
        private val version: Int?,
        val bundleId: String?,
        private val apm: Boolean?,
        val offline: Boolean?,
        private val getLicenseConfig: Int?,
        val apiOverride: Boolean?
) {

    companion object {
        private val sdkKeyRegex by lazy {
            // Matches text that starts with digits and has at least three '&' separators, so an
            // accepted decoded key has at least four fields.
            Regex("^\\d+&.*&.*&.*")
        }

        /**
         * Stays uninitialized until the first getSdkKeyInfo call, so readers must check
         * isInitialized before calling get().
         */
        private lateinit var decodedMapSoftReference: SoftReference<HashMap<String, SdkKeyInfo?>>

        private fun decodeSdkKey(sdkKey: String): SdkKeyInfo? {
            val sdkManager: FinClipSDKCoreManager = SdkManagers.sdkManager
            // The SM decoding is tried first, and its result is kept only if it is non-blank and
            // matches sdkKeyRegex.
            var formatKey = sdkManager.decodeKeyBySM(sdkKey)
            // Fall back to decodeKey when the SM-decoded value is blank or malformed
            if (formatKey.isNullOrBlank() || !sdkKeyRegex.matches(formatKey)) {
                formatKey = sdkManager.decodeKey(sdkKey)
            }

            if (formatKey.isNullOrBlank()) {
                FLog.w("SDKKeyInfo", "decode sdkKey:$sdkKey decoded info is null!")
                return null
            }

            val result = formatKey.split("&")
            if (result.isNullOrEmpty()) {
                FLog.w("SDKKeyInfo", "decode sdkKey:$sdkKey result list is null!")
                return null
            }
            val size = result.size
            // Version and bundle id are required; each later field is optional and is read only
            // when the split produced enough parts.
            if (size < 2) {
                FLog.e("SDKKeyInfo", "decode sdkKey:$sdkKey sdkKey is invalid!")
                return null
            }
            // toInt throws on a non-numeric first field, and the exception propagates out of
            // getSdkKeyInfo.
            val version = result[0].toInt()
            val bundleID = result[1]
            // Fields are positional, and a flag is true only for the exact text "1". For example,
            // "7&app.id&1" splits into three parts, giving apm true and leaving offline,
            // getLicenseConfig and apiOverride null.
            val apm = if (size > 2) result[2] == "1" else null
            val offline = if (size > 3) result[3] == "1" else null
            val getLicenseConfig = if (size > 4) result[4].toInt() else null
            val apiOverride = if (size > 5) result[5] == "1" else null
            val keyInfo = SdkKeyInfo(version, bundleID, apm, offline, getLicenseConfig, apiOverride)
            FLog.d("SDKKeyInfo", "decode sdkKey:$sdkKey info:$keyInfo")
            return keyInfo
        }

        /**
         * Synchronized on the companion so that concurrent callers cannot replace the cache or its
         * reference.
         */
        @Synchronized
        fun getSdkKeyInfo(sdkKey: String?): SdkKeyInfo? {
            if (sdkKey.isNullOrBlank()) {
                return null
            }

            var decodedMap: HashMap<String, SdkKeyInfo?>? = null
            var info: SdkKeyInfo? = null

            if (::decodedMapSoftReference.isInitialized) {
                decodedMap = decodedMapSoftReference.get()
            }

            // A cleared or never-created reference yields a fresh empty map, so every key decoded
            // earlier is decoded again.
            if (decodedMap == null) {
                decodedMap = HashMap()
                decodedMapSoftReference = SoftReference(decodedMap)
            } else {
                info = decodedMap[sdkKey]
            }
            // A stored null looks the same as a miss, so a key that fails to decode is decoded
            // again on each call.
            if (info == null) {
                info = decodeSdkKey(sdkKey)
                decodedMap[sdkKey] = info
            }
            return info
        }
    }

    /**
     * True only when the decoded fifth field was 2.
     */
    fun isLicenseTypeTwo(): Boolean {
        return getLicenseConfig != null && getLicenseConfig == 2
    }

    /**
     * Config values 1 and 2 count as licensed; null or any other number does not.
     */
    fun isLicensed(): Boolean {
        return (getLicenseConfig == 1) || (getLicenseConfig == 2)
    }

    /**
     * Compares all six fields, including the private ones, in the same set that hashCode uses, so
     * equal instances produce equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SdkKeyInfo) return false

        if (version != other.version) return false
        if (bundleId != other.bundleId) return false
        if (apm != other.apm) return false
        if (offline != other.offline) return false
        if (getLicenseConfig != other.getLicenseConfig) return false
        if (apiOverride != other.apiOverride) return false

        return true
    }

    override fun hashCode(): Int {
        var result = version?.hashCode() ?: 0
        result = 31 * result + (bundleId?.hashCode() ?: 0)
        result = 31 * result + (apm?.hashCode() ?: 0)
        result = 31 * result + (offline?.hashCode() ?: 0)
        result = 31 * result + (getLicenseConfig?.hashCode() ?: 0)
        result = 31 * result + (apiOverride?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SDKKeyInfo(version=$version, bundleID=$bundleId, apm=$apm, offline=$offline, getLicenseConfig=$getLicenseConfig, apiOverride=$apiOverride)"
    }

}
