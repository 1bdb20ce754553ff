package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.data.store.DomainCrtCache
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * The store server's answer to a batch version request: the applets it found, and the ids it
 * could not serve.
 */
data class GrayAppletVersionBatchResp(
    val succDataList: List<Item>? = null,
    val failList: List<String>? = null
) {
    /**
     * One applet found by the batch request, with its current release.
     */
    data class Item(
        val appId: String? = null,
        val appletInfo: FinStoreApp? = null
    ) {
        /**
         * The applet record for this release, bound to the store at [apiUrl]; the user is set
         * when saved.
         */
        fun toFinApplet(
            requestType: String?,
            domainCrtCache: DomainCrtCache?,
            appletType: String,
            apiUrl: String,
            extraData: Map<String, Any>?,
            hashcode: String? = null
        ): FinApplet = (appletInfo ?: FinStoreApp(appId = appId ?: ""))
            .toFinApplet(requestType, domainCrtCache, appletType, apiUrl, extraData, hashcode)
    }
}
