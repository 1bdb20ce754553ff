/*
 * Keeps per-applet extra information as (applet id, JSON text) pairs in a JSON list file; remove
 * drops every pair with that id.
 */
package com.syvonix.lib.applet.db.filestore

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.storage.store.JsonListFile
import java.io.File

/**
 * Extra information kept per applet (its id and a JSON text), dropped with the applet.
 */
class AppExtInfoStore internal constructor(file: File) {

    private val records = JsonListFile(file, object : TypeToken<List<Pair<String, String>>>() {})

    internal fun reload() = records.reload()

    fun remove(appId: String) {
        records.update { list -> list.removeAll { it.first == appId } }
    }

    fun clear() {
        records.update { it.clear() }
    }
}
