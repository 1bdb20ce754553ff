/*
 * Converts applet metadata between the SDK-facing FetchAppletInfo, the REST model FinStoreApp and
 * the stored FinApplet entity. toFinStoreApp copies the flat fetch fields into a FinStoreApp and
 * nests the package, domain, menu and API data inside a CustomData. toFetchAppletInfo goes the
 * other way and takes most fields straight from the FinApplet columns. Domain lists, menu items,
 * API entries and extInfo are read back only from a FinStoreApp JSON string kept in the entity's
 * info map, which parseFinStoreApp decodes. Nested lists are copied element by element into new
 * ArrayLists, and a null source list stays null rather than becoming empty.
 */
package com.syvonix.lib.applet.convert

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.rest.model.Api
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.CustomData
import com.syvonix.lib.applet.rest.model.Domain
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.rest.model.MenuInfoItem
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PackageConfig
import com.syvonix.lib.applet.rest.model.SourceFile
import com.syvonix.lib.applet.rest.model.WechatLoginInfo
import com.syvonix.lib.applet.sdk.model.FetchApi
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchMenuInfoItem
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.sdk.model.FetchPackageConfig
import com.syvonix.lib.applet.sdk.model.FetchWechatLoginInfo

/**
 * Builds a FinStoreApp from fetched info. Fields with no counterpart in FetchAppletInfo are passed
 * as null in the positional constructor call, so the argument order must match the FinStoreApp
 * constructor exactly.
 */
fun toFinStoreApp(info: FetchAppletInfo): FinStoreApp {

    val appId = info.appId
    val appName = info.appName
    val appDescription = info.appDescription
    val fileMd5 = info.fileMd5
    val ftpkgUrl = info.ftpkgUrl
    val ftpkgSha256 = info.ftpkgSha256
    // Each fetched package maps field for field onto a REST Package, and a null package list stays
    // null instead of becoming an empty list.
    val packages = info.packages?.let { packages ->
        ArrayList<Package>().apply {
            packages.forEach { pkg ->
                this.add(
                    Package(
                        pkg.fileMd5, pkg.fileUrl, pkg.filename,
                        pkg.ftpkgUrl, pkg.ftpkgSha256,
                        pkg.independent, pkg.name,
                        pkg.pages, pkg.root
                    )
                )
            }
        }
    }

    val packageConfig = info.packageConfig?.let { packageConfig ->
        PackageConfig(
            packageConfig.isLazyLoading,
            packageConfig.entryPagePath
        )
    }

    // The whole source description goes into one SourceFile holding the md5, packages, package
    // config, ftpkg url and hash, and the other SourceFile fields are left null.
    val sourceFileList = listOf(
        SourceFile(null, null, fileMd5, null, packages, packageConfig, ftpkgUrl, ftpkgSha256)
    )

    val versionDescription = info.versionDescription
    var appRuntimeDomain: AppRuntimeDomain? = null
    // A runtime domain object is made only when at least one list exists. For example, a whitelist
    // with no blacklist yields a whitelist Domain and a null blacklist, while two null lists leave
    // appRuntimeDomain null.
    if (info.whiteListDomains != null || info.blackListDomains != null) {
        appRuntimeDomain = AppRuntimeDomain(
            null, null,
            if (info.whiteListDomains != null) Domain(info.whiteListDomains) else null,
            if (info.blackListDomains != null) Domain(info.blackListDomains) else null
        )
    }
    // Menu items are wrapped in a MenuInfo, with id, name, image and darkImage copied unchanged.
    val menuInfo = info.menuInfo?.let { menuInfo ->
        MenuInfo(
            ArrayList<MenuInfoItem>().apply {
                menuInfo.forEach { item ->
                    this.add(MenuInfoItem(item.id, item.name, item.image, item.darkImage))
                }
            }
        )
    }

    val apiInfo = info.apiInfo?.let { fetchApi ->
        ArrayList<Api>().apply {
            fetchApi.forEach { item ->
                this.add(Api(item.apiName, item.url))
            }
        }
    }

    val customData = CustomData(appDescription, sourceFileList, versionDescription, appRuntimeDomain, menuInfo, apiInfo)

    val appVersion = info.appVersion
    val logo = info.logo
    val groupName = info.groupName
    val inGrayRelease = info.inGrayRelease

    // WeChat login data is copied along with its nested extUrls list, and each entry keeps its
    // fieldName and pageUrl.
    val weChatLoginInfo = info.wechatLoginInfo?.let { wechatLoginInfo ->
        WechatLoginInfo(
            wechatLoginInfo.wechatOriginId,
            wechatLoginInfo.profileUrl,
            wechatLoginInfo.phoneUrl,
            wechatLoginInfo.paymentUrl,
            wechatLoginInfo.extUrls?.let { list ->
                ArrayList<WechatLoginInfo.WeChatLoginInfoExtUrls>().apply {
                    list.forEach { urls ->
                        this.add(WechatLoginInfo.WeChatLoginInfoExtUrls(urls.fieldName, urls.pageUrl))
                    }
                }
            }
        )
    }
    val appTag = info.appTag
    val extInfo = info.extInfo
    val projectType = info.projectType
    val preFetchUrl = info.preFetchUrl
    val backgroundFetchUrl = info.backgroundFetchUrl

    return FinStoreApp(
        appId, null, appName, null, null, 1, null, null,
        customData,
        appVersion,
        null,
        logo,
        null,
        groupName,
        inGrayRelease,
        null, null,
        weChatLoginInfo,
        appTag,
        null,
        extInfo,
        projectType,
        preFetchUrl,
        backgroundFetchUrl
    )
}

/**
 * Rebuilds FetchAppletInfo from a stored FinApplet. Direct columns supply most fields, and the
 * decoded FinStoreApp supplies only the domain lists, menu, API list and extInfo, all of which
 * become null when decoding yields nothing.
 */
fun toFetchAppletInfo(app: FinApplet): FetchAppletInfo {
    // Decoded once up front, so every later finStoreApp lookup reuses the same result.
    val finStoreApp = parseFinStoreApp(app.info)
    return FetchAppletInfo(
        appId = AppletTextUtils.nullToEmpty(app.id),
        appName = app.name,
        appDescription = app.description,
        fileMd5 = app.fileMd5,
        packages = app.packages?.let { packages ->
            ArrayList<FetchPackage>().apply {
                packages.forEach { pkg ->
                    this.add(
                        FetchPackage(
                            pkg.fileMd5, pkg.fileUrl, pkg.filename,
                            pkg.ftpkgUrl, pkg.ftpkgSha256,
                            pkg.independent, pkg.name, pkg.pages?.let { appletIds ->
                                ArrayList<String>().apply {
                                    // Each page id passes through nullToEmpty before it is added
                                    // to the new list.
                                    appletIds.forEach { id ->
                                        this.add(AppletTextUtils.nullToEmpty(id))
                                    }
                                }
                            }, pkg.root
                        )
                    )
                }
            }
        },
        ftpkgUrl = app.ftpkgUrl,
        ftpkgSha256 = app.ftpkgSha256,
        packageConfig = app.packageConfig?.let { packageConfig ->
            FetchPackageConfig(
                packageConfig.isLazyLoading,
                packageConfig.entryPagePath
            )
        },
        versionDescription = app.versionDescription,
        whiteListDomains = finStoreApp?.customData?.appRuntimeDomain?.whitelist?.domains,
        blackListDomains = finStoreApp?.customData?.appRuntimeDomain?.blacklist?.domains,
        menuInfo = finStoreApp?.customData?.menuInfo?.list?.let { menuInfo ->
            ArrayList<FetchMenuInfoItem>().apply {
                // Null menu entries are skipped because return@forEach ends only the current
                // iteration, so a list of [item, null, item] yields two FetchMenuInfoItems.
                menuInfo.forEach { item ->
                    this@apply.add(item?.let { FetchMenuInfoItem(it.id, it.name, it.image, it.darkImage) } ?: return@forEach)
                }
            }
        },
        apiInfo = finStoreApp?.customData?.apiInfo?.let { apiInfo ->
            ArrayList<FetchApi>().apply {
                apiInfo.forEach { api ->
                    this.add(FetchApi(api.apiName, api.url))
                }
            }
        },
        appVersion = app.version,
        logo = app.icon,
        groupName = app.groupName,
        inGrayRelease = app.inGrayRelease,
        wechatLoginInfo = app.wechatLoginInfo?.let { wechatLoginInfo ->
            FetchWechatLoginInfo(
                wechatLoginInfo.wechatOriginId,
                wechatLoginInfo.profileUrl,
                wechatLoginInfo.phoneUrl,
                wechatLoginInfo.paymentUrl,
                wechatLoginInfo.extUrls?.let { list ->
                    ArrayList<FetchWechatLoginInfo.WeChatLoginInfoExtUrls>().apply {
                        list.forEach { urls ->
                            this.add(
                                FetchWechatLoginInfo.WeChatLoginInfoExtUrls(urls.fieldName, urls.pageUrl)
                            )
                        }
                    }
                }
            )
        },
        appTag = app.appTag,
        extInfo = finStoreApp?.extInfo,
        projectType = app.projectType,
        preFetchUrl = app.preFetchUrl,
        backgroundFetchUrl = app.backgroundFetchUrl
    )
}

/**
 * Looks up the "finStoreApp" entry of the info map and decodes it as JSON into a FinStoreApp. A
 * null map, a missing entry or a non-String value returns null without any decoding.
 */
private fun parseFinStoreApp(key: Map<String, Any?>?): FinStoreApp? {
    var finStoreApp: FinStoreApp? = null
    if (key != null) {
        try {
            (key["finStoreApp"] as? String)?.let {
                finStoreApp = getGSon().fromJson(it, FinStoreApp::class.java)
            }
        } catch (e: Exception) {
            // Any exception from the decoder is printed and swallowed, so malformed JSON makes the
            // function return null instead of throwing.
            e.printStackTrace()
        }
    }
    return finStoreApp
}
