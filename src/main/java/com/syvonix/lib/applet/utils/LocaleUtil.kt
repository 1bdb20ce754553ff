package com.syvonix.lib.applet.utils

import java.util.Locale

/**
 * The device language, sent to the store server as the "lang" header.
 */
object LocaleUtil {

    /** The default locale's language code, such as "zh" or "en". */
    fun getLang(): String = Locale.getDefault().language
}
