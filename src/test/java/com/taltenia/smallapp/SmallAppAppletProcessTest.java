/*
 * Runs SmallApp as though in its applet process. The shadow ActivityManager reports the current
 * pid under the package name plus the applet suffix, so FinAppClient takes the process for an
 * applet one when onCreate runs again. An applet screen is then built from the intent that
 * AppletProcessStarter fires, and the tests call its extension APIs directly with an Answer
 * recorder. Login answers only after sendResult broadcasts a result and idles the main looper.
 * endAppletProcess clears the static applet config afterwards.
 */
package com.taltenia.smallapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.ipc.AppletProcessStarter;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.taltenia.smallapp.SmallAppHostTest.Answer;
import com.taltenia.smallapp.customapi.user.LoginApi;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SmallApp started again in the applet process, where the applet screen asks it for its extension
 * APIs: the profile, and the WeChat login whose result comes back by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallAppAppletProcessTest {

    /** The app's store server is the local stand-in, started before Robolectric starts the app. */
    @BeforeClass
    public static void startStoreServer() throws java.io.IOException {
        java.io.File data = java.nio.file.Files.createTempDirectory("store").toFile();
        // The server's URL goes into the smallapp.apiUrl property before any test starts the app.
        System.setProperty("smallapp.apiUrl", new com.syvonix.stubs.store.StoreServer().start(data));
    }
    private FinAppHomeActivity activity;

    @Before
    public void startAppletProcess() {
        SmallApp app = (SmallApp) RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + FinAppClient.APPLET_PROCESS_SUFFIX, Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Confirms the process setup took effect before onCreate runs under it.
        assertTrue(FinAppClient.INSTANCE.isFinAppProcess(app));
        // Robolectric has already created the app once; calling onCreate again runs its startup
        // under the applet process name.
        app.onCreate();

        FinAppInfo info = new FinAppInfo();
        info.setAppId("applet1");
        info.setAppType("trial");
        info.setWechatLoginInfo(new WechatLoginInfo("gh_origin", "pages/profile", "", "pages/pay"));
        // The screen is started as the host's manager starts it, with the applet and the host's config.
        AppletProcessStarter.INSTANCE.start(app, info, null, false, false);
        // The starter only fires an intent, which Robolectric records; the screen is built and set
        // up from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
    }

    /** The applet process ends: the next test class's host process has no applet config. */
    @org.junit.After
    public void endAppletProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field config = com.syvonix.lib.applet.main.FinAppEnv.class.getDeclaredField("finAppConfig");
        config.setAccessible(true);
        // The field is static, so setting it on a null receiver clears it for the whole JVM.
        config.set(null, null);
    }

    @Test
    public void getUserProfileAnswersFromProfileApi() throws JSONException {
        Answer answer = new Answer();
        activity.getExtensionApis().get("getUserProfile").invoke("getUserProfile", new JSONObject(), answer);
        assertEquals(true, answer.success);
        assertEquals("张三", answer.result.getString("nickName"));
    }

    @Test
    public void loginCompletesWithTheMiniProgramsBroadcastResult() throws JSONException {
        SmallAppHostTest.installWechat();
        JSONObject param = new JSONObject().put("wxurl", "pages/login").put("miniprogramType", 2);
        Answer answer = new Answer();
        activity.getExtensionApis().get("login").invoke("login", param, answer);
        // Nothing has been broadcast yet, so the login has given no answer and success is still
        // null.
        assertEquals(null, answer.success);

        // A broadcast whose extra data is {"code":"c1"} completes the pending login with that JSON
        // as its result.
        sendResult(19, "{\"code\":\"c1\"}");
        assertEquals(true, answer.success);
        assertEquals("c1", answer.result.getString("code"));

        Answer empty = new Answer();
        activity.getExtensionApis().get("login").invoke("login", param, empty);
        // Empty extra data makes the second login fail.
        sendResult(19, "");
        assertEquals(false, empty.success);
    }

    @Test
    public void loginWithoutWechatAsksToInstallIt() throws JSONException {
        Answer answer = new Answer();
        activity.getExtensionApis().get("login").invoke("login", new JSONObject(), answer);
        // With no WeChat package installed, login fails at once with code -1.
        assertFalse(answer.success);
        assertEquals("-1", answer.result.getString("code"));
    }

    private void sendResult(int type, String extraData) {
        activity.sendBroadcast(new Intent(LoginApi.WECHAT_BROADCAST_ACTION)
                .setPackage(activity.getPackageName())
                .putExtra(LoginApi.KEY_TYPE, type)
                .putExtra(LoginApi.KEY_ERROR_CODE, 0)
                .putExtra(LoginApi.KEY_EXTRA_DATA, extraData));
        // The broadcast is delivered on the main looper, so the looper is idled before callers
        // check the answer.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
