/*
 * Keeps settings in a JsonListFile with at most one per app id; reload lets DomainCrtStoreManager
 * drop the copy held in memory.
 */
package com.syvonix.lib.applet.storage.store

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.rest.model.PrivacySetting
import java.io.File

/**
 * The privacy settings the store server has given for applets, one per applet id.
 */
class PrivacySettingStore internal constructor(file: File) {

    private val records = JsonListFile(file, object : TypeToken<List<PrivacySetting>>() {})

    internal fun reload() = records.reload()

    /**
     * If the file holds more than one setting for an id, the latest added wins.
     */
    fun getPrivacySetting(appId: String): PrivacySetting? = records.read().lastOrNull { it.appId == appId }

    /** Saves [setting] over the applet's earlier one. */
    fun savePrivacySetting(setting: PrivacySetting) {
        records.update { list ->
            list.removeAll { it.appId == setting.appId }
            list.add(setting)
        }
    }
}
