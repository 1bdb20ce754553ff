package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;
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
    /** Runs the host's extension API [name] (FinAppClient's) with JSON params for applet [appId]'s screen. */
    void invokeExtensionApi(String appId, String name, String params, IpcCallback callback);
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
    /** Starts the applet [appId] with the opaque start [info]; [sourceInfo] and [sourceOptions] (JSON) name the applet it came from and how it runs. */
    void navigateToApp(String appId, String info, String sourceInfo, String sourceOptions);
    /** Starts the applet [appId] from the configured store with [startParams] (JSON); [callback] hears how the start ended. */
    void navigateToAppWithStartParams(String requestType, String appId, String startParams, in Map extraData, String sourceInfo, String sourceOptions, IpcCallback callback);
    /** As navigateToAppWithStartParams, from the store at [apiServer], opened by the applet [fromAppId]. */
    void navigateToAppWithApiServer(String requestType, String apiServer, String appId, String startParams, String fromAppId, in Map extraData, String sourceInfo, String sourceOptions, IpcCallback callback);
    /** Starts the applet that the QR code's text names. */
    void navigateToAppByQrCode(String qrCode, String sourceInfo, String sourceOptions);
    /** The applet [appId] goes back to the applet [toAppId] that opened it, handing it [result] (JSON). */
    void navigateBackApp(String appId, String result, String toAppId);
    /** The host's share handler shares the applet ([appInfo], JSON, with the page's share params) with [bitmap] as its picture. */
    void shareAppMessage(String appInfo, in Bitmap bitmap, IpcCallback callback);
    /** The host's menu item [menuId] ([menuType]) that the applet registered was chosen. */
    void onRegisteredMoreMenuItemClicked(String appId, String menuType, String menuId, String appInfo, in Bitmap bitmap, IpcCallback callback);
    /** The host's user's phone number (JSON), as its handler gives it. */
    void getPhoneNumber(IpcCallback callback);
    /** An avatar the host's user chooses (JSON), as its handler gives it. */
    void chooseAvatar(IpcCallback callback);
    /** The host opens the app that [appParameter] names; false when it doesn't. */
    boolean launchApp(String appParameter);
    /** The host opens its customer-service chat with [params] (JSON); false when it doesn't. */
    boolean sendMessage(String params);
    /** The host's JS-SDK config for an H5 page's jssdkConfig call with [params] (JSON). */
    void getJSSDKConfig(String params, IpcCallback callback);
}
