package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.interfaces.IApi

/**
 * The host's extension APIs, found by the names that each API's apis() returns.
 */
class ExtensionApiManager {

    private val apis = linkedMapOf<String, IApi>()

    fun registerApi(api: IApi) {
        api.apis().forEach { apis[it] = api }
    }

    fun getRegisteredApis(): Map<String, IApi> = apis

    /** The APIs applet [appId] may call: those on its whitelist, or all of them without one. */
    fun getRegisteredApis(appId: String): Map<String, IApi> =
        localAppletApiWhiteLists[appId]?.let { names -> apis.filterKeys { it in names } } ?: apis

    /** Per local applet, the API names it may call; null lets it call them all. */
    private val localAppletApiWhiteLists = mutableMapOf<String, List<String>?>()

    fun setLocalAppletApiWhiteList(appId: String, apiWhiteList: List<String>?) {
        localAppletApiWhiteLists[appId] = apiWhiteList
    }
}
