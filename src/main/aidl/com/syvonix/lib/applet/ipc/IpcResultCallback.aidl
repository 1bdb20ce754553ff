package com.syvonix.lib.applet.ipc;

/** Answers a yes/no call across processes. */
interface IpcResultCallback {
    void onResult(boolean result);
}
