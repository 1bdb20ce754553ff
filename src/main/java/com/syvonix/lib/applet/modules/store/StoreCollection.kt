/*
 * Builds one StoreImpl per distinct api server of the config at construction. It keeps config
 * order, so the first server stays the default.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * One [AppletStore] per store server in the app's config, keyed by api server; the first one
 * configured is the default.
 */
class StoreCollection(application: Application, finAppConfig: FinAppConfig) {

    private val stores: Map<String, AppletStore> = LinkedHashMap<String, AppletStore>().also { map ->
        finAppConfig.finStoreConfigs.forEach { config ->
            if (!map.containsKey(config.apiServer)) {
                // A repeated api server keeps its first config; later ones are skipped, not
                // merged.
                map[config.apiServer] = StoreImpl(application, finAppConfig, config, this)
            }
        }
    }

    fun getStore(apiServer: String?): AppletStore? = stores[apiServer]

    fun getDefaultStore(): AppletStore? = stores.values.firstOrNull()

    fun getAllStores(): List<AppletStore> = stores.values.toList()

    /** False when the config names more store servers than [MAX_STORES]. */
    fun isStoreNumValid(): Boolean = stores.size <= MAX_STORES

    companion object {
        /**
         * The limit is checked after duplicates are dropped: twelve configs naming ten servers are
         * valid.
         */
        const val MAX_STORES = 10
    }
}
