/*
 * Serves the operateWXData call for its webapi_getuserinfo sub-API. It asks the user for the
 * scope.userInfo permission and, when that is granted, fetches the user's profile from the host
 * process over AIDL. The reply is reshaped into a userInfo object with default fields, plus empty
 * signature, encryptedData, rawData and iv strings. Control passes through nested callbacks: the
 * scope request's result function, then the function given to invokeAidlServerApi, then the IPC
 * listener, each path ending in a call on the applet's callback.
 */
package com.syvonix.lib.applet.api.misc;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AidlServer;
import com.syvonix.lib.applet.ipc.IpcCallback;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest;
import com.syvonix.lib.applet.modules.log.FLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateWxDataApi extends BaseApi {
    private ApiListener apiManager;

    public OperateWxDataApi(Context context, ApiListener apiManager) {
        super(context);
        this.apiManager = apiManager;
    }

    @Override
    public String[] apis() {
        return new String[]{"operateWXData"};
    }

    @Override
    public void invoke(String event, JSONObject param, final ICallback callback) {
        String apiName;
        FLog.d("OperateWXData", String.format("invoke event:%s", event));

        try {
            // A missing data object or api_name throws JSONException, which is logged and reported
            // as onFail; an api_name other than webapi_getuserinfo gets no response from this
            // method.
            apiName = param.getJSONObject("data").getString("api_name");

            if ("webapi_getuserinfo".equals(apiName)) {
                final AppletScopeManager appletManager = new AppletScopeManager(
                        getContext(), apiManager.getAppContext().getAppId());
                ScopeRequest scopeRequest = new ScopeRequest();
                scopeRequest.addScope("scope.userInfo");
                scopeRequest.setAlwaysRequest(true);
                appletManager.requestScope(scopeRequest, new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean granted) {
                        // The grant result is recorded with the scope manager before branching,
                        // for both outcomes.
                        appletManager.authResultCallback("scope.userInfo", granted);
                        if (granted) {
                            apiManager.invokeAidlServerApi("getUserInfo", new Function1<AidlServer, Object>() {
                                @Override
                                public Object invoke(AidlServer aidlServer) {
                                    try {
                                            aidlServer.getUserInfo(new IpcCallback.IpcCallbackListener() {
                                                @Override
                                                public void onSuccess(String s) {
                                                    Map<String, Object> userInfoMap = null;
                                                    // A null or empty reply, or JSON that Gson parses to
                                                    // null, leaves an empty map, so the fixed default
                                                    // fields are still returned.
                                                    if (s != null && !s.isEmpty()) {
                                                        Gson gson = new Gson();
                                                        // Gson reads JSON numbers in a Map<String, Object>
                                                        // as Double, so a numeric value such as 1 comes
                                                        // through as 1.0.
                                                        userInfoMap = gson.fromJson(s, new TypeToken<Map<String, Object>>() {
                                                        }.getType());
                                                    }
                                                    if (userInfoMap == null) {
                                                        userInfoMap = new HashMap<>();
                                                    }
                                                    try {
                                                        JSONObject res = new JSONObject();
                                                        JSONObject userInfo = new JSONObject();
                                                        // With org.json, put with a null value removes the
                                                        // key, so nickName and avatarUrl are absent when the
                                                        // host omits them.
                                                        userInfo.put("nickName", userInfoMap.get("nickName"));
                                                        userInfo.put("avatarUrl", userInfoMap.get("avatarUrl"));
                                                        // These defaults are written first so the loop below
                                                        // can replace them: a host map with gender "1" ends
                                                        // with gender "1", and any extra host fields are
                                                        // copied in as well.
                                                        userInfo.put("gender", "0");
                                                        userInfo.put("city", "");
                                                        userInfo.put("province", "");
                                                        userInfo.put("country", "");
                                                        userInfo.put("language", "zh-CN");
                                                        for (String field : userInfoMap.keySet()) {
                                                            userInfo.put(field, userInfoMap.get(field));
                                                        }
                                                        JSONObject data = new JSONObject();
                                                        data.put("userInfo", userInfo);
                                                        // The signature-related fields are always empty
                                                        // strings in this response.
                                                        data.put("signature", "");
                                                        data.put("encryptedData", "");
                                                        data.put("rawData", "");
                                                        data.put("iv", "");
                                                        // The result is nested under data, so the applet
                                                        // receives res.data.userInfo.
                                                        res.put("data", data);
                                                        callback.onSuccess(res);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        callback.onFail();
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {
                                                    // A cancelled host request is passed on as a cancel,
                                                    // while a host failure drops its code and message
                                                    // and becomes a plain onFail.
                                                    callback.onCancel();
                                                }

                                                @Override
                                                public void onFailure(int code, @NonNull String msg) {
                                                    callback.onFail();
                                                }
                                            });
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        callback.onFail();
                                    }
                                    return null;
                                }
                            });
                        } else {
                            // A denied scope is answered through authDeny with the event name
                            // rather than through onFail.
                            CallbackHandlerKt.authDeny(callback, event);
                        }

                        return null;
                    }
                });
            }
        } catch (JSONException e) {
            FLog.e("OperateWXData",null,e);
            callback.onFail();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
