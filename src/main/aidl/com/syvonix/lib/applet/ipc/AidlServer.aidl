package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.AidlServerCallback;

/** The host process's service, bound by each applet screen. */
interface AidlServer {
    void registerCallback(AidlServerCallback callback);
    void unregisterCallback(AidlServerCallback callback);
    Map getActivityTransitionAnim();
}
