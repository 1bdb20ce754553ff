/*
 * Sets up the applet SDK each time the app starts a process, and takes one of two paths depending
 * on the process. In the applet process it only installs a callback that gives the SDK two
 * extension APIs: a LoginApi bound to the calling activity and a ProfileApi. In any other process
 * it builds the UI and capsule settings, configures the SDK client and initializes it. Only after
 * initialization succeeds does it register CustomApi, CustomH5Api, the applet handler and a
 * handler for calls forwarded from the applet process. Static fields expose the Application and an
 * SPUtils helper to other code.
 */
package com.taltenia.smallapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.sdk.api.IAppletApiManager;
import com.taltenia.smallapp.customapi.CustomApi;
import com.taltenia.smallapp.customapi.CustomH5Api;
import com.taltenia.smallapp.customapi.user.LoginApi;
import com.taltenia.smallapp.customapi.user.ProfileApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmallApp  extends Application {
    /**
     * Set in attachBaseContext, so getInstance returns null before the framework attaches the
     * context, and the Application object of the current process afterwards.
     */
    private static SmallApp instance;
    /**
     * Created at the start of onCreate, so static code that reads it before that sees null.
     */
    public static SPUtils mSputils;
    public static SmallApp getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Assigning here makes the instance reachable before onCreate runs, which is the window in
        // which Android creates content providers.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the application context, so the static helper does not keep a shorter-lived context
        // alive.
        mSputils=new SPUtils(getApplicationContext());

        FinAppClient client = FinAppClient.INSTANCE;
        // Android runs onCreate separately in every process of the app. This check keeps the full
        // SDK init below out of the applet process.
        if (client.isFinAppProcess(this)) {
            FinAppProcessClient.INSTANCE.setCallback(
                    new FinAppProcessClient.Callback() {
                        @Override
                        public List<IApi> getRegisterExtensionApis(Activity activity) {
                            List<IApi> apis = new ArrayList<>();

                            LoginApi loginApi = new LoginApi(activity);
                            apis.add(loginApi);
                            apis.add(new ProfileApi());
                            return apis;
                        }

                        @Override
                        public List<IApi> getRegisterExtensionWebApis(Activity activity) {
                            // No web-view extension APIs are supplied from the applet process.
                            return null;
                        }

                    }
            );
        } else {
            //SDK配置
            FinAppConfig.UIConfig uiConfig = new FinAppConfig.UIConfig();
            //隐藏导航栏关闭按钮
            uiConfig.setHideNavigationBarCloseButton(true);
            //隐藏"返回首页"按钮
            uiConfig.setHideBackHome(true);
            //隐藏菜单中的“转发”按钮
            uiConfig.setHideForwardMenu(true);
            //隐藏菜单中的“反馈与投诉”按钮
            uiConfig.setHideFeedbackAndComplaints(true);
            //更多菜单样式
            uiConfig.setMoreMenuStyle(1);
            //胶囊按钮自定义样式
            FinAppConfig.UIConfig.CapsuleConfig capsuleConfig=new FinAppConfig.UIConfig.CapsuleConfig();
            capsuleConfig.capsuleWidth=86;//胶囊按钮宽度
            capsuleConfig.capsuleHeight=31;//胶囊按钮高度
            capsuleConfig.capsuleRightMargin=15;//胶囊按钮距离右边的距离
            capsuleConfig.capsuleCornerRadius=15.5F;//胶囊按钮的圆角弧度
            capsuleConfig.capsuleBorderWidth=0.5F;//胶囊按钮的线宽
            // Written as ARGB ints, where alpha 0xFF makes both backgrounds opaque: black for
            // light mode and white for dark.
            capsuleConfig.capsuleBgLightColor=0xFF000000;//胶囊按钮的亮色背景颜色
            capsuleConfig.capsuleBgDarkColor=0xFFFFFFFF;//胶囊按钮的暗色背景颜色
            // parseColor reads eight hex digits as #AARRGGBB, so alpha 0x88 (136 of 255, about
            // 53%) gives a partly transparent white. A six-digit value such as #a5a9b4 is fully
            // opaque.
            capsuleConfig.capsuleBorderLightColor=Color.parseColor("#88ffffff");  //胶囊按钮的亮色线条颜色
            capsuleConfig.capsuleBorderDarkColor=Color.parseColor("#a5a9b4");  //胶囊按钮的暗色线条颜色
            capsuleConfig.moreLightImage=R.mipmap.more_light;//胶囊按钮点击更多的亮色图标
            capsuleConfig.moreDarkImage=R.mipmap.more_dark;//胶囊按钮点击更多的暗色图标
            capsuleConfig.moreBtnWidth=25;//更多按钮宽度
            capsuleConfig.moreBtnLeftMargin=11;//更多按钮左边距离
            capsuleConfig.closeLightImage=R.mipmap.close_light;//胶囊按钮点击关闭的亮色图标
            capsuleConfig.closeDarkImage=R.mipmap.close_dark;//胶囊按钮点击关闭的暗色图标
            capsuleConfig.closeBtnWidth=25;//关闭按钮宽度
            capsuleConfig.closeBtnLeftMargin=9;//关闭按钮左边距离
            capsuleConfig.capsuleDividerLightColor= Color.parseColor("#88ffffff"); //胶囊按钮中间分割线亮色
            capsuleConfig.capsuleDividerDarkColor=Color.parseColor("#a5a9b4"); //胶囊按钮中间分割线暗色
            // The capsule settings reach the SDK only as part of the uiConfig that is passed to
            // the builder below.
            uiConfig.setCapsuleConfig(capsuleConfig);

            // Combines the credentials, the store server address and prefix, the UI settings above
            // and encryption type "SM" into one config, with debug mode off.
            FinAppConfig config = new FinAppConfig.Builder()
                    .setSdkKey("YOUR_SDK_KEY")
                    .setSdkSecret("YOUR_SDK_SECRET")
                    // The system property "smallapp.apiUrl" points the app at another store
                    // server, such as the local stand-in the tests start.
                    .setApiUrl(System.getProperty("smallapp.apiUrl", "https://api.finclip.com"))
                    .setApiPrefix("/api/v1/mop/")
                    .setDebugMode(false)
                    .setUiConfig(uiConfig)
                    .setEncryptionType("SM")
                    .build();
            // Every registration waits for onSuccess, so none of these APIs exist in this process
            // until init reports success. Progress reports are ignored.
            client.init(this, config, new FinCallback<Object>() {
                @Override
                public void onProgress(int i, String s) {

                }

                @Override
                public void onSuccess(Object o) {
                    // Both APIs get the Application as their context, since no activity exists
                    // here. CustomApi's constructor also registers the WeChat app id with this
                    // context.
                    FinAppClient.INSTANCE.getExtensionApiManager().registerApi(new CustomApi(SmallApp.this));
                    FinAppClient.INSTANCE.getExtensionWebApiManager().registerApi(new CustomH5Api(SmallApp.this));
                    FinAppClient.INSTANCE.setAppletHandler(new AppletHandler(getApplicationContext()));
                    // Answers calls that the applet process forwards to this one. Only "login"
                    // gets a reply, a JSON string holding a userName field. Any other name, or a
                    // null callback, gets no reply.
                    FinAppClient.INSTANCE.getAppletApiManager().setAppletProcessCallHandler((apiName, data, callback) -> {
                        if (callback != null) {
                            if (apiName.equals("login")) {
                                JSONObject result = new JSONObject();
                                try {
                                    result.put("userName", "YOUR_WECHAT_ORIGIN_ID");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callback.onSuccess(result.toString());
                            }
                        }
                    });
                }

                @Override
                public void onError(int i, String s) {
                    // Only a short toast is shown. None of the registrations in onSuccess take
                    // place, so this process has no extension APIs or handlers.
                    Toast.makeText(SmallApp.this, "SDK初始化失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
