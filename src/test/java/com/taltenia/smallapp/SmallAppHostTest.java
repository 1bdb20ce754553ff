/*
 * Robolectric tests of the app's start in the host process. Robolectric creates the application
 * before each test, and the tests expect its SDK init to have succeeded and registered extension
 * APIs, web APIs, an applet handler and an applet-process call handler. Class setup starts the
 * store server first so its URL is set before any application exists. Tests call the registered
 * APIs directly and record their answers in Answer, install a package through Robolectric's
 * package manager shadow to switch the install check, and in one case go through the AIDL service
 * bound as the applet process would bind it.
 */
package com.taltenia.smallapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.content.pm.Signature;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AidlServer;
import com.syvonix.lib.applet.ipc.AppletAidlService;
import com.syvonix.lib.applet.ipc.IpcCallback;
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest;
import com.syvonix.lib.applet.sdk.api.IAppletApiManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * SmallApp started in the host process, as Android starts it: the SDK's init and what the app
 * registers once it succeeds.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallAppHostTest {

    /** The app's store server is the local stand-in, started before Robolectric starts the app. */
    @BeforeClass
    public static void startStoreServer() throws java.io.IOException {
        // A fresh temporary directory serves as the server's data directory.
        java.io.File data = java.nio.file.Files.createTempDirectory("store").toFile();
        // Set in @BeforeClass so the property exists before Robolectric creates the application
        // for the first test.
        System.setProperty("smallapp.apiUrl", new com.syvonix.stubs.store.StoreServer().start(data));
    }

    /** Records the one answer an API gives. */
    static class Answer implements ICallback {
        /**
         * Boxed so that null means no callback ran at all, which is different from false (a
         * failure); the onNative test depends on this.
         */
        Boolean success;
        JSONObject result;

        @Override
        public void onSuccess(JSONObject result) {
            success = true;
            this.result = result;
        }

        @Override
        public void onFail(JSONObject result) {
            success = false;
            this.result = result;
        }

        /**
         * This overload carries no payload, so result keeps whatever value it held before.
         */
        @Override
        public void onFail() {
            success = false;
        }
    }

    @Test
    public void initRegistersTheHostApisAndHandlers() throws JSONException {
        assertTrue(FinAppClient.INSTANCE.getInitSuccess());
        System.out.println("SmallApp started in the host process; extension APIs: "
                + FinAppClient.INSTANCE.getExtensionApiManager().getRegisteredApis().keySet()
                + ", web APIs: " + FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().keySet());
        assertTrue(FinAppClient.INSTANCE.getExtensionApiManager().getRegisteredApis().get("onNative") instanceof com.taltenia.smallapp.customapi.CustomApi);
        assertTrue(FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().get("installWechat") instanceof com.taltenia.smallapp.customapi.CustomH5Api);
        assertTrue(FinAppClient.INSTANCE.getAppletHandler() instanceof AppletHandler);

        IAppletApiManager.AppletProcessCallHandler handler =
                FinAppClient.INSTANCE.getAppletApiManager().getAppletProcessCallHandler();
        // A one-element array lets the anonymous callback store the answer, because captured
        // locals must be effectively final.
        String[] reply = new String[1];
        IAppletApiManager.AppletProcessCallback callback = new IAppletApiManager.AppletProcessCallback() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }

            @Override
            public void onFailure(int code, String error) {
                reply[0] = "failure";
            }
        };
        // The registered handler answers "login" with JSON carrying a userName field.
        handler.onAppletProcessCall("login", null, callback);
        assertEquals("YOUR_WECHAT_ORIGIN_ID", new JSONObject(reply[0]).getString("userName"));
        // Cleared so the next assertion sees only what the "other" call produces.
        reply[0] = null;
        handler.onAppletProcessCall("other", null, callback);
        // For an unhandled name, neither callback runs: reply stays null rather than "failure".
        assertEquals(null, reply[0]);
    }

    @Test
    public void installWechatAnswersWhetherWechatIsInstalled() throws JSONException {
        IApi api = FinAppClient.INSTANCE.getExtensionApiManager().getRegisteredApis().get("installWechat");
        Answer missing = new Answer();
        // Before any package is installed, installWechat fails with code "-1"; after
        // installWechat() the same call succeeds with code "0".
        api.invoke("installWechat", new JSONObject(), missing);
        assertEquals(false, missing.success);
        assertEquals("-1", missing.result.getString("code"));

        installWechat();
        Answer installed = new Answer();
        api.invoke("installWechat", new JSONObject(), installed);
        assertEquals(true, installed.success);
        assertEquals("0", installed.result.getString("code"));
    }

    @Test
    public void onNativeFailsWithoutWechatAndLaunchesItsMiniProgramWithIt() throws JSONException {
        IApi api = FinAppClient.INSTANCE.getExtensionApiManager().getRegisteredApis().get("onNative");
        JSONObject param = new JSONObject().put("appid", "gh_1").put("wxurl", "pages/a").put("miniprogramType", 0);
        Answer missing = new Answer();
        api.invoke("onNative", param, missing);
        assertEquals(false, missing.success);
        assertEquals("-1", missing.result.getString("code"));

        installWechat();
        Answer sent = new Answer();
        api.invoke("onNative", param, sent);
        // With the package installed, onNative calls neither onSuccess nor onFail, so success
        // stays null.
        assertEquals(null, sent.success);
    }

    /** Records the answer that the host's AIDL server gives the applet process. */
    static class IpcAnswer extends IpcCallback.IpcCallbackListener {
        String result;

        @Override
        public void onSuccess(String result) {
            this.result = result;
        }

        @Override
        public void onFailure(int code, String error) {
            result = error;
        }
    }

    @Test
    public void aLocalAppletWithAnApiWhiteListCallsOnlyTheExtensionApisOnIt() throws Exception {
        // The local applet has only installWechat on its API white list. It is started before the
        // service is bound, so the server knows "local_app" by the time the calls arrive.
        LocalFinAppletRequest request = new LocalFinAppletRequest("local_app", null, null, null);
        request.setAppApiWhiteList(Collections.singletonList("installWechat"));
        FinAppClient.INSTANCE.getFinAppManager().startApplet(RuntimeEnvironment.getApplication(), request, null);
        // The service is created and bound through onBind, and the returned binder is wrapped as
        // the AidlServer interface.
        AidlServer server = AidlServer.Stub.asInterface(
                Robolectric.buildService(AppletAidlService.class).create().get().onBind(null));

        IpcAnswer refused = new IpcAnswer();
        server.invokeExtensionApi("local_app", "onNative", "{}", refused);
        IpcAnswer allowed = new IpcAnswer();
        server.invokeExtensionApi("local_app", "installWechat", "{}", allowed);
        // Runs the tasks queued on the main looper, so both answers are recorded before the
        // assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        // onNative is not on the white list, so it is refused with this errMsg rather than run.
        assertEquals("onNative:fail not supported", new JSONObject(refused.result).getString("errMsg"));
        // installWechat ran: WeChat is not installed.
        assertEquals("-1", new JSONObject(allowed.result).getString("code"));
    }

    static void installWechat() {
        // Builds a minimal PackageInfo with one signature and registers it with the package
        // manager shadow, so the app's install check finds the package.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature("00")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
