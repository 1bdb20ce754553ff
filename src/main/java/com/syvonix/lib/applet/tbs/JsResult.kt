/*
 * An engine-neutral dialog answer that the wrappers map onto each engine's own result.
 */
package com.syvonix.lib.applet.tbs

/**
 * The user's answer to a JavaScript dialog, for either engine.
 */
interface JsResult {

    fun cancel()

    fun confirm()
}
