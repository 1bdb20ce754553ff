/*
 * Keeps request caches in a JsonListFile with at most one entry per cache id. Saving removes any
 * entry of the same id before adding, and every change rewrites the whole file.
 */
package com.syvonix.lib.applet.storage.database

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.db.entity.RequestCache
import com.syvonix.lib.applet.storage.store.JsonListFile
import java.io.File

/**
 * The request caches of one applet of one store server for one user, one per cache id, kept in
 * their own JSON file.
 */
class RequestCacheDao internal constructor(file: File) {

    private val records = JsonListFile(file, object : TypeToken<List<RequestCache>>() {})

    /**
     * lastOrNull takes the latest added entry when the file holds more than one for an id.
     */
    fun getCache(cacheId: String): RequestCache? = records.read().lastOrNull { it.cacheId == cacheId }

    /** Saves [requestCache] over the entry of its cache id. */
    fun saveCache(requestCache: RequestCache) {
        records.update { list ->
            list.removeAll { it.cacheId == requestCache.cacheId }
            // The saved entry moves to the end of the list.
            list.add(requestCache)
        }
    }

    fun removeCache(cacheId: String) {
        records.update { list -> list.removeAll { it.cacheId == cacheId } }
    }

    fun clearAll() {
        // Leaves an empty JSON array in the file; the file is not deleted.
        records.update { it.clear() }
    }
}
