/*
 * Each wrap returns a new object that forwards every call straight to the platform result it
 * holds.
 */
package com.syvonix.lib.applet.tbs

/**
 * Wraps the system engine's dialog results as this package's JsResult and JsPromptResult.
 */
object JsResultAdapter {

    fun wrap(result: android.webkit.JsResult): JsResult = object : JsResult {
        override fun cancel() = result.cancel()

        override fun confirm() = result.confirm()
    }

    fun wrap(result: android.webkit.JsPromptResult): JsPromptResult = object : JsPromptResult {
        override fun cancel() = result.cancel()

        override fun confirm() = result.confirm()

        // Answers the prompt with that text, and a null value is passed through as is.
        override fun confirm(value: String?) = result.confirm(value)
    }
}
