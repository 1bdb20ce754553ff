/*
 * Extension API exposed to applets under two names, both gated on whether the package
 * com.tencent.mm is installed. "installWechat" reports whether the package is installed, using a
 * code and info pair. "onNative" sends a WeChat request to open a mini program built from the
 * call's parameters, and replies only when the package is missing. The constructor creates and
 * registers the WeChat API object that loginMainProcess uses later. onActivityResult turns a
 * result for request code 1 into a text reply or an error reply.
 */
package com.taltenia.smallapp.customapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.AbsApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.taltenia.smallapp.R;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomApi extends AbsApi {
    /**
     * The request code whose results onActivityResult turns into a callback reply.
     */
    private static final int REQ_CODE_INPUT_CONTENT = 1;
    private static final String API_NAME_ON_NATIVE = "onNative";
    private static final String API_NAME_ON_INSTALL = "installWechat";
    private Context mContext;
    private IWXAPI iwxapi;

    public CustomApi(Context context) {
        mContext = context;
        //第三个参数：是否验证签名
        iwxapi = WXAPIFactory.createWXAPI(context, context.getResources().getString(R.string.wechat_sdk_app_id), true);
        iwxapi.registerApp(context.getResources().getString(R.string.wechat_sdk_app_id));
    }

    @Override
    public String[] apis() {
        // The names applets use to call this API. invoke compares apiName against the same
        // constants.
        return new String[]{API_NAME_ON_NATIVE, API_NAME_ON_INSTALL};
    }

    /**
     * Returns false for a null or empty name without asking the package manager. Otherwise it
     * returns true exactly when getApplicationInfo finds the package. With
     * GET_UNINSTALLED_PACKAGES this also matches apps that were removed but kept their data.
     */
    public static boolean checkPackage(String packageName, Context context) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            //获取context的包管理器
            PackageManager pm = context.getPackageManager();
            //使用包管理器，获取指定包名应用信息
            pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            //存在指定包名的应用
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            //不存在指定包名的应用
            //没有安装该应用
            return false;
        }
    }

    @Override
    public void invoke(String apiName, JSONObject param, ICallback callback) {
        // A name other than the two constants matches neither branch, and the callback gets no
        // reply.
        if (API_NAME_ON_NATIVE.equals(apiName)) {
            if (checkPackage("com.tencent.mm", mContext)) {
                // loginMainProcess only sends the WeChat request and never calls the callback it
                // receives.
                loginMainProcess(callback, param);
            } else {
                JSONObject result = new JSONObject();
                try {
                    result.put("code", "-1");
                    result.put("info", "请安装微信");
                    // code and info are strings ("-1" here, "0" in the installed case), so callers
                    // must compare them as text.
                    callback.onFail(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
            }
        } else if (API_NAME_ON_INSTALL.equals(apiName)) {
            if (checkPackage("com.tencent.mm", mContext)) {
                JSONObject result = new JSONObject();
                try {
                    result.put("code", "0");
                    result.put("info", "微信正常安装");
                    callback.onSuccess(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If building the result fails, success is still reported, with null data.
                    callback.onSuccess(null);
                }
            } else {
                JSONObject result = new JSONObject();
                try {
                    result.put("code", "-1");
                    result.put("info", "请安装微信");
                    callback.onFail(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
            }
        }
    }

    //拉起微信小程序
    private void loginMainProcess(ICallback callback, JSONObject param) {
        if (iwxapi != null) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            try {
                // getString and getInt throw on a missing key. The catch then sets type 0, and
                // fields not yet assigned stay unset. The request is sent either way. For example,
                // params with appid but no wxurl send a request with userName set, path unset and
                // type 0.
                req.userName = param.getString("appid"); // 填小程序原始id
                req.path = param.getString("wxurl");  //拉起小程序页面的可带参路径
                req.miniprogramType = param.getInt("miniprogramType");// 小程序类型
            } catch (JSONException e) {
                e.printStackTrace();
                req.miniprogramType = 0;
            }
            iwxapi.sendReq(req);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        super.onActivityResult(requestCode, resultCode, data, callback);
        // Every result reaches the superclass first, but only REQ_CODE_INPUT_CONTENT produces a
        // reply here.
        if (requestCode == REQ_CODE_INPUT_CONTENT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing extra gives null content. put with a null value removes the key, so
                // the reply is then an empty object.
                String content = data.getStringExtra("input_content");
                //callback success
                JSONObject result = new JSONObject();
                try {
                    result.put("text", content);
                    callback.onSuccess(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
            } else {
                JSONObject result = new JSONObject();
                try {
                    // A cancelled result and a null Intent both take this branch and reply with
                    // errMsg taken from the string resource.
                    result.put("errMsg", mContext.getString(R.string.fin_clip_get_input_content_failed));
                    callback.onFail(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
            }
        }
    }
}
