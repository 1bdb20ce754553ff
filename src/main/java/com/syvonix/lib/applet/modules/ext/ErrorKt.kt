package com.syvonix.lib.applet.modules.ext

/** The text as the message of a failure handed to a callback (never null). */
fun String?.toErrorMessage(): String = this ?: ""
