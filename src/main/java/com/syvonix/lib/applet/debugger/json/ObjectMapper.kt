/*
 * Converts values into org.json structures recursively, reading plain objects' fields by
 * reflection up the class chain, then casts the result to the requested class.
 */
package com.syvonix.lib.applet.debugger.json

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

/**
 * Turns protocol models into JSON: an object's fields become members (null ones left out), maps
 * and collections their JSON forms, JSON values and primitives stay as they are.
 */
class ObjectMapper {

    /**
     * type.cast throws ClassCastException when the result is not of that class, for example when a
     * String value is requested as JSONObject.
     */
    fun <T> convertValue(value: Any?, type: Class<T>): T = type.cast(toJson(value))

    private fun toJson(value: Any?): Any? = when (value) {
        null -> null
        is JSONObject, is JSONArray, is String, is Number, is Boolean -> value
        is Map<*, *> -> JSONObject().also { json -> value.forEach { (k, v) -> toJson(v)?.let { json.put(k.toString(), it) } } }
        is Iterable<*> -> JSONArray().also { json -> value.forEach { json.put(toJson(it) ?: JSONObject.NULL) } }
        is Enum<*> -> value.name
        else -> JSONObject().also { json ->
            var type: Class<*>? = value.javaClass
            // Stops at Object; a superclass's fields are added after the subclass's, so a parent
            // field with the same name overwrites the child's value.
            while (type != null && type != Any::class.java) {
                type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.forEach { field ->
                    field.isAccessible = true
                    // Null fields are left out, whereas null items in a collection become
                    // JSONObject.NULL.
                    toJson(field.get(value))?.let { json.put(field.name, it) }
                }
                type = type.superclass
            }
        }
    }
}
