/*
 * Backs a property with a shared-preferences file through typed getters and setters. Only Long,
 * Int, Boolean and String are supported, and any other type throws on read or write.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the SDK's shared preferences under [key]; Long, Int, Boolean and String
 * values.
 */
class SharedPrefDelegate<T>(
    private val context: Context,
    private val key: String,
    private val default: T
) : ReadWriteProperty<Any?, T> {

    /**
     * Opened lazily on first access, so constructing the delegate does not touch storage.
     */
    private val prefs by lazy { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    /**
     * The default's runtime type selects the getter, so a null default reaches the else branch and
     * throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Long -> prefs.getLong(key, default)
        is Int -> prefs.getInt(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        is String -> prefs.getString(key, default)
        else -> throw IllegalArgumentException("unsupported preference type for $key")
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        // A null value matches no branch and throws as well.
        when (value) {
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalArgumentException("unsupported preference type for $key")
        }
        editor.apply()
    }

    private companion object {
        /**
         * This is a different file from PreferenceDelegate's, so the two delegates never share
         * keys.
         */
        const val PREFS_NAME = "fin_applet_store"
    }
}
