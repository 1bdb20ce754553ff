/*
 * Backs a Kotlin property with one shared-preferences file. The default's type decides how a value
 * is read, and the written value's type decides how it is stored. Strings, booleans and numbers
 * use the native getters and setters, while other values round-trip through Gson as JSON strings.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the SDK's shared preferences under [key], [default] until set: strings,
 * booleans and numbers as they are, anything else (lists too) as JSON.
 */
class PreferenceDelegate<T>(context: Context, private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The branch is chosen by the default's runtime type, not by the stored data, so a key written
     * with another type than the default's is read through the default's getter.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is String -> prefs.getString(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        is Int -> prefs.getInt(key, default)
        is Long -> prefs.getLong(key, default)
        is Float -> prefs.getFloat(key, default)
        is List<*> -> prefs.getString(key, null)?.let { gSon.fromJson(it, List::class.java) } ?: default
        else -> prefs.getString(key, null)?.let { gSon.fromJson(it, (default as Any?)?.javaClass ?: Any::class.java) } ?: default
    } as T

    /**
     * A null value falls to the else branch and is stored as Gson's "null". When read back, that
     * parses to null, and the getter then returns the default.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // apply() writes to disk asynchronously, but the in-memory preferences are updated at
        // once, so a following read sees the new value.
        prefs.edit().apply {
            when (value) {
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, gSon.toJson(value))
            }
        }.apply()
    }

    private companion object {
        /**
         * Every PreferenceDelegate shares this one file, so keys must be unique across properties.
         */
        const val PREFS_NAME = "fin_applet_preferences"
    }
}
