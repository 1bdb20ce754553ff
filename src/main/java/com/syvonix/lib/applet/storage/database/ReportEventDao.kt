/*
 * Keeps report events in a JsonListFile. Each change edits the list in memory under that file's
 * lock and rewrites the whole file, so writes to one file need to go through one instance.
 */
package com.syvonix.lib.applet.storage.database

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.storage.store.JsonListFile
import java.io.File

/**
 * The events waiting to be reported to one store server, oldest first, kept in their own JSON file.
 */
class ReportEventDao internal constructor(file: File) {

    private val records = JsonListFile(file, object : TypeToken<List<ReportEvent>>() {})

    fun insert(event: ReportEvent) {
        // Appends, so the oldest events stay first.
        records.update { it.add(event) }
    }

    fun insertAll(events: List<ReportEvent>) {
        records.update { it.addAll(events) }
    }

    fun getAll(): List<ReportEvent> = records.read()

    /** The events of [ids] have been reported: they go. */
    fun deleteAll(ids: Collection<String>) {
        // Ids that are not held are ignored, and the file is rewritten even when nothing matches.
        records.update { list -> list.removeAll { it.id in ids } }
    }
}
