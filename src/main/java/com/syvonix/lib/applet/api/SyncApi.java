/*
 * Adds a synchronous invoke that the registry's invokeSync uses, and keeps the asynchronous invoke
 * abstract. Its two helpers build the same errMsg results as the Kotlin helpers.
 */
package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * An API class that also answers synchronous calls: {@link #invoke(String, JSONObject)} returns
 * the result JSON as text (null or empty when it serves no such name synchronously).
 */
public abstract class SyncApi extends BaseApi {

    public SyncApi(Context context) {
        super(context);
    }

    public abstract String invoke(String event, JSONObject param);

    @Override
    public abstract void invoke(String event, JSONObject param, ICallback callback);

    /** The success result of [event], for the caller to add its values to. */
    public JSONObject getSuccessRes(String event) {
        // A new object is built on each call, so the caller can add its own fields to it.
        return CallbackHandlerKt.apiOk(event);
    }

    /** The failure result of [event] with the reason [msg], as text. */
    public String getFailureRes(String event, String msg) {
        // For example, event "getFoo" with msg "bad" gives {"errMsg":"getFoo:fail bad"} as text.
        return CallbackHandlerKt.apiFail(event, msg).toString();
    }
}
