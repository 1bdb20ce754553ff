/*
 * Extension API in the applet process that carries "login" and "requestPayment" calls out to a
 * WeChat mini program and brings the answers back through broadcasts. invoke checks that
 * com.tencent.mm is installed, then reads the applet's WeChat info from the hosting activity. It
 * stores the caller's callback in currentCallback and sends a launch request whose path depends on
 * the API name. A receiver registered on the activity at construction handles the answers. One
 * action brings the applet to the front and resolves the stored callback, another shows payment
 * status, and a third unregisters the receiver.
 */
package com.taltenia.smallapp.customapi.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvonix.lib.applet.api.AbsApi;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.taltenia.smallapp.PayResponse;
import com.taltenia.smallapp.R;
import com.taltenia.smallapp.WeChatService;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginApi extends AbsApi {
    public static final String API_WECHAT_LOGIN = "login";
    public static final String API_WECHAT_GET_USER_PROFILE = "getUserProfile";
    public static final String API_WECHAT_REQUEST_PAYMENT = "requestPayment";

    public static final String WECHAT_BROADCAST_ACTION = "com.syvonix.lib.applet";
    public static final String WECHAT_PAY_BROADCAST_ACTION = "WECHATPAY";
    public static final String WECHAT_UNBROADCAST_ACTION = "UNREGISTER";
    public static final String KEY_ERROR_CODE = "errCode";
    public static final String KEY_TYPE = "type";
    public static final String KEY_EXTRA_DATA = "extraData";

    /**
     * Set only in loginMainProcess, once the applet's WeChat info passes its checks. Each new call
     * replaces it, and the receiver answers whichever callback is stored when a broadcast arrives.
     */
    private ICallback currentCallback;
    private BroadcastReceiver broadcastReceiver;
    private WeakReference<Activity> activityWeakReference;
    /**
     * Stops init from running twice on one instance. Each new LoginApi starts at false and
     * registers its own receiver.
     */
    private boolean isInit = false;

    public LoginApi(Activity activity) {
        activityWeakReference = new WeakReference<Activity>(activity);
        // init reads resources and registers the receiver on this activity, so the activity passed
        // in must be non-null.
        init(activityWeakReference.get());
    }

    private void init(Activity activity) {
        if (isInit) return;
        iwxapi = WXAPIFactory.createWXAPI(activity, activity.getResources().getString(R.string.wechat_sdk_app_id), true);
        iwxapi.registerApp(activity.getResources().getString(R.string.wechat_sdk_app_id));

        isInit = true;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //按广播的action分发处理
                if (intent.getAction().equals(WECHAT_UNBROADCAST_ACTION)) {//取消注册广播
                    destroy();
                } else if (intent.getAction().equals(WECHAT_BROADCAST_ACTION)) {//用户信息回调广播
                    // The applet is brought to the front for every result broadcast, even when
                    // currentCallback is null and nothing is answered.
                    moveAppletProcessToFront(activity);//回到目标小程序
                    if (currentCallback != null) {
                        handleIntentResult(currentCallback, intent);//处理用户信息回调
                    }
                } else {//发起支付回调广播
                    // showPayInfo does not use the callback passed in. Payment status is shown to
                    // the user and is not sent back to the applet.
                    showPayInfo(currentCallback, intent);//提示支付回调的信息
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WECHAT_BROADCAST_ACTION);
        filter.addAction(WECHAT_UNBROADCAST_ACTION);
        filter.addAction(WECHAT_PAY_BROADCAST_ACTION);
        // On TIRAMISU and later, a receiver registered at runtime must state whether other apps
        // may send to it. RECEIVER_NOT_EXPORTED limits it to this app's broadcasts. Older versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(broadcastReceiver, filter);
        }
    }

    private void showPayInfo(ICallback currentCallback, Intent intent) {
        // The defaults -1 and -2 apply when an extra is missing. For example, a broadcast with no
        // extras takes the dialog branch and shows code -2.
        int type = intent.getIntExtra(KEY_TYPE, -1);
        int errorCode = intent.getIntExtra(KEY_ERROR_CODE, -2);

        // Any type other than 5 shows a dialog with the formatted code. Type 5 compares errorCode
        // with 0 instead.
        if (type != 5) {
            Toast.makeText(activityWeakReference.get(), "支付失败状态:" + String.valueOf(errorCode), Toast.LENGTH_LONG);
            AlertDialog.Builder builder = new AlertDialog.Builder(activityWeakReference.get());
            builder.setTitle("提示");
            builder.setMessage(activityWeakReference.get().getString(R.string.pay_result_callback_msg, String.valueOf(errorCode)));
            builder.show();
        } else {
            if (errorCode == 0) {
                Toast.makeText(activityWeakReference.get(), "支付成功", Toast.LENGTH_LONG);
            } else {
                Toast.makeText(activityWeakReference.get(), "支付失败", Toast.LENGTH_LONG);
            }
        }
    }

    private void handleIntentResult(ICallback currentCallback, Intent intent) {

        int type = intent.getIntExtra(KEY_TYPE, -1);//获取微信APIId

        int errorCode = intent.getIntExtra(KEY_ERROR_CODE, -2);//微信用户信息回调状态码，0为正常

        // Any nonzero code fails the call without reading extraData, including the -2 default when
        // errCode is missing.
        if (errorCode != 0) {
            currentCallback.onFail();
        } else {

            switch (type) {
                // Only type 19 is handled. With errorCode 0 and any other type, the switch does
                // nothing and the callback gets no reply.
                case 19:
                    //获取数据
                    String data = intent.getStringExtra(KEY_EXTRA_DATA);//获取用户信息回调参数

                    if (!TextUtils.isEmpty(data)) {
                        try {
                            // The raw text is checked before parsing. For example,
                            // {"errMsg":"login:fail"} goes to onFail and {"code":"x"} goes to
                            // onSuccess. Text that is not a JSON object throws and ends in a bare
                            // onFail.
                            if (data.contains(":fail")) {
                                currentCallback.onFail(new JSONObject(data));
                            } else {
                                currentCallback.onSuccess(new JSONObject(data));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            currentCallback.onFail();
                        }
                    } else {
                        currentCallback.onFail();
                    }
                    break;
            }

        }


    }


    /**
     * Run by the receiver itself on the UNREGISTER action. Does nothing once the activity has been
     * collected.
     */
    public void destroy() {
        if (activityWeakReference.get() != null && broadcastReceiver != null) {
            activityWeakReference.get().unregisterReceiver(broadcastReceiver);
        }
    }

    private void moveAppletProcessToFront(Context context) {
        // In the applet process, the SDK's applet activity is moved to the front directly.
        // Otherwise the current applet id is looked up and the move goes through the applet API
        // manager. Nothing happens if the activity or the id is missing.
        if (FinAppClient.INSTANCE.isFinAppProcess(context.getApplicationContext())) {
            FinAppHomeActivity activity =
                    (FinAppHomeActivity) FinAppProcessClient.INSTANCE.getAppletProcessActivity();
            if (activity == null) {
                return;
            }

            activity.moveTaskToFront();
        } else {
            String appletId =
                    FinAppClient.INSTANCE.getAppletApiManager().getCurrentAppletId();
            if (TextUtils.isEmpty(appletId)) {
                return;
            }

            FinAppClient.INSTANCE.getAppletApiManager().moveTaskToFront(appletId);
        }
    }

    /**
     * 绑定APIName
     */
    @Override
    public String[] apis() {
        // getUserProfile is not listed here. ProfileApi lists that name.
        return new String[]{API_WECHAT_LOGIN, API_WECHAT_REQUEST_PAYMENT};
    }

    /**
     * API调用入口
     */
    @Override
    public void invoke(String api, JSONObject param, ICallback callback) {
        // Both listed names take the same check-and-launch path. The api name only decides the
        // request path in launchGetProfileWxMiniProgram.
        showAuthDialog(callback, api, param);
    }

    //检测微信包名是否安装
    public static boolean checkPackage(String packageName, Context context) {
        // Same check as CustomApi.checkPackage: empty names are rejected before the package
        // manager is asked.
        if (TextUtils.isEmpty(packageName))
            return false;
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

    private void toPay(PayResponse httpResposeEntity) {
        //调起支付逻辑
        WeChatService.GetInstance().
                openWeChatPay(activityWeakReference.get().getResources().getString(R.string.wechat_sdk_app_id),
                        httpResposeEntity.getPartnerId(),
                        httpResposeEntity.getPrepayId(),
                        httpResposeEntity.getNonceStr(),
                        httpResposeEntity.getTimeStamp(),
                        httpResposeEntity.getSign());
    }

    public void launchGetProfileWxMiniProgram(int appType, WechatLoginInfo loginInfo, String api, JSONObject param) {

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // The origin id comes from the applet's login info rather than from param, unlike
        // CustomApi, which reads it from the call.
        req.userName = loginInfo.getWechatOriginId(); //填小程序原始id
        try {
            if (api.equals(API_WECHAT_LOGIN)) {
                Toast.makeText(activityWeakReference.get(), "请求wx.login", Toast.LENGTH_LONG);
                req.path = param.getString("wxurl");//自定义页面路径
            } else if (api.equals(API_WECHAT_REQUEST_PAYMENT)) {
                // Appends seven params as a query string after the payment URL. optString turns a
                // missing key into an empty value. For example, base "/pay" with type "a" and no
                // appId gives "/pay?type=a&appId=&...".
                req.path = new StringBuilder(loginInfo.getPaymentUrl()).
                        append("?type=" + param.optString("type")).
                        append("&appId=" + param.optString("appId")).
                        append("&nonceStr=" + param.optString("nonceStr")).
                        append("&package=" + param.optString("package")).
                        append("&paySign=" + param.optString("paySign")).
                        append("&signType=" + param.optString("signType")).
                        append("&timeStamp=" + param.optString("timeStamp")).toString();
            }
            // For any other api name the path stays unset. A JSONException skips the rest of this
            // block, so a missing wxurl or miniprogramType leaves those fields unassigned, and the
            // request is still sent.
            req.miniprogramType = param.getInt("miniprogramType");// 小程序类型：开发版，体验版和正式版
        } catch (JSONException e) {
            e.printStackTrace();

        }
        iwxapi.sendReq(req);
    }

    private void showAuthDialog(ICallback callback, String api, JSONObject param) {

        if (checkPackage("com.tencent.mm", activityWeakReference.get())) {
            loginMainProcess(callback, api, param);
        } else {
            //提示用户下载微信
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

    private IWXAPI iwxapi;

    //拉起微信小程序处理登录或支付
    private void loginMainProcess(ICallback callback, String api, JSONObject param) {
        // The cast requires the activity given to the constructor to be a FinAppHomeActivity; any
        // other activity throws ClassCastException here.
        FinAppHomeActivity homeActivity = (FinAppHomeActivity) activityWeakReference.get();

        FinAppInfo mFinAppInfo = homeActivity.getMFinAppInfo();
        // "trial" maps to 2, "release" maps to 0 and anything else maps to 1. The result is only
        // passed on to launchGetProfileWxMiniProgram.
        int appType = mFinAppInfo.getAppType().equals("trial") ? 2 : (mFinAppInfo.getAppType().equals("release") ? 0 : 1);
        WechatLoginInfo wechatLoginInfo = mFinAppInfo.getWechatLoginInfo();//微信原始id和个人信息的本地回调URL
        if (wechatLoginInfo == null) {
            callback.onFail();
        } else {
            // Both the origin id and the profile URL must be non-empty. The callback is stored
            // only on this path, so a failed check leaves the previous callback in place.
            if (!wechatLoginInfo.getWechatOriginId().isEmpty() && !wechatLoginInfo.getProfileUrl().isEmpty()) {
                currentCallback = callback;
                launchGetProfileWxMiniProgram(appType, wechatLoginInfo, api, param);
            } else {
                callback.onFail();
            }

        }


    }

}
