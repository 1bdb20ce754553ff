/*
 * Builds explicit intents for a screen class with string extras. The vararg forms gather their
 * pairs into an array and go through createIntent.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.content.Intent

/** Builds an intent for a screen with string extras. */
object IntentBuilder {

    /** An intent for [cls] carrying each of [extras] as a string extra. */
    fun createIntent(context: Context, cls: Class<*>, extras: Array<Pair<String, String?>>): Intent {
        val intent = Intent(context, cls)
        // A later pair with the same key replaces an earlier one, and a null value is still put as
        // a null string extra.
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return intent
    }

    /** As [createIntent], the extras given one by one. */
    fun build(context: Context, cls: Class<*>, vararg extras: Pair<String, String?>): Intent =
        createIntent(context, cls, arrayOf(*extras))
}

/** An intent from this context for [cls] with [extras] as string extras ([IntentBuilder.build]). */
fun Context.buildIntent(cls: Class<*>, vararg extras: Pair<String, String?>): Intent =
    IntentBuilder.build(this, cls, *extras)
