package com.syvonix.lib.applet.ipc;

/** Answers one call across processes. */
interface IpcCallback {
    void onSuccess(String result);
    void onError(int code, String message);
    /** A result that is neither success nor failure, as JSON (a licence check's outcome). */
    void onResult(String result);
}
