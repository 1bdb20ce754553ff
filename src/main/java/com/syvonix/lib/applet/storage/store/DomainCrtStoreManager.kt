/*
 * Builds every store path under one folder in filesDir and hands out the stores. Four held stores
 * are made once per instance. Per-applet editors and caches are made anew on each call, and
 * report-event daos are cached per server. Server urls and user ids, and the applet id in
 * certificate paths, appear in paths as the hex of their hashCode.
 */
package com.syvonix.lib.applet.storage.store

import android.content.Context
import com.syvonix.lib.applet.data.store.BackgroundFetchDataStore
import com.syvonix.lib.applet.data.store.DomainCrtCache
import com.syvonix.lib.applet.db.filestore.AppExtInfoStore
import com.syvonix.lib.applet.db.filestore.DomainCrtSaver
import com.syvonix.lib.applet.storage.database.ReportEventDao
import com.syvonix.lib.applet.storage.database.RequestCacheDao
import java.io.File

/**
 * The SDK's local stores, as JSON files under the app's files dir: the applet records, the applets
 * each user has had, the applets' extra info, privacy settings and domain certificates. One
 * instance per process.
 */
class DomainCrtStoreManager private constructor(context: Context) {

    /**
     * Only the path is built here; no folder is created.
     */
    private val dir = File(context.filesDir, STORE_DIR)

    /** The applet records (its JVM getter is renamed so that [getAppletStore] can stay as well). */
    @get:JvmName("appletStore")
    val appletStore = DomainCrtCache(File(dir, "applets.json"))

    private val usedAppletStore = DomainCrtSaver(File(dir, "used_applets.json"))

    private val appExtInfoStore = AppExtInfoStore(File(dir, "applet_ext_info.json"))

    private val privacySettingStore = PrivacySettingStore(File(dir, "privacy_settings.json"))

    /**
     * This is the same object as appletStore, and getAppletDao and getDomainCrtCache return it
     * too.
     */
    fun getAppletStore(): DomainCrtCache = appletStore

    fun getAppletDao(): DomainCrtCache = appletStore

    fun getDomainCrtCache(): DomainCrtCache = appletStore

    /**
     * getUsedAppletStore, getDomainCrtSaver, getAppletUsageRecorder and appletUsageUploader all
     * return this one saver.
     */
    fun getUsedAppletStore(): DomainCrtSaver = usedAppletStore

    fun getDomainCrtSaver(): DomainCrtSaver = usedAppletStore

    fun getAppExtInfoStore(): AppExtInfoStore = appExtInfoStore

    /** Where an applet's use is recorded for its user (the host reads it back from the file). */
    fun getAppletUsageRecorder(): DomainCrtSaver = usedAppletStore

    fun appletUsageUploader(): DomainCrtSaver = usedAppletStore

    fun privacySettingStore(): PrivacySettingStore = privacySettingStore

    /** The domain certificates of applet [appId]. */
    fun getDomainCrtEditor(appId: String): DomainCrtEditor =
        DomainCrtEditor(File(dir, "domain_crts/${Integer.toHexString(appId.hashCode())}.json"))

    /** The background-fetch records of applet [appId] of the server [apiUrl] for user [userId]. */
    fun getBackgroundFetchDataStore(apiUrl: String?, appId: String, userId: String?): BackgroundFetchDataStore {
        // Null and empty strings share hash 0 and so map to folder "0"; a negative hash gives
        // eight digits, for example -1 gives "ffffffff".
        val server = Integer.toHexString(apiUrl.orEmpty().hashCode())
        val user = Integer.toHexString(userId.orEmpty().hashCode())
        // A new store is made on each call, with a path such as
        // backgroundfetch/server/appId/user.json.
        return BackgroundFetchDataStore(File(dir, "backgroundfetch/$server/$appId/$user.json"))
    }

    /** The request caches of applet [appId] of the server [apiUrl] for user [userId]. */
    fun getRequestCacheDao(apiUrl: String?, appId: String, userId: String?): RequestCacheDao {
        val server = Integer.toHexString(apiUrl.orEmpty().hashCode())
        val user = Integer.toHexString(userId.orEmpty().hashCode())
        // A new dao is made on each call and reads its file afresh on first use.
        return RequestCacheDao(File(dir, "requestcache/$server/$appId/$user.json"))
    }

    /**
     * Guarded by getReportEventDao's lock and never cleared, so each server's dao lives as long as
     * this manager.
     */
    private val reportEventDaos = HashMap<String, ReportEventDao>()

    /**
     * The events waiting to be reported to the server [apiUrl]: one keeper per server, so that an
     * event recorded while a report's events are deleted on another thread is not written over.
     */
    @Synchronized
    fun getReportEventDao(apiUrl: String?): ReportEventDao = reportEventDaos.getOrPut(apiUrl.orEmpty()) {
        // Keyed and named by the same apiUrl.orEmpty(), so null and an empty string share one dao
        // and one file.
        ReportEventDao(File(dir, "reportevents/${Integer.toHexString(apiUrl.orEmpty().hashCode())}.json"))
    }

    /**
     * Only the four held stores reload; editors, request caches and report daos are left alone.
     */
    private fun reload() {
        appletStore.reload()
        usedAppletStore.reload()
        appExtInfoStore.reload()
        privacySettingStore.reload()
    }

    companion object {

        private const val STORE_DIR = "fin_applet_store"

        @Volatile
        private var instance: DomainCrtStoreManager? = null

        /** With [reload] the stores are read again from disk, to see another process's writes. */
        @Synchronized
        fun getInstance(context: Context, reload: Boolean = true): DomainCrtStoreManager {
            // Once the instance exists, later calls ignore the context they pass.
            val manager = instance ?: DomainCrtStoreManager(context.applicationContext).also { instance = it }
            // With the default true, every call reloads the held stores, the first call included.
            if (reload) {
                manager.reload()
            }
            return manager
        }

        /** Deletes an applet's files in the named store (such as "requestcache") of one server. */
        fun deleteStore(context: Context, name: String, apiUrl: String?, appId: String) {
            val server = Integer.toHexString(apiUrl.orEmpty().hashCode())
            // Removes the applet's folder for every user under that server, matching the
            // name/server/appId layout of the request-cache and background-fetch paths; a missing
            // folder raises no error.
            File(context.filesDir, "$STORE_DIR/$name/$server/$appId").deleteRecursively()
        }
    }
}
