/*
 * Keeps the list in memory after the first read. Every method locks the instance, so one instance
 * serializes its own reads and writes, but not those of other instances or processes on the same
 * file.
 */
package com.syvonix.lib.applet.storage.store

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * A list of records kept as one JSON file; read once, written whole on every change. A missing or
 * unreadable file reads as empty.
 */
internal class JsonListFile<T>(private val file: File, private val type: TypeToken<List<T>>) {

    private var records: MutableList<T>? = null

    @Synchronized
    fun read(): MutableList<T> {
        records?.let { return it }
        val loaded: MutableList<T> = try {
            // Gson gives null for an empty file, which becomes an empty list.
            if (file.exists()) gSon.fromJson<List<T>>(file.readText(), type.type)?.toMutableList() ?: mutableListOf() else mutableListOf()
        } catch (e: Exception) {
            e.printStackTrace()
            mutableListOf()
        }
        // A failed read is cached as empty too, so the next update writes over the unreadable
        // file.
        records = loaded
        return loaded
    }

    @Synchronized
    fun update(change: (MutableList<T>) -> Unit) {
        val list = read()
        // The list in memory is changed before the file is written.
        change(list)
        // Creates nested store folders on the first write.
        file.parentFile?.mkdirs()
        file.writeText(gSon.toJson(list))
    }

    /** Forgets the copy in memory, so the next read sees what another process wrote. */
    @Synchronized
    fun reload() {
        records = null
    }
}
