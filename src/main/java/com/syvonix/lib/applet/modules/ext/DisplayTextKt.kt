package com.syvonix.lib.applet.modules.ext

/*
 * Texts as the SDK's screens show them.
 */

/** The text, or "" for null. */
fun String?.orEmptyString(): String = this ?: ""

/** The text, or "" for null. */
fun String?.orEmptyText(): String = this ?: ""

/** The text with "小程序"/"mini-app" in the host's own word for it ([resolveAppletText]). */
fun String.toDisplayText(): String = resolveAppletText()

/** The text with "小程序"/"mini-app" in the host's own word for it ([resolveAppletText]). */
fun String.localizedText(): String = resolveAppletText()

/** The text with its "{docName}" mark replaced by the privacy document's name [docName]. */
fun String.withDocName(docName: String): String = replace("{docName}", docName)
