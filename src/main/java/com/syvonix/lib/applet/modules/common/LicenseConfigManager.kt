/*
 * Keeps one store's licence as sealed text in private preferences and reopens it on every check.
 * checkLicense answers from the kept licence when it opens; otherwise it fetches, which
 * updateConfig always does. fetch stores a non-blank cipher text from a successful reply, then
 * reports whether a licence opens now. Each is-check reopens the kept text through license(), so a
 * licence that is missing, won't open or lacks a field answers false.
 */
package com.syvonix.lib.applet.modules.common

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.RetrofitProvider
import com.syvonix.lib.applet.request.api.AppletStoreApi
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.utils.SdkManagers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One store's licence: fetched from the store server sealed by the maker, kept in preferences, and
 * opened by the crypto core. A licence that can't be opened counts as none, so every check fails.
 */
class LicenseConfigManager(
    private val application: Application,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * Told when a check is done: whether a licence is held, and whether it was fetched just now.
     */
    interface LicenseConfigListener {
        fun onFinished(localLicenseExists: Boolean, isRemote: Boolean)
    }

    private val prefs by lazy {
        application.getSharedPreferences("fin_applet_license_config", Context.MODE_PRIVATE)
    }

    /**
     * Keyed by apiServer, so stores on different servers keep separate licences in the same file;
     * for example, server S is kept under S_cipherText.
     */
    private val prefKey: String
        get() = "${finStoreConfig.apiServer}_cipherText"

    /**
     * The same per-install id that DeviceIdProvider gives elsewhere, read once per manager.
     */
    private val deviceId: String by lazy { DeviceIdProvider(application).getDeviceId() }

    /** Fetches the licence from the store server and keeps it. */
    fun updateConfig() {
        fetch(null)
    }

    /**
     * Answers at once from the kept licence when it opens; otherwise fetches it and answers once
     * the server has replied.
     */
    fun checkLicense(listener: LicenseConfigListener) {
        // In this case the listener is called before checkLicense returns, with isRemote false.
        if (license() != null) {
            listener.onFinished(true, false)
            return
        }
        fetch(listener)
    }

    /** Whether the licence names this store's server. */
    fun isApiUrlValid(): Boolean {
        val servers = license()?.apiServers ?: return false
        // All trailing slashes are trimmed on both sides, so S/ and S// both match S; any other
        // difference fails.
        val apiServer = finStoreConfig.apiServer.trimEnd('/')
        return servers.any { it.trimEnd('/') == apiServer }
    }

    /** Whether the licence limits which devices may run applets. */
    fun isDeviceCheckEnabled(): Boolean = license()?.deviceCheck == true

    /** Whether the licence lets Android devices run applets. */
    fun isAndroidDeviceEnabled(): Boolean = license()?.androidEnable == true

    /** Whether the licence lists this device. */
    fun isDeviceAllowed(): Boolean = license()?.deviceIds?.contains(deviceId) == true

    private fun fetch(listener: LicenseConfigListener?) {
        val api = RetrofitProvider.retrofit.create(AppletStoreApi::class.java)
        api.getLicenseConfig(gSon.toJson(finStoreConfig), deviceId)
            .enqueue(object : Callback<ApiResponse<LicenseConfigCipherText>> {
                override fun onResponse(
                    call: Call<ApiResponse<LicenseConfigCipherText>>,
                    response: Response<ApiResponse<LicenseConfigCipherText>>
                ) {
                    val cipherText = response.body()?.data?.cipherText
                    // A failed or blank reply leaves the kept text as it was.
                    if (response.isSuccessful && !cipherText.isNullOrBlank()) {
                        prefs.edit().putString(prefKey, cipherText).apply()
                    } else {
                        FLog.w(TAG, "license config request failed: ${response.code()}")
                    }
                    // Reports whether a licence opens after the reply, not whether the reply
                    // itself succeeded.
                    listener?.onFinished(license() != null, true)
                }

                override fun onFailure(call: Call<ApiResponse<LicenseConfigCipherText>>, t: Throwable) {
                    FLog.w(TAG, "license config request failed: ${t.message}")
                    // A network failure is reported the same way, with isRemote still true.
                    listener?.onFinished(license() != null, true)
                }
            })
    }

    /** The kept licence opened by the crypto core, or null when there is none or it won't open. */
    private fun license(): License? {
        val cipherText = prefs.getString(prefKey, null) ?: return null
        val core = SdkManagers.sdkManager
        // The SM decode is tried first, and the other only when it gives null or blank; the first
        // usable text wins.
        val plain = core.decodeKeyBySM(cipherText).takeUnless { it.isNullOrBlank() }
            ?: core.decodeKey(cipherText).takeUnless { it.isNullOrBlank() }
            ?: return null
        return try {
            // Fields absent from the JSON stay null, and every check compares with true, so absent
            // fields read as false; a parse error gives no licence.
            gSon.fromJson(plain, License::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** The opened licence: the servers it covers and its device limits. */
    private data class License(
        val apiServers: List<String>? = null,
        val deviceCheck: Boolean? = null,
        val androidEnable: Boolean? = null,
        val deviceIds: List<String>? = null
    )

    private companion object {
        const val TAG = "LicenseConfigManager"
    }
}
