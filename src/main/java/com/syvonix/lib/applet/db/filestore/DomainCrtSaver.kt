/*
 * Keeps per-user copies of applet records in a JSON list file, one per applet id and user id.
 * record and uploadUsage both simply save, and getUsedApplets reads the list back as a new list.
 */
package com.syvonix.lib.applet.db.filestore

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.storage.store.JsonListFile
import java.io.File

/**
 * The release applets a user has had, one record per applet id and user.
 */
class DomainCrtSaver internal constructor(file: File) {

    private val records = JsonListFile(file, object : TypeToken<List<FinApplet>>() {})

    internal fun reload() = records.reload()

    /** Saves a copy of the applet for the user, replacing that user's earlier record of it. */
    fun save(finApplet: FinApplet, userId: String?) {
        // The round trip through Gson makes a separate object, so setting userId leaves the
        // caller's applet untouched.
        val record = gSon.fromJson(gSon.toJson(finApplet), FinApplet::class.java).also { it.userId = userId }
        records.update { list ->
            list.removeAll { it.id == record.id && it.userId == userId }
            list.add(record)
        }
    }

    /** Records that the user used the applet: see [save]. */
    fun record(finApplet: FinApplet, userId: String?) = save(finApplet, userId)

    /** Hands the applet's use to the host, which reads this store back: see [save]. */
    fun uploadUsage(finApplet: FinApplet, userId: String?) = save(finApplet, userId)

    fun getUsedApplets(): List<FinApplet>? = records.read().toList()

    fun remove(predicate: (FinApplet) -> Boolean) {
        records.update { list -> list.removeAll(predicate) }
    }

    fun clear() {
        records.update { it.clear() }
    }
}
