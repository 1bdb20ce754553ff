/*
 * onProgress carries a status code and text while the call runs, and onError carries an int code
 * with a message.
 */
package com.syvonix.lib.applet.interfaces;

/**
 * Result of an asynchronous SDK call: progress while it runs, then exactly one of success or error.
 * Java, so that implementers may take the result as nullable or not (the SDK's callers do both).
 */
public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String error);

    void onProgress(int status, String info);
}
