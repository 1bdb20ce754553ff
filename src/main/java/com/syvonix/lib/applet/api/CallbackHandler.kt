/*
 * These helpers build the JSON results that APIs hand back and fail callbacks with them. Most give
 * an errMsg of "<event>:fail <reason>", and an empty or null reason gives "<event>:fail" with no
 * trailing space. Others (cancelAsFail, fail, and the url-only illegalDomain) put their text in
 * errMsg unprefixed. The JvmName twins give Java callers the same results as the extension forms.
 * callbackDelegate carries an IPC answer back onto the main thread.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject

/*
 * The results an API hands back to the applet's script: a JSON object whose errMsg is
 * "<api>:ok", or "<api>:fail" with the reason after a space.
 */

/** A success result of the API [event]. */
fun apiOk(event: String): JSONObject = JSONObject().put("errMsg", "$event:ok")

/** A failure result of the API [event], with [msg] as the reason when there is one. */
@JvmOverloads
fun apiFail(event: String, msg: String? = null): JSONObject =
    JSONObject().put("errMsg", if (msg.isNullOrEmpty()) "$event:fail" else "$event:fail $msg")

/** Fails the call of [event]: no API of that name is there to run it. */
fun ICallback.apiUnimplemented(event: String) {
    // For example, a call of getFoo fails with {"errMsg":"getFoo:fail not supported"}.
    onFail(apiFail(event, "not supported"))
}

/** The failure result of [event] with the reason [msg], as text. */
fun apiFailString(event: String, msg: String?): String = apiFail(event, msg).toString()

/** The plain failure result of this event name, as text. */
fun String.apiFailString(): String = apiFail(this).toString()

/** The success result of this event name, as text. */
fun String.apiOkString(): String = apiOk(this).toString()

/** Fails the call as cancelled by the user. */
fun ICallback.cancelAsFail() {
    // The errMsg is just "cancel", with no event prefix; because errMsg is set, BridgeCallback
    // does not replace it.
    onFail(JSONObject().put("errMsg", "cancel"))
}

/** Fails [event]: the user denied the scope it needs. */
fun ICallback.authDeny(event: String) {
    onFail(apiFail(event, "auth deny"))
}

/** Fails [event]: the applet's scope for it was turned off, so it is not asked again. */
fun ICallback.disableAuthorized(event: String) {
    // For example, getLocation gives "getLocation:fail unauthorized disableauthorized".
    onFail(JSONObject().put("errMsg", disableAuthorizedMsg(event)))
}

/** The errMsg of [event] failed because the applet's scope for it was turned off. */
fun disableAuthorizedMsg(event: String): String = "$event:fail unauthorized disableauthorized"

/** Fails [callback]'s call of [event]: the applet's scope for it was turned off. */
@JvmName("disableAuthorizedCall")
fun disableAuthorized(callback: ICallback, event: String) = callback.disableAuthorized(event)

/** Fails [event]: the host's config turned this API off. */
fun disabled(callback: ICallback, event: String) {
    callback.onFail(apiFail(event, "disabled"))
}

/** Fails [event]: Android refused the [permissions] it needs. */
fun ICallback.unauthorized(event: String, vararg permissions: String) {
    // The vararg and array forms both become lists, so all three overloads produce the same text.
    unauthorized(event, permissions.toList())
}

/** Fails [event]: Android refused the [permissions] it needs. */
@JvmName("unauthorizedArray")
fun ICallback.unauthorized(event: String, permissions: Array<String>) {
    unauthorized(event, permissions.toList())
}

/** Fails [event]: Android refused the [permissions] it needs. */
fun ICallback.unauthorized(event: String, permissions: List<String>) {
    // For example, permissions p1 and p2 give "<event>:fail unauthorized p1, p2"; an empty list
    // leaves a trailing space after "unauthorized".
    onFail(JSONObject().put("errMsg", unauthorizedMsg(event, permissions)))
}

/** The errMsg of [event] failed because Android refused the [permissions] it needs. */
fun unauthorizedMsg(event: String, permissions: List<String>): String =
    "$event:fail unauthorized " + permissions.joinToString()

/** Fails [callback]'s call of [event]: Android refused the [permissions] it needs. */
@JvmName("unauthorizedCall")
fun unauthorized(callback: ICallback, event: String, permissions: List<String>) = callback.unauthorized(event, permissions)

/** Fails [event]: the url's domain is not among the applet's allowed domains ([result] says why). */
fun ICallback.illegalDomain(event: String, result: Any?) {
    // The result is appended through its string form, so null appears as "null".
    onFail(apiFail(event, "url not in domain list $result"))
}

/** Fails [url]'s call: it is not a url of an allowed scheme. */
fun illegalDomain(callback: ICallback, url: String) {
    // No event prefix is added: the errMsg is just the fixed text followed by the url.
    callback.onFail(JSONObject().put("errMsg", "url not in domain list $url"))
}

/** Fails the call with [errMsg] (the "<api>:fail…" text): the url's host is unknown. */
fun ICallback.unknownHost(errMsg: String) {
    // The text is appended to the caller's errMsg, so "request:fail" becomes "request:fail unknown
    // host".
    onFail(JSONObject().put("errMsg", "$errMsg unknown host"))
}

/** Fails the call with [msg] as its errMsg. */
fun ICallback.fail(msg: String) {
    // The message is used as errMsg exactly as given, without an event prefix.
    onFail(JSONObject().put("errMsg", msg))
}

/** Fails [callback]'s call with [msg] as its errMsg. */
@JvmName("failCall")
fun fail(callback: ICallback, msg: String) = callback.fail(msg)

/** A failure result of [event] with the exception [e]'s message as the reason. */
fun apiFail(event: String, e: Throwable): JSONObject = apiFail(event, e.message)

/** Fails [callback]'s call of [event]: the url's domain is not among the applet's allowed domains. */
@JvmName("illegalDomainCall")
fun illegalDomain(callback: ICallback, event: String, result: Any?) = callback.illegalDomain(event, result)

/** Fails [callback]'s call with [errMsg] (the "<api>:fail…" text): the url's host is unknown. */
@JvmName("unknownHostCall")
fun unknownHost(callback: ICallback, errMsg: String) = callback.unknownHost(errMsg)

/** Fails [event]: the scope it names is not one the SDK knows. */
fun ICallback.invalidScope(event: String) {
    onFail(apiFail(event, "invalid scope"))
}

/** Fails [callback]'s call of [event]: the user denied the scope it needs. */
@JvmName("authDenyCall")
fun authDeny(callback: ICallback, event: String) = callback.authDeny(event)

/** Fails [event]: the user declined what it asked (a scope prompt). */
fun userDeny(callback: ICallback?, event: String) {
    // A null callback makes this do nothing.
    callback?.onFail(apiFail(event, "user deny"))
}

/** A result whose errMsg is [msg]. */
fun apiMsg(msg: String): JSONObject = JSONObject().put("errMsg", msg)

/**
 * The host's answer over IPC handed on to [callback] on the main thread: a success with its JSON
 * (none when it is empty or no object), a failure with the host's JSON, or a cancel.
 */
fun callbackDelegate(callback: ICallback): IpcCallback = object : IpcCallback.IpcCallbackListener() {
    override fun onSuccess(result: String?) {
        // The answer is posted to the main thread, so the callback runs there whatever thread the
        // IPC answer arrives on.
        MainThreadHandler.getHandler().post { callback.onSuccess(result.toJsonOrNull()) }
    }

    override fun onFailure(code: Int, error: String?) {
        // The failure code is not passed on; only the host's error JSON reaches the callback.
        MainThreadHandler.getHandler().post { callback.onFail(error.toJsonOrNull()) }
    }

    override fun onCancel() {
        MainThreadHandler.getHandler().post { callback.onCancel() }
    }
}

private fun String?.toJsonOrNull(): JSONObject? = try {
    // Null or empty text gives null, and text that is not a JSON object throws JSONException,
    // which is caught and also gives null.
    if (isNullOrEmpty()) null else JSONObject(this)
} catch (e: org.json.JSONException) {
    null
}
