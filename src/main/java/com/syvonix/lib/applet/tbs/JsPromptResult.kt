/*
 * Adds the prompt's text answer to JsResult's cancel and confirm.
 */
package com.syvonix.lib.applet.tbs

/**
 * The user's answer to a JavaScript prompt, which confirms with the entered text.
 */
interface JsPromptResult : JsResult {

    fun confirm(result: String?)
}
