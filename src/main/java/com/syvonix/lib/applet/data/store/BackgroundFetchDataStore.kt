/*
 * Keeps background-fetch records in a JSON list file, one per fetch type, and replaces a type's
 * record when a new one is saved.
 */
package com.syvonix.lib.applet.data.store

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.storage.store.JsonListFile
import java.io.File

/**
 * The background-fetch records of one applet of one store server for one user, one per fetch type,
 * kept in their own JSON file.
 */
class BackgroundFetchDataStore internal constructor(file: File) {

    private val records = JsonListFile(file, object : TypeToken<List<BackgroundFetchData>>() {})

    /**
     * Null when nothing has been saved for that type.
     */
    fun getByFetchType(fetchType: String): BackgroundFetchData? = records.read().lastOrNull { it.id == fetchType }

    /** Saves [data] over the record of its fetch type. */
    fun save(data: BackgroundFetchData) {
        // Removing and then adding inside one update keeps at most one record per id; the new
        // record goes to the end.
        records.update { list ->
            list.removeAll { it.id == data.id }
            list.add(data)
        }
    }
}
