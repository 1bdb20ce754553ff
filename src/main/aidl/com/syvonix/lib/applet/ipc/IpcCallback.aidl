package com.syvonix.lib.applet.ipc;

/** Answers one call across processes. */
interface IpcCallback {
    void onSuccess(String result);
    void onError(int code, String message);
}
