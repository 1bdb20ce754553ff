/*
 * Handles the setEnableDebug call, which lets an applet turn its own debug mode on or off. The
 * request is refused with a reason when the host configuration pins the mode: forced on, forced
 * off, or forbidden for release-type applets. When the change is allowed, WebView debugging is
 * switched on the UI thread and the choice is stored per appId in DebugModeStore. A changed value
 * also shows a toast and, 1500 ms later, shuts the running applet down so it restarts under the
 * new mode.
 */
package com.syvonix.lib.applet.api.debug;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.debugmode.store.DebugModeStore;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AidlServer;
import com.syvonix.lib.applet.main.FinAppContext;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.ext.AsyncKtKt;
import com.syvonix.lib.applet.tbs.WebView;
import com.syvonix.lib.applet.utils.MainThreadHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class EnableDebugApi extends BaseApi {
    private FinAppContext appContext;

    @Override
    public String[] apis() {
        return new String[]{"setEnableDebug"};
    }

    public EnableDebugApi(Context context, final FinAppContext appContext) {
        super(context);
        this.appContext = appContext;
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // optBoolean yields false when the key is absent or not a boolean, so a missing
        // enableDebug is treated as a request to disable.
        final boolean enableDebug = param.optBoolean("enableDebug");
        applyDebugMode(event, enableDebug, callback);
    }

    /**
     * Checks run in a fixed order: a missing appId first, then the release-only ban, then the two
     * unconditional host settings. The first match ends the call with onFail, and nothing is
     * stored or applied.
     */
    private void applyDebugMode(String event, boolean enable, ICallback callback) {
        String appId = appContext.getAppId();
        if (appId == null) {
            callback.onFail();
            return;
        }

        // The forbidden-release setting blocks only applets whose app type is exactly "release".
        // Other types fall through to the remaining checks.
        if (TextUtils.equals(appContext.getFinAppInfo().getAppType(), "release") &&
                appContext.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease) {
            callback.onFail(CallbackHandlerKt.apiFail(event, "App has set release forbidden, could not change"));
            return;
        }

        if (appContext.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeEnable) {
            callback.onFail(CallbackHandlerKt.apiFail(event, "App has set force enable, could not change"));
            return;
        }

        if (appContext.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeForbidden) {
            callback.onFail(CallbackHandlerKt.apiFail(event, "App has set force forbidden, could not change"));
            return;
        }

        // WebView debugging is switched on the UI thread only after the policy checks have passed.
        AsyncKtKt.runOnUiThread(getContext(), new Function1<Context, Unit>() {
            @Override
            public Unit invoke(Context context) {
                WebView.Companion.applyDebuggingEnabled(enable);
                return null;
            }
        });

        DebugModeStore store = new DebugModeStore(getContext(), appId);
        // If the stored value already matches, the call succeeds with no toast and no restart, so
        // repeating the same request does not restart the applet.
        if (enable == store.isEnabled()) {
            callback.onSuccess(CallbackHandlerKt.apiOk(event));
            return;
        } else {
            store.setEnabled(enable);
        }
        if (enable) {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode, getContext().getString(R.string.fin_applet_debug_mode_enable)), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode, getContext().getString(R.string.fin_applet_debug_mode_disable)), Toast.LENGTH_SHORT).show();
        }

        // Restart is needed for the new debug mode to take effect
        MainThreadHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cast requires this API's context to be a FinAppHomeActivity. The activity
                // finishes only inside the callback handed to invokeAidlServerApi for
                // finishRunningApplet.
                FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
                activity.invokeAidlServerApi("finishRunningApplet", new Function1<AidlServer, Object>() {
                    @Override
                    public Object invoke(AidlServer it) {
                        activity.finish();
                        return null;
                    }
                });
            }
        }, 1500);
    }
}
