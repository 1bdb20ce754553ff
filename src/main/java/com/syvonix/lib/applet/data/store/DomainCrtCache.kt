/*
 * Caches applet records in a JSON list file, keyed by applet id plus type. Reads use the list
 * already loaded, and reload reads the file again first. saveApplet replaces a matching record,
 * while removeApplet drops all of an id's types.
 */
package com.syvonix.lib.applet.data.store

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.storage.store.JsonListFile
import java.io.File

/**
 * The applet records the SDK has fetched from its stores, one per applet id and type.
 */
class DomainCrtCache internal constructor(file: File) {

    private val records = JsonListFile(file, object : TypeToken<List<FinApplet>>() {})

    internal fun reload() = records.reload()

    /**
     * Returns a new list on each call and is never null here, despite the declared type.
     */
    fun getAllApplets(): List<FinApplet>? = records.read().toList()

    /**
     * Types are compared after FinAppletType.parse, so any stored name that parses to the same
     * type matches.
     */
    fun getApplet(appId: String, appType: FinAppletType): FinApplet? =
        records.read().firstOrNull { it.id == appId && FinAppletType.parse(it.appletType) == appType }

    /** As above, the type given by its record name. */
    fun getApplet(appId: String, appType: String): FinApplet? = getApplet(appId, FinAppletType.parse(appType))

    /** As [getApplet]; with [reload] the records are read again from disk first. */
    fun loadApplet(appId: String, appType: FinAppletType, reload: Boolean): FinApplet? {
        // Without reload, the answer comes from the list already in memory.
        if (reload) {
            records.reload()
        }
        return getApplet(appId, appType)
    }

    /** Replaces the record of the same id and type. */
    fun saveApplet(finApplet: FinApplet) {
        // Matches on the raw appletType strings, whereas getApplet compares parsed types.
        records.update { list ->
            list.removeAll { it.id == finApplet.id && it.appletType == finApplet.appletType }
            list.add(finApplet)
        }
    }

    /** Removes the applet's records of every type. */
    fun removeApplet(appId: String) {
        records.update { list -> list.removeAll { it.id == appId } }
    }

    fun clear() {
        records.update { it.clear() }
    }
}
