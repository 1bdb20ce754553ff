package com.syvonix.lib.applet.modules.ext

/**
 * The text helpers of AppletTextUtils.kt under the class name Java-style callers use
 * (`AppletTextUtils.nullToEmpty(s)`).
 */
object AppletTextUtils {

    @JvmStatic
    fun nullToEmpty(text: String?): String = text.nullToEmpty()

    /** [text], or [defaultValue] (empty unless given) when it is null or empty. */
    @JvmStatic
    @JvmOverloads
    fun orDefault(text: String?, defaultValue: String = ""): String = text.orDefault(defaultValue)
}
