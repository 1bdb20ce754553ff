/*
 * Declares the Retrofit endpoints for a store server: license and report config, applet version
 * and build info, framework packages, privacy data, favorites, uploads, feedback, QR-code parsing,
 * search and user crypto keys. Every method sends the fin-applet-store-config-json header and
 * returns an unexecuted Retrofit Call wrapping ApiResponse, so the caller decides whether to
 * execute or enqueue it. Every GET method signs its query through Kotlin default arguments:
 * timestamp and uuid are filled first, then sign is computed from configJson and those same
 * values. A caller who passes one of those values explicitly must recompute sign to match. The
 * POST methods that send a request body, except submitFeedback, add no signature query.
 */
package com.syvonix.lib.applet.request.api

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import com.syvonix.lib.applet.request.SignUtils
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.netdisk.NetDiskOldUploadResponse
import com.syvonix.lib.applet.netdisk.NetDiskUploadResponse
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.PrivacyInfoRest
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.utils.MD5Utils
import java.util.UUID

/**
 * Retrofit implements this interface at runtime. Kotlin resolves default arguments before the
 * proxy receives the call, so each call gets a fresh timestamp and uuid.
 */
interface AppletStoreApi {

    /**
     * Signs isSign, timestamp and uuid; the pairs are listed sorted by key, as in every array
     * passed to SignUtils.sign here. The timestamp is in seconds, so a clock reading of 1234567 ms
     * becomes 1234.
     */
    @GET("runtime/control/config-info")
    fun getLicenseConfig(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("isSign=$isSign", "timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<LicenseConfigCipherText>>

    /**
     * The request travels as the JSON body, and the device is identified only through
     * mop-device-id. The result arrives wrapped in EncryptInfo, so the caller must unwrap it to
     * get a FinStoreApp.
     */
    @POST("runtime/app/version/info")
    fun getAppletVersionInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Body params: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Encrypted counterpart of getGrayAppletVersionBatchPlain. Both post to the same path with the
     * same headers and body, and differ only in the type the response is parsed into.
     */
    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatch(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Body params: GrayAppletVersionBatchReq
    ): Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>

    /**
     * appId and version are substituted into the URL path, and Retrofit URL-encodes path values by
     * default. Only timestamp and uuid are signed, so the path values are not among the signed
     * pairs.
     */
    @GET("runtime/app/{appId}/{version}")
    fun getAppletInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Path("appId") appId: String,
        @Path("version") version: Int,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<FinStoreApp>>

    @POST("runtime/gray-release/app")
    fun getGrayAppletVersion(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Body params: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * deviceUuid is both sent and signed. It is listed first so that the pairs stay in key order.
     */
    @GET("runtime/data-report/config")
    fun getReportConfig(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("deviceUuid") deviceUuid: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("deviceUuid=$deviceUuid", "timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<ReportConfig>>

    /**
     * Same path, headers and query as getLatestFrameworkInfo; only the response type differs, with
     * this one expecting FrameworkInfo inside EncryptInfo. sdkPlat defaults to Android and is
     * signed together with sdkVer. version and tenantId travel in headers and are not signed.
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfoV2(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-basic-pack-version") version: String,
        @Header("organId") tenantId: String,
        @Query("sdkPlat") sdkPlat: String = "Android",
        @Query("sdkVer") sdkVer: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("sdkPlat=$sdkPlat", "sdkVer=$sdkVer", "timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * Plain variant, where Retrofit parses the data straight into FrameworkInfo. sdkPlat has a
     * default but the sdkVer after it does not, so Kotlin callers must either pass sdkVer by name
     * or also supply sdkPlat positionally.
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-basic-pack-version") version: String,
        @Header("organId") tenantId: String,
        @Query("sdkPlat") sdkPlat: String = "Android",
        @Query("sdkVer") sdkVer: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("sdkPlat=$sdkPlat", "sdkVer=$sdkVer", "timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * The Content-Encoding value is sent exactly as given, and Retrofit does not transform the
     * body to match it. The response is parsed as ReportConfig, the same type getReportConfig
     * returns.
     */
    @POST("runtime/data-report/apm/private")
    fun uploadPrivateReport(
        @Header("fin-applet-store-config-json") configJson: String,
        @Body params: PrivateReportReq,
        @Header("Content-Encoding") contentEncoding: String
    ): Call<ApiResponse<ReportConfig>>

    /**
     * getAppletPrivacyInfo, getAppletPrivacy and getAppletPrivacyDoc share one pattern: appId goes
     * in the path and only timestamp and uuid are signed. Each of the three returns a different
     * privacy model.
     */
    @GET("runtime/privacy/info/get/{appId}")
    fun getAppletPrivacyInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<PrivacyInfoRest>>

    /**
     * Differs from getAppletPrivacyInfo only in its path segment and in parsing the data as
     * PrivacySetting.
     */
    @GET("runtime/privacy/setting/get/{appId}")
    fun getAppletPrivacy(
        @Header("fin-applet-store-config-json") configJson: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<PrivacySetting>>

    /**
     * Returns the profile of the host's user [userId] (nickName, avatarUrl and the like) that
     * operateWXData hands the applet; the signature scheme is the same as getAppletPrivacyInfo.
     */
    @GET("runtime/user/info")
    fun getUserInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("userId") userId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("timestamp=$timestamp", "userId=$userId", "uuid=$uuid"))
    ): Call<ApiResponse<Map<String, Any?>>>

    /**
     * Parses the data as PrivacyDoc; apart from the path, the request is built the same way as the
     * other two privacy calls.
     */
    @GET("runtime/privacy/doc/get/{appId}")
    fun getAppletPrivacyDoc(
        @Header("fin-applet-store-config-json") configJson: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<PrivacyDoc>>

    /**
     * The signed pairs include currentUserId and both paging values, alongside timestamp and uuid,
     * in key order.
     */
    @GET("finclip-app-ext-svr/favorite/list")
    fun requestFavoriteAppletList(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("currentUserId") currentUserId: String,
        @Query("pageNo") pageNo: Int?,
        @Query("pageSize") pageSize: Int?,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("currentUserId=$currentUserId", "pageNo=$pageNo", "pageSize=$pageSize", "timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * appId and currentUserId are both query values, and both are signed ahead of timestamp and
     * uuid.
     */
    @GET("finclip-app-ext-svr/favorite/state")
    fun requestAppletFavoriteState(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("appId") appId: String,
        @Query("currentUserId") currentUserId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("appId=$appId", "currentUserId=$currentUserId", "timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    /**
     * Returns the build info inside the EncryptInfo wrapper. hashcode is optional as in
     * getGrayAppletVersion, while qrcodeSign is required and goes in mop-qrcode-sign.
     * getAppletBuildInfoPlain posts the same request but parses an unwrapped FinStoreApp.
     */
    @POST("runtime/build/app-info")
    fun getAppletBuildInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") qrcodeSign: String,
        @Body params: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    // 批量获取灰度小程序版本信息，返回不加密的结果
    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatchPlain(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Body params: GrayAppletVersionBatchReq
    ): Call<ApiResponse<GrayAppletVersionBatchResp>>

    // 通过灰度发布获取小程序包信息，返回不加密的结果
    @POST("runtime/gray-release/app")
    fun getGrayAppletVersionPlain(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Body params: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>

    // 通过版本发布获取小程序包信息，返回不加密的结果
    @POST("runtime/build/app-info")
    fun getAppletBuildInfoPlain(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") qrcodeSign: String,
        @Body params: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    @Multipart
    @POST("runtime/app/file/upload")
    fun uploadFile(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("fileCount") fileCount: Int,
        @Query("index") index: Int,
        @Query("originId") originId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("fileCount=$fileCount", "index=$index", "originId=$originId", "timestamp=$timestamp", "uuid=$uuid")),
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<NetDiskUploadResponse>>

    /**
     * This signature uses neither configJson nor SignUtils; it is the upper-cased MD5 of nonce,
     * timestamp and a key joined as query-style text. The timestamp stays in milliseconds here, so
     * 1234567 ms is sent as 1234567, not 1234.
     */
    @Multipart
    @POST("netDiskProxy/needCheckAuth/self")
    fun uploadFileOld(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("nonce") nonce: String = UUID.randomUUID().toString(),
        @Query("timestamp") timestamp: Long = System.currentTimeMillis(),
        @Query("sign") sign: String = MD5Utils.getMD5String("nonce=${nonce}&timestamp=${timestamp}&apiKey=YOUR_API_KEY").toUpperCase(),
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<NetDiskOldUploadResponse>>

    /**
     * Signs one pre-joined string through SignUtils.signText instead of a pair array, uses nonce
     * where other calls use uuid, and sends a millisecond timestamp. The feedback travels as the
     * JSON body, and its fields are not part of the signature.
     */
    @POST("mop-feedback-svr/data")
    fun submitFeedback(
        @Header("fin-applet-store-config-json") configJson: String,
        @Body params: FeedbackReq,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis(),
        @Query("nonce") nonce: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.signText(configJson, "nonce=$nonce&timestamp=$timestamp&apiKey=YOUR_API_KEY")
    ): Call<ApiResponse<Any>>

    /**
     * Overload of getLicenseConfig that adds deviceId. Kotlin selects it when the second argument
     * is a String rather than isSign's Int, and deviceId sorts first among the signed pairs.
     */
    @GET("runtime/control/config-info")
    fun getLicenseConfig(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("deviceId") deviceId: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("deviceId=$deviceId", "isSign=$isSign", "timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<LicenseConfigCipherText>>

    /**
     * addFavoriteApplet and deleteFavoriteApplet send the same request type to different paths and
     * parse the same response type. Neither adds a signature query.
     */
    @POST("finclip-app-ext-svr/favorite/add")
    fun addFavoriteApplet(
        @Header("fin-applet-store-config-json") configJson: String,
        @Body params: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    @POST("finclip-app-ext-svr/favorite/del")
    fun deleteFavoriteApplet(
        @Header("fin-applet-store-config-json") configJson: String,
        @Body params: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * The response data is a bare String rather than a model. The domain being asked about comes
     * only from the DomainCrtReq body.
     */
    @POST("runtime/domain/crt")
    fun getDomainCertificate(
        @Header("fin-applet-store-config-json") configJson: String,
        @Body params: DomainCrtReq
    ): Call<ApiResponse<String>>

    /**
     * qrcode is the scanned content passed as a query value. Retrofit URL-encodes it when sending,
     * while the signed pair uses the raw text.
     */
    @GET("runtime/qrcode/app")
    fun parseAppletInfoFromWXQrCode(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("qrcode") qrcode: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("qrcode=$qrcode", "timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<ParsedAppletInfo>>

    /**
     * searchText is signed as given and URL-encoded by Retrofit when sent, so the caller does not
     * escape spaces or non-ASCII text.
     */
    @GET("runtime/search/app")
    fun searchApplets(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("searchText") searchText: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = SignUtils.sign(configJson, arrayOf("searchText=$searchText", "timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<SearchAppletResponse>>

    /**
     * Posts a UserCryptoKeyReq body and returns UserCryptoKeyResp directly, with no EncryptInfo
     * wrapper and no signature query.
     */
    @POST("runtime/crypto/get-latest-user-key")
    fun getLatestUserKey(
        @Header("fin-applet-store-config-json") configJson: String,
        @Body params: UserCryptoKeyReq
    ): Call<ApiResponse<UserCryptoKeyResp>>
}
