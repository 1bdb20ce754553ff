package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.FinAppProcess;
import com.syvonix.lib.applet.ipc.IpcCallback;
import com.syvonix.lib.applet.ipc.IpcResultCallback;

/** The applet screen's side, which the host calls into. */
interface AidlServerCallback {
    void moveTaskToFront();
    int getProcessId();
    String getAppId();
    void killDuplicateApplet(in FinAppProcess finAppProcess);
    void syncApp();
    boolean ifLoadingStatusMoveTaskToFront(String appId);
    void moveTaskToBack(in FinAppProcess finAppProcess, boolean nonRoot, IpcResultCallback callback);
    void getCurrentWebViewURL(in FinAppProcess finAppProcess, IpcCallback callback);
    String getFinAppInfo();
    void getPerformanceList(IpcCallback callback);
    void onNavigateBackApp(in FinAppProcess finAppProcess, String appId, String result);
    void setUserId(String userId);
    void showGlobalTip(String title, String icon);
    boolean isMainThreadAvailable(String appId);
    void tracePerformance(String event, String params);
    void reportEvent(in FinAppProcess finAppProcess, String eventId, String data);
    void closeApplet(in FinAppProcess finAppProcess);
    void webSubscribeCallbackHandler(in FinAppProcess finAppProcess, String event, String params, int viewId, IpcCallback callback);
    void serviceEvaluateJavascript(in FinAppProcess finAppProcess, String js, IpcCallback callback);
    void serviceSubscribeCallbackHandler(in FinAppProcess finAppProcess, String event, String params, int viewId, IpcCallback callback);
    void invokeApi(in FinAppProcess finAppProcess, String name, String params, IpcCallback callback);
}
