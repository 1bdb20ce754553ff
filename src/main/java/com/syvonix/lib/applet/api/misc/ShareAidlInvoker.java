/*
 * Runs on the AidlServer handed over by apiEngine.invokeAidlServerApi: it packs the app's identity
 * fields, the caller's params and any WeChat login info into one JSON string and passes it with
 * the share bitmap to aidlServer.shareAppMessage. The JS callback is told success as soon as that
 * call returns, before the share outcome is known. The outcome goes to ShareResultCallback, which
 * reads owner, info and activity from this object.
 */
package com.syvonix.lib.applet.api.misc;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AidlServer;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

class ShareAidlInvoker implements Function1<AidlServer, Object> {
    /**
     * Package-visible so ShareResultCallback can reach the owner, app info and activity after the
     * IPC call returns.
     */
    final ShareAppMessageApi owner;

    final FinAppInfo info;
    final JSONObject params;
    final ICallback callback;
    final Bitmap bitmap;
    final FinAppHomeActivity activity;

    ShareAidlInvoker(ShareAppMessageApi owner, FinAppInfo info, JSONObject params, ICallback callback, Bitmap bitmap, FinAppHomeActivity activity) {
        this.owner = owner;
        this.info = info;
        this.params = params;
        this.callback = callback;
        this.bitmap = bitmap;
        this.activity = activity;
    }

    @Override
    public Object invoke(AidlServer aidlServer) {
        try {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("appTitle", info.getAppTitle());
                jsonObject.put("appAvatar", info.getAppAvatar());
                jsonObject.put("appId", info.getAppId());
                jsonObject.put("appType", info.getAppType());
                jsonObject.put("userId", info.getUserId());
                jsonObject.put("cryptInfo", info.getCryptInfo());
                jsonObject.put("params", params);

                // wechatLoginInfo is always sent as an object; it is empty when the app has no
                // login info.
                JSONObject wxLoginInfo = new JSONObject();
                WechatLoginInfo wechatLoginInfo = info.getWechatLoginInfo();
                if (wechatLoginInfo != null) {
                    wxLoginInfo.put("phoneUrl", wechatLoginInfo.getPhoneUrl());
                    wxLoginInfo.put("profileUrl", wechatLoginInfo.getProfileUrl());
                    wxLoginInfo.put("wechatOriginId", wechatLoginInfo.getWechatOriginId());
                }
                jsonObject.put("wechatLoginInfo", wxLoginInfo);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail();
                return null;
            }

            // bitmap is null when the caller supplied a network imageUrl; that URL travels inside
            // params instead.
            aidlServer.shareAppMessage(jsonObject.toString(), bitmap,
                    new ShareResultCallback(this));

            // Success here means only that the request reached the server side, not that the user
            // finished sharing.
            callback.onSuccess(null);
        } catch (RemoteException e) {
            e.printStackTrace();
            callback.onFail();
        }
        // The return value carries nothing; results travel through callback and
        // ShareResultCallback.
        return null;
    }
}
