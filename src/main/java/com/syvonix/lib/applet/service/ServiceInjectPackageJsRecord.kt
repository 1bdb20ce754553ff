/*
 * Groups a key, its package script strings and their result callback.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

data class ServiceInjectPackageJsRecord(
    val key: String,
    val packageJss: List<String>,
    val valueCallback: ValueCallback<String>
)
