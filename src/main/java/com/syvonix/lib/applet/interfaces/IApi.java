/*
 * Only apis() and the two call paths must be implemented. invoke receives the event name with its
 * JSON params, and onActivityResult receives results of screens the API started, along with the
 * same ICallback.
 */
package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * An API the applet can call by one of the names that {@link #apis()} returns.
 */
public interface IApi {

    String[] apis();

    void invoke(String event, JSONObject param, ICallback callback);

    void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback);

    /** The screen's lifecycle, handed to each registered API; nothing to do by default. */
    default void onCreate() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onDestroy() {
    }

    default void onNewIntent(Intent intent) {
    }
}
