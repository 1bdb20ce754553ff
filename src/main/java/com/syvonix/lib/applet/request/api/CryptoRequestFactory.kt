/*
 * Builds calls to the store through an AppletStoreApi proxy made from the shared Retrofit
 * instance. Each method passes the caller's config JSON and parameters to the matching API method.
 * Some methods return the Retrofit Call itself, so the caller runs it. Others wrap it in ApiCall.
 * getLatestFrameworkInfo alone runs its request at once, on the calling thread. The companion
 * factories each build a new instance around a freshly created proxy.
 */
package com.syvonix.lib.applet.request.api

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.network.RetrofitProvider
import com.syvonix.lib.applet.network.http.ApiCall
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import retrofit2.Call

/**
 * Makes store requests through [AppletStoreApi] on the shared Retrofit: the plain batch query as a
 * Retrofit call, the encrypted batch query and the applet lookups as [ApiCall]s.
 */
class CryptoRequestFactory private constructor(private val api: AppletStoreApi) {

    /** Gray release versions of several applets, answered in plain JSON. */
    fun getGrayAppletVersionBatch(
        configJson: String,
        deviceId: String,
        params: GrayAppletVersionBatchReq
    ): Call<ApiResponse<GrayAppletVersionBatchResp>> =
        api.getGrayAppletVersionBatchPlain(configJson, deviceId, params)

    /** Gray release versions of several applets, answered encrypted. */
    fun getGrayAppletVersionBatchEncrypted(
        configJson: String,
        deviceId: String,
        params: GrayAppletVersionBatchReq
    ): ApiCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> =
        ApiCall(api.getGrayAppletVersionBatch(configJson, deviceId, params))

    /**
     * Passes the QR code text to the store as given and wraps the resulting call.
     */
    fun parseAppletInfoFromWXQrCode(configJson: String, qrcode: String): ApiCall<ApiResponse<ParsedAppletInfo>> =
        ApiCall(api.parseAppletInfoFromWXQrCode(configJson, qrcode))

    /** The applet's privacy setting, as a Retrofit call. */
    fun getAppletPrivacySetting(configJson: String, appId: String): Call<ApiResponse<PrivacySetting>> =
        api.getAppletPrivacy(configJson, appId)

    /** The profile of the host's user [userId], as a Retrofit call. */
    fun getUserInfo(configJson: String, userId: String): Call<ApiResponse<Map<String, Any?>>> =
        api.getUserInfo(configJson, userId)

    /** The applet's privacy document, as a Retrofit call. */
    fun getAppletPrivacyDoc(configJson: String, appId: String): Call<ApiResponse<PrivacyDoc>> =
        api.getAppletPrivacyDoc(configJson, appId)

    /** The certificates of the applet's domains that changed; the data comes encoded. */
    fun getDomainCertificate(configJson: String, params: DomainCrtReq): ApiCall<ApiResponse<String>> =
        ApiCall(api.getDomainCertificate(configJson, params))

    /** The newest encryption key of the user of an applet. */
    fun getLatestUserKey(configJson: String, body: UserCryptoKeyReq): ApiCall<ApiResponse<UserCryptoKeyResp>> =
        ApiCall(api.getLatestUserKey(configJson, body))

    /** The store's data-report settings for the device [deviceUuid]. */
    fun getReportConfig(configJson: String, deviceUuid: String): ApiCall<ApiResponse<ReportConfig>> =
        ApiCall(api.getReportConfig(configJson, deviceUuid))

    /** Sends a batch of recorded events ([body]) to the store's data report, its body not encoded. */
    fun uploadReport(configJson: String, body: PrivateReportReq): ApiCall<ApiResponse<ReportConfig>> =
        ApiCall(api.uploadPrivateReport(configJson, body, "identity"))

    /**
     * The search text is passed unchanged.
     */
    fun searchApplets(configJson: String, searchText: String): ApiCall<ApiResponse<SearchAppletResponse>> =
        ApiCall(api.searchApplets(configJson, searchText))

    fun requestAppletFavoriteState(configJson: String, appId: String, userId: String): ApiCall<ApiResponse<AppletFavoriteStateResp>> =
        ApiCall(api.requestAppletFavoriteState(configJson, appId, userId))

    /**
     * pageNo and pageSize may be null and are passed as they are.
     */
    fun requestFavoriteAppletList(configJson: String, userId: String, pageNo: Int?, pageSize: Int?): ApiCall<ApiResponse<FavoriteAppletListResp>> =
        ApiCall(api.requestFavoriteAppletList(configJson, userId, pageNo, pageSize))

    /**
     * Adding and deleting a favorite take the same request body type and differ only in the API
     * method called.
     */
    fun addFavoriteApplet(configJson: String, body: AppletFavoriteStateChangeReq): ApiCall<ApiResponse<AppletFavoriteStateChangeResp>> =
        ApiCall(api.addFavoriteApplet(configJson, body))

    fun deleteFavoriteApplet(configJson: String, body: AppletFavoriteStateChangeReq): ApiCall<ApiResponse<AppletFavoriteStateChangeResp>> =
        ApiCall(api.deleteFavoriteApplet(configJson, body))

    /**
     * The store's base library for [version] (blocking): the encrypted reply for a store with
     * encryptServerData, else the plain one; null when the store has none.
     */
    fun getLatestFrameworkInfo(finStoreConfig: FinStoreConfig, version: String, sdkVer: String): FrameworkInfo? {
        // The whole store config is serialized to JSON and handed over as the configJson argument,
        // as the other methods receive it.
        val configJson = gSon.toJson(finStoreConfig)
        // encryptServerData decides which endpoint is called and whether the reply must be
        // decrypted.
        return if (finStoreConfig.encryptServerData) {
            // execute blocks until the reply arrives. A non-2xx reply has a null body(), so the
            // chain yields null. Otherwise the payload is decrypted with the store's sdkSecret
            // into a FrameworkInfo and its data is taken.
            api.getLatestFrameworkInfoV2(configJson, version, "", sdkVer = sdkVer).execute().body()?.data
                ?.decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)?.data
        } else {
            // The plain reply's data is returned directly, null when the body or its data is
            // missing.
            api.getLatestFrameworkInfo(configJson, version, "", sdkVer = sdkVer).execute().body()?.data
        }
    }

    companion object {

        /** The store server is picked per request by StoreConfigInterceptor, so one instance serves all. */
        fun create(): CryptoRequestFactory =
            CryptoRequestFactory(RetrofitProvider.retrofit.create(AppletStoreApi::class.java))

        /**
         * Same as create: each call builds a new instance and a new proxy.
         */
        fun getApi(): CryptoRequestFactory = create()

        /** The store's favorite calls, as the favorite manager makes them. */
        fun getAppletStoreApi(): CryptoRequestFactory = create()

        /**
         * Same as create. The replies' encryption is decided by the API method called, not by the
         * instance.
         */
        fun getEncryptedApi(): CryptoRequestFactory = create()

        /** The store API itself, for the calls whose replies come back encrypted. */
        fun encrypted(): AppletStoreApi = RetrofitProvider.retrofit.create(AppletStoreApi::class.java)

        /** The store API itself, for the calls whose replies come back in plain JSON. */
        fun plain(): AppletStoreApi = RetrofitProvider.retrofit.create(AppletStoreApi::class.java)
    }
}
