/*
 * Sets up an applet from the home activity: it adjusts and records applet data, picks and
 * downloads the package a start page needs, starts the applet through the container and reports
 * errors through the loading handler. It also keeps each applet's domain certificates in step
 * across the local store, the server and the container. In fetchDomainCrts, the stored
 * certificates are summarised and sent to the server. Returned entries are saved or deleted, and
 * then syncDomainCrts decodes the store and pushes it to the container. clearDomainCrts empties
 * the store and pushes the result the same way.
 */
package com.syvonix.lib.applet.main.checkupdate

import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appinfo.AppletInfoLoader
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.data.store.DomainCrtCache
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.AppInfoTypeChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.state.AppletBase
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.http.ApiCall
import com.syvonix.lib.applet.network.http.ApiCallback
import com.syvonix.lib.applet.network.http.ApiResponseWrapper
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DomainCrtListResp
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.ValidateDomainCrtValue
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.SdkManagers
import java.io.File

abstract class AppletLauncher(
    activity: FinAppHomeActivity,
    val appInfo: FinAppInfo,
    val eventCallback: AppletEventCallback
) : AppletBase(activity) {

    /**
     * Resolved on first use, so the activity's application is read only when something needs it.
     */
    private val application: Application by lazy {
        activity.application
    }

    /**
     * Built lazily from the application and the base class's app and store configs.
     */
    internal val finAppInfoManager by lazy {
        AppletInfoLoader(application, finAppConfig, finStoreConfig)
    }

    internal val frameworkManager by lazy {
        FrameworkManager(application, finAppConfig, eventCallback)
    }

    /**
     * The singleton is looked up again on every access instead of being held in a field.
     */
    val domainCrtStoreManager: DomainCrtStoreManager
        get() = DomainCrtStoreManager.getInstance(
            activity.application
        )

    /**
     * Read through the store manager on every access, so it always follows the current singleton.
     */
    val domainCrtCache: DomainCrtCache
        get() = domainCrtStoreManager.getDomainCrtCache()

    /**
     * A custom avatar or title from appInfo replaces the applet's icon or name only when it has
     * text. The applet is saved in either case, and usage is recorded with the user id only for
     * the "release" type.
     */
    fun decorateApplet(applet: FinApplet) {

        if (AppletTextUtils.hasText(appInfo.customAppAvatar)) {
            applet.icon = appInfo.customAppAvatar
        }
        if (AppletTextUtils.hasText(appInfo.customAppTitle)) {
            applet.name = appInfo.customAppTitle
        }
        domainCrtCache.saveApplet(applet)
        if (applet.appletType == "release") {
            domainCrtStoreManager.getAppletUsageRecorder().record(applet, finAppConfig.userId)
        }
    }

    /**
     * Picks one package for the start page. An explicit pageURL is used first, then
     * packageConfig's entry page path, then the "__APP__" package. Error 13001 is reported when
     * none of these is found.
     */
    fun loadAppletPackage(
        finStoreEnabled: Boolean,
        frameworkVersion: String,
        finApplet: FinApplet,
        startParams: FinAppInfo.StartParams?,
        callback: FinCallback<File>
    ) {

        // Reuses a package file that already exists on disk; otherwise it hands the download to
        // the downloader with the same callback.
        fun downloadPackage(pack: Package, cb: FinCallback<File>) {
            val fileAgent = finAppletContainer.resourceManager.fileAgent
            // The file path is resolved from the package and from app info that carries the
            // container's store config.
            val file = fileAgent.getPackageFile(pack, finApplet.toFinAppInfo().apply {
                finStoreConfig = finAppletContainer.finStoreConfig
            })
            if (file.exists()) {
                cb.onSuccess(file)
            } else {
                downloader.downloadPackage(
                    finStoreEnabled,
                    frameworkVersion,
                    finApplet,
                    pack,
                    cb
                )
            }
        }

        val packages = finApplet.packages
        // The "__APP__" package is treated as the main package.
        val appPkg = packages?.firstOrNull { it?.name == "__APP__" }
        // A leading slash is removed before normalizing, so "/pages/index" is compared as
        // "pages/index" against each normalized page entry.
        val pageUrl = startParams?.pageURL?.removePrefix("/")?.let {
            AppletTextUtils.normalizePath(it)
        }

        val pageApplet = if (pageUrl.isNullOrBlank()) {
            // Only a non-blank entry page path is used; a blank path leaves pageApplet null.
            finApplet.packageConfig?.entryPagePath?.takeIf { it.isNotBlank() }
                ?.let { entryPagePath ->
                    packages?.firstOrNull {
                        // The entry page is matched exactly against the raw page list, without
                        // normalization, unlike the pageURL branch below.
                        it?.pages?.contains(entryPagePath) == true
                    }
                }
        } else {
            packages?.firstOrNull {
                it?.pages?.any {
                    AppletTextUtils.normalizePath(it) == pageUrl
                } == true
            }
        }

        // No package holds the page, so the main package, if there is one, becomes the fallback.
        if (pageApplet == null) {
            if (appPkg == null) {
                callback.onError(
                    13001,
                    getLocalResString(application, R.string.fin_applet_page_not_found_notice).let {
                        AppletTextUtils.format(it)
                    }
                )
            } else {
                downloadPackage(appPkg, callback)
            }
            return
        }

        // A dependent sub package needs the main package first
        if (pageApplet.independent == true || appPkg == null || pageApplet == appPkg) {
            downloadPackage(pageApplet, callback)
        } else {
            // The main package's result is ignored. Success and error both go on to the page
            // package, so only the page package's file or error reaches the caller's callback.
            downloadPackage(appPkg, object : FinSimpleCallback<File>() {
                override fun onError(errorCode: Int, errorMessage: String?) {
                    downloadPackage(pageApplet, callback)
                }

                override fun onSuccess(result: File) {
                    downloadPackage(pageApplet, callback)
                }
            })
        }
    }

    /**
     * Runs only after checkAppInfo accepts the info. It clears the loading state, and when the
     * flag is true and a global loading callback asks for custom content, it shows that content on
     * the UI thread.
     */
    fun launchApplet(finAppInfo: FinAppInfo, callback: Boolean) {
        checkAppInfo(finAppInfo) {
            loadingHandler.setLoadState(false, false)

            if (callback) {
                FinAppProcessClient.appletLoadingCallback?.also {
                    if (it.shouldShowCustomContent(finAppInfo)) {
                        activity.runOnUiThread {
                            it.showCustomContent(
                                finAppInfo,
                                activity,
                                FinAppProcessClient.AppletCustomContentHandler()
                            )
                        }
                    }
                }
            }
        }
    }

    /** Starts the applet as [openApplet] does, then [block] runs. */
    fun launchApplet(finAppInfo: FinAppInfo, block: () -> Unit) {
        openApplet(finAppInfo)
        block()
    }

    /**
     * Open for subclasses. By default it goes to reportError, while showErrorDialog below goes to
     * reportResult with the same arguments.
     */
    open fun showError(errorCode: Int, title: String, message: String) {
        loadingHandler.reportError(false, errorCode, title, message)
    }

    fun showErrorDialog(errorCode: Int, title: String, message: String) {
        loadingHandler.reportResult(false, errorCode, title, message)
    }

    /**
     * The splash is hidden only after the container has been asked to start the applet.
     */
    open fun openApplet(finAppInfo: FinAppInfo) {
        finAppletContainer.startApplet(finAppInfo)
        loadingHandler.setSplashVisible(false)
    }

    /**
     * The applet is handed to the loading handler only if checkAppInfo accepts the info.
     */
    fun startAppletWithCallback(finAppInfo: FinAppInfo, finApplet: FinApplet) {
        checkAppInfo(finAppInfo) {
            loadingHandler.setApplet(finApplet)
        }
    }

    /**
     * Builds the list the container receives from whatever is stored now. A null store result
     * becomes an empty list, and the container is still synced with it.
     */
    private fun syncDomainCrts(appId: String) {
        val cryptApi = SdkManagers.getCoreManager()
        val list = domainCrtStoreManager.getDomainCrtEditor(appId).getAll()?.map {
            it.deepCopy().apply {
                // Keep only the host part of the domain
                domain = (domain ?: "").removePrefix("http://").removePrefix("https://")
                    .substringBefore("/").substringBefore(":").substringBefore("：")

                crt = (crt ?: "").let { crt ->
                    var c = cryptApi.decodeKey(crt)
                    if (c.isNullOrBlank()) {
                        c = cryptApi.decodeKeyBySM(crt)
                    }
                    c.orEmpty()
                }
            }
        } ?: emptyList()

        FLog.d(DOMAIN_CERTIFICATE, "syncDomainCrts \r\n $list")

        finAppletContainer.syncDomainCrts(appId, list)
    }

    fun fetchDomainCrts(appId: String?) {
        // Does nothing for an empty id or a local applet, so no request is made for them.
        if (appId.isNullOrEmpty()) {
            return
        }
        if (AppInfoTypeChecker.isLocal(appInfo)) return
        val store = domainCrtStoreManager.getDomainCrtEditor(appId)
        // Sends each stored domain with the MD5 of its certificate and its expired flag. A null
        // domain becomes "", and with duplicate domains the last entry wins.
        val map = store.getAll()?.associate {
            (it.domain ?: "") to
                    ValidateDomainCrtValue(
                        MD5Utils.md5(it.crt) ?: "",
                        it.expired
                    )
        }
        FLog.d(DOMAIN_CERTIFICATE, "getDomainCrts \r\n $map")
        // The store config goes as JSON, and the request is signed with the SDK secret and crypt
        // type before it is sent.
        CryptoRequestFactory.create()
            .getDomainCertificate(
                gSon.toJson(finStoreConfig),
                DomainCrtReq(appId, map).also { req ->
                    req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
            ).enqueue(object : ApiCallback<ApiResponse<String>> {
                // A network failure is only logged; the store and the container stay unchanged.
                override fun onFailure(call: ApiCall<ApiResponse<String>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                    FLog.e(
                        DOMAIN_CERTIFICATE,
                        "Service exception，domain cert request failed  " + t.localizedMessage + " "
                    )
                }

                override fun onResponse(
                    call: ApiCall<ApiResponse<String>>,
                    response: ApiResponseWrapper<ApiResponse<String>>
                ) {
                    if (response.isSuccessful()) {
                        val body = response.body() as ApiResponse<String>
                        val originMsg = "getDomainCrts \r\n $body"
                        FLog.d(DOMAIN_CERTIFICATE, originMsg)
                        val crtJson = body.data
                        if (!crtJson.isNullOrBlank()) {
                            // The response data is itself encoded and is decoded before parsing. A
                            // blank result or a parse failure skips every update, including the
                            // sync.
                            val crt = SdkManagers.getCoreManager().decodeKey(crtJson)
                            if (!crt.isNullOrBlank()) {
                                try {
                                    gSon.fromJson(crt, DomainCrtListResp::class.java)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }?.run {
                                    val crtList = domains?.map {
                                        // Missing fields get defaults: an empty domain or
                                        // certificate, and false for expired.
                                        DomainCrt(appId, it.domain ?: "", it.crt ?: "", it.expired ?: false)
                                    }
                                    crtList?.apply {
                                        forEach {
                                            // A blank certificate from the server means the domain
                                            // is removed from the store; any other entry is saved
                                            // over what was there.
                                            if (it.crt.isNullOrBlank()) {
                                                store.delete(it.domain)
                                            } else {
                                                store.save(it)
                                            }
                                        }
                                    }
                                    // The sync runs after every parsed response, even one with no
                                    // domains, so the container always matches the store.
                                    syncDomainCrts(appId)
                                }
                            }
                        }
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val error = ApiError.convert(response)
                        var errorMsg = error.errorMsg
                        // A blank error message falls back to the body error. The failure is only
                        // logged and nothing is changed.
                        if (errorMsg.isBlank()) {
                            errorMsg = error.bodyError
                        }
                        val originMsg =
                            "Service exception，domain cert request failed  ${Throwable(errorMsg).localizedMessage} "
                        FLog.e(DOMAIN_CERTIFICATE, originMsg)
                    }
                }
            })
    }

    fun updateAppletId(codeId: String, appId: String) {
        // Runs through the activity's AIDL bridge. Exceptions are printed and not passed on, and
        // the block always returns null.
        activity.invokeAidlServerApi("updateAppletId") {
            try {
                it.updateAppletId(codeId, appId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    fun clearDomainCrts(appId: String?) {
        if (appId.isNullOrEmpty()) {
            return
        }
        val store = domainCrtStoreManager.getDomainCrtEditor(appId)
        val list = store.getAll()
        FLog.d(DOMAIN_CERTIFICATE, "clearDomainCrts $list")
        // Nothing is cleared or synced when the store is already empty or null.
        if (list.isNullOrEmpty()) {
            return
        }
        store.clear()
        // The sync after clearing pushes the store's state after the clear to the container.
        syncDomainCrts(appId)
    }

    companion object {
        /**
         * Log tag shared by every certificate log line in this class.
         */
        private const val DOMAIN_CERTIFICATE = "DownloadState"
    }
}
