package com.syvonix.lib.applet.modules.ext

/** The helpers of Ext.kt under the class name Java-style callers use (`Ext.orZero(n)`). */
object Ext {

    /** [value], or 0 when it is null. */
    @JvmStatic
    fun orZero(value: Long?): Long = value.orZero()
}
