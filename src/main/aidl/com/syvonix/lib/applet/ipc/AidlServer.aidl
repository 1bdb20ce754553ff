package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;
import com.syvonix.lib.applet.ipc.AidlServerCallback;
import com.syvonix.lib.applet.ipc.AppCreateParams;
import com.syvonix.lib.applet.ipc.IpcCallback;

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
    /** The applet [appId] has closed itself: its running record ends. */
    void finishRunningApplet(String appId);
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
