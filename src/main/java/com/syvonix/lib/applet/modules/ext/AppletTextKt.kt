package com.syvonix.lib.applet.modules.ext

/**
 * Puts the host's own word for "mini-app" (FinAppConfig.appletText) into a message shown to the
 * user, by [resolveAppletText].
 */
fun formatText(text: String): String = text.resolveAppletText()

/** [formatText] on this message. */
@JvmName("formatThisText")
fun String.formatText(): String = formatText(this)

/** [formatText] on this message. */
fun String.replaceParams(): String = formatText(this)

/** The message as the user is shown it: see [formatText]. */
fun toLocalMessage(text: String): String = formatText(text)
