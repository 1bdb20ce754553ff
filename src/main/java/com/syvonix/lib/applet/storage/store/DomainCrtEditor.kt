/*
 * Keeps certificates in a JsonListFile with at most one per domain, and every change rewrites the
 * whole file.
 */
package com.syvonix.lib.applet.storage.store

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.db.entity.DomainCrt
import java.io.File

/**
 * The domain certificates the store has handed out for one applet, one per domain, kept in the
 * applet's own JSON file.
 */
class DomainCrtEditor internal constructor(file: File) {

    private val records = JsonListFile(file, object : TypeToken<List<DomainCrt>>() {})

    /**
     * toList returns a copy, so callers cannot change the list held in memory; the result is never
     * null, despite the type.
     */
    fun getAll(): List<DomainCrt>? = records.read().toList()

    /** Saves [crt] over the stored certificate of its domain. */
    fun save(crt: DomainCrt) {
        records.update { list ->
            list.removeAll { it.domain == crt.domain }
            // Removing first keeps one entry per domain, and the new entry goes last.
            list.add(crt)
        }
    }

    fun delete(domain: String) {
        records.update { list -> list.removeAll { it.domain == domain } }
    }

    fun clear() {
        records.update { it.clear() }
    }
}
