/*
 * Context shortcuts that build a toast from a string resource or text, show it right away with a
 * short or long duration, and return it so the caller can cancel it.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.widget.Toast

inline fun Context.longToast(textRes: Int): Toast = Toast.makeText(this, textRes, Toast.LENGTH_LONG).also { it.show() }

inline fun Context.toast(textRes: Int): Toast = Toast.makeText(this, textRes, Toast.LENGTH_SHORT).also { it.show() }

inline fun Context.longToast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_LONG).also { it.show() }

inline fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
