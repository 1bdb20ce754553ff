package com.syvonix.lib.applet.ipc;

/**
 * Answers one call across processes. The Java is written by hand
 * (src/main/java/.../ipc/IpcCallback.java, same methods in the same order) so that an answer can
 * be left unhandled: aidl makes every method abstract and nests no class. This file declares the
 * type for the AIDL files that import it.
 */
interface IpcCallback {
    void onSuccess(String result);
    void onFailure(int code, String error);
    void onCancel();
    void onError(int code, String message);
    /** A result that is neither success nor failure, as JSON (a licence check's outcome). */
    void onResult(String result);
}
