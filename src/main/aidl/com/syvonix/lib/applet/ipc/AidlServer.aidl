package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.AidlServerCallback;
import com.syvonix.lib.applet.ipc.AppCreateParams;
import com.syvonix.lib.applet.ipc.IpcCallback;
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo;

/** The host process's service, bound by each applet screen. */
interface AidlServer {
    void registerCallback(AidlServerCallback callback);
    void unregisterCallback(AidlServerCallback callback);
    Map getActivityTransitionAnim();
    /** The host process's session; an applet screen started by another one is stale. */
    String getSessionId();
    void onAppCreate(in AppCreateParams params);
    void onActive(String appId);
    void onAppFailure(String appId, int code, String message);
    void onAppletProcessKilled(String appId);
    void finishApplet(String appId);
    /** The running applet [appId] has ended (closed from its screen): the host forgets its screen. */
    void finishRunningApplet(String appId);
    void updateAppletId(String codeId, String appId);
    void onPerformanceEvent(String appId, String performance);
    /** A call the applet process hands to the host app's AppletProcessCallHandler. */
    void dispatch(String key, String data, IpcCallback callback);
    /** Runs the host's extension API [name] (FinAppClient's) with JSON params for an applet screen. */
    void invokeExtensionApi(String name, String params, IpcCallback callback);
    /** The host's IUserProfileHandler's profile of its user for the applet [appId] ([appInfo] as JSON). */
    void getUserProfile(String appId, String appInfo, IpcCallback callback);
    /** The host user's profile, as the store server has it (JSON). */
    void getUserInfo(IpcCallback callback);
    /** The newest encryption key of the host's user for the applet [appInfo] (FinAppInfo as JSON), from its store. */
    void request(String appInfo, IpcCallback callback);

    /* The applet screens' events, recorded in the host for the store's data report (AppletEventReporter). */
    void recordAppletCloseEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, long time, long duration, long extraTime, String path);
    void recordAppletLaunchEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, long time, in ExtDataEventInfo extData, int source);
    void recordAppletShowEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, long time, in ExtDataEventInfo extData, int source);
    void recordAppletShareEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, long time, in ExtDataEventInfo extData);
    void recordAppletHideEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, long time, in ExtDataEventInfo extData);
    void recordAppletStartEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, long time, String desc, long duration, String startType, String path);
    void recordAppletStartFailEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String desc, long time);
    void recordPageHideEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long time, in ExtDataEventInfo extData);
    void recordPageShowEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long time, in ExtDataEventInfo extData);
    void recordSandboxCrashEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String desc, long time);
    void recordCustomDataEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, long time, in ExtDataEventInfo extData, String customData);
    void recordElementClickEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, long time, in ExtDataEventInfo extData);
    void recordAccessExceptionEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String url, String desc, long time);
    void recordApmMonitorEvent(String appId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String eventType, String eventName, long time, String payload);
}
