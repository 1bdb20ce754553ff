/*
 * Handles the menuButtonList call for a more-menu item. It resolves an icon bitmap and reports the
 * click either to a one-shot Kotlin callback registered under an id or, through the AIDL server,
 * to the host process. handleMenuButtonList validates the parameters and picks the callback.
 * loadMenuIcon resolves the icon from a finfile path, the applet's source files or a screenshot of
 * the current page, and dispatchMenuItemClick builds the JSON payload and sends it. The context
 * must be a FinAppHomeActivity, since it is cast to one to reach the app info, the current page
 * and task control.
 */
package com.syvonix.lib.applet.api.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AidlServer;
import com.syvonix.lib.applet.ipc.IpcCallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.cache.manager.AppletCacheManager;
import com.syvonix.lib.applet.modules.ext.ToastHelper;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.PageView;
import com.syvonix.lib.applet.page.view.moremenu.MenuDataCallbackRegistry;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.utils.AppFileUtils2;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function5;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuButtonApi extends BaseApi {

    private final ApiListener apiManager;
    private final Context context;

    public MenuButtonApi(Context context, ApiListener apiManager) {
        super(context);
        this.context = context;
        this.apiManager = apiManager;
    }

    @Override
    public String[] apis() {
        return new String[]{"menuButtonList"};
    }

    @Override
    public void invoke(String event, JSONObject param, final ICallback callback) {
        // Only menuButtonList is handled; any other event name returns without touching the
        // callback.
        if ("menuButtonList".equals(event))
            handleMenuButtonList(event, param, callback);
        return;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void handleMenuButtonList(String event, JSONObject param, ICallback callback) {
        FLog.d("MoreMenuModule", String.format("invoke event:%s", event));

        // A null or empty parameter object fails at once, since the menu id, path and image all
        // come from it.
        if (param == null || param.length() == 0) {
            callback.onFail();
            return;
        }

        final FinAppHomeActivity activity = (FinAppHomeActivity) context;
        final FinAppInfo finAppInfo = activity.getMFinAppInfo();

        String callbackId = param.optString("miniProgramTypeMenuDataCallbackId");
        final Function5<String,String,String,String,Bitmap,Unit> callbackRegistered;
        // The registered callback is looked up and removed together, so each id fires at most
        // once. The id key is also removed from param so it is not forwarded inside the payload's
        // params. An unknown id leaves callbackRegistered null, and the click then goes through
        // the AIDL path.
        if (!callbackId.isEmpty()) {
            param.remove("miniProgramTypeMenuDataCallbackId");
            callbackRegistered = (Function5) MenuDataCallbackRegistry.getCallbacks().get(callbackId);
            MenuDataCallbackRegistry.getCallbacks().remove(callbackId);
        } else {
            callbackRegistered = null;
        }

        final JSONObject params = param;

        String imageUrl = param.optString("imageUrl");
        // A network URL is dispatched with no bitmap; every other imageUrl, including an empty
        // one, is resolved locally first.
        if (URLUtil.isNetworkUrl(imageUrl)) {

            dispatchMenuItemClick(activity, finAppInfo, params, null, callback, callbackRegistered);

        } else {

            loadMenuIcon(activity, imageUrl, new FinCallback<Bitmap>() {
                @Override
                public void onSuccess(@Nullable Bitmap result) {
                    // Both outcomes of the icon load are posted to the UI thread before
                    // dispatching or showing the error toast.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dispatchMenuItemClick(activity, finAppInfo, params, result, callback, callbackRegistered);
                        }
                    });
                }

                @Override
                public void onError(int i, @NonNull String s) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(activity,
                                    activity.getString(R.string.fin_applet_get_image_info_failed));
                            callback.onFail();
                        }
                    });
                }

                @Override
                public void onProgress(int i, @NonNull String s) {
                }
            });

        }
    }

    final void dispatchMenuItemClick(@NonNull final FinAppHomeActivity activity, final FinAppInfo finAppInfo,
                                     final JSONObject params, final Bitmap bitmap, final ICallback callback,
                                     final Function5<String,String,String,String,Bitmap,Unit> callbackRegistered) {
        // The work runs inside the function passed to invokeAidlServerApi, which receives the
        // AidlServer; the function returns null on every path.
        apiManager.invokeAidlServerApi("onRegisteredMoreMenuItemClicked", new Function1<AidlServer, Object>() {
            @Override
            public Object invoke(AidlServer aidlServer) {
                try {
                    String appId = finAppInfo.getAppId();
                    String menuId = params.optString("menuId");
                    // The item's path parameter is what gets sent as the menu type.
                    String menuType = params.optString("path");

                    JSONObject extMiniProgram = new JSONObject();
                    try {
                        extMiniProgram.put("appTitle", finAppInfo.getAppTitle());
                        extMiniProgram.put("appAvatar", finAppInfo.getAppAvatar());
                        extMiniProgram.put("appId", appId);
                        extMiniProgram.put("appType", finAppInfo.getAppType());
                        extMiniProgram.put("userId", finAppInfo.getUserId());
                        extMiniProgram.put("cryptInfo", finAppInfo.getCryptInfo());
                        // params carries the whole request minus the callback id removed earlier.
                        extMiniProgram.put("params", params);

                        JSONObject wechatLoginInfoJson = new JSONObject();
                        WechatLoginInfo wechatLoginInfo = finAppInfo.getWechatLoginInfo();
                        if (wechatLoginInfo != null) {
                            wechatLoginInfoJson.put("phoneUrl", wechatLoginInfo.getPhoneUrl());
                            wechatLoginInfoJson.put("profileUrl", wechatLoginInfo.getProfileUrl());
                            wechatLoginInfoJson.put("wechatOriginId", wechatLoginInfo.getWechatOriginId());
                        }
                        // wechatLoginInfo is always present in the payload, as an empty object
                        // when the app has no such info.
                        extMiniProgram.put("wechatLoginInfo", wechatLoginInfoJson);

                    } catch (JSONException e) {
                        // A payload error fails the call before anything is sent or invoked.
                        e.printStackTrace();
                        callback.onFail();
                        return null;
                    }

                    if (callbackRegistered != null) {
                        // With a local callback, success is reported to the applet first. The
                        // callback then gets the same five values the AIDL call would receive, and
                        // the activity's task is moved to the front right away.
                        callback.onSuccess(null);
                        callbackRegistered.invoke(appId, menuType, menuId,
                                extMiniProgram.toString(), bitmap);
                        activity.moveTaskToFront();
                    } else {
                        // Whether the host answers with success, failure or cancel, the listener
                        // only brings the activity's task back to the front. The applet's callback
                        // already gets success on the line after this call, without waiting for
                        // that answer.
                        aidlServer.onRegisteredMoreMenuItemClicked(appId, menuType, menuId,
                                extMiniProgram.toString(), bitmap,
                                new IpcCallback.IpcCallbackListener() {
                                    @Override
                                    public void onFailure(int i, @NonNull String s) {
                                        moveTaskToFrontSafely();
                                    }

                                    @Override
                                    public void onSuccess(String s) {
                                        moveTaskToFrontSafely();
                                    }

                                    @Override
                                    public void onCancel() {
                                        moveTaskToFrontSafely();
                                    }

                                    private void moveTaskToFrontSafely() {
                                        activity.moveTaskToFront();
                                    }
                                });
                        callback.onSuccess(null);
                    }
                } catch (RemoteException e) {
                    // A RemoteException from the AIDL call is reported as onFail.
                    e.printStackTrace();
                    callback.onFail();
                }
                return null;
            }
        });
    }

    private void  loadMenuIcon(@NonNull final FinAppHomeActivity activity,
                              final String imageUrl,
                              final FinCallback<Bitmap> callback) {
        // The current page's screenshot is captured before the URL is examined and serves as the
        // fallback icon in every branch; when it is also null the result is onError(-1, "").
        final Bitmap defaultIcon = getPageSnapshot(activity.getCurrentPage());
        if (TextUtils.isEmpty(imageUrl)) {
            if (defaultIcon == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(defaultIcon);
            }
        } else if (URLUtil.isNetworkUrl(imageUrl)) {
            // A failed download falls back to the snapshot; a successful one passes the loaded
            // bitmap through.
            ImageLoader.Companion.get(activity).load(imageUrl, new BitmapCallback() {
                @Override
                public void onLoadFailure() {
                    if (defaultIcon == null) {
                        callback.onError(-1, "");
                    } else {
                        callback.onSuccess(defaultIcon);
                    }
                }

                @Override
                public void onLoadSuccess(@NonNull Bitmap bitmap) {
                    callback.onSuccess(bitmap);
                }
            });
        } else {
            Bitmap bitmap;
            if (imageUrl.startsWith("finfile://")) {
                bitmap = BitmapFactory.decodeFile(AbsAppletDirProvider.convertFinFilePath(
                        activity, apiManager.getAppConfig(), imageUrl));
                if (bitmap == null) {
                    bitmap = defaultIcon;
                }
                if (bitmap == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(bitmap);
                }
            } else {
                String relPath = imageUrl;
                // A leading slash is dropped so the path is read relative to the applet's source
                // directory, e.g. "/img/a.png" becomes "img/a.png".
                if (relPath.startsWith("/")) {
                    relPath = relPath.substring(1);
                }
                String sourcePath = String.valueOf(apiManager.getAppConfig().getMiniAppSourcePath(activity));
                String filePath = sourcePath + relPath;
                // The joined path must resolve inside the source directory. A path such as
                // "../../x.png" escapes it, skips the decode and falls back to the snapshot.
                if (isInsideDir(sourcePath, filePath)) {
                    if (AppletCacheManager.isAppletCached(activity.getAppId())) {
                        AppFileUtils2.prepareFile(context, relPath, activity.getMAppConfig());
                    }
                    bitmap = BitmapFactory.decodeFile(filePath);
                } else {
                    bitmap = null;
                }
                if (bitmap == null) {
                    bitmap = defaultIcon;
                }
                if (bitmap == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(bitmap);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * Appending a separator to the base stops a sibling such as "/data/app2" from passing as
     * inside "/data/app", and the base itself also counts as inside. Any IOException while
     * resolving is treated as outside.
     */
    private static boolean isInsideDir(String basePath, String filePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when there is no current page, which callers treat as having no fallback icon.
     */
    @Nullable
    private Bitmap getPageSnapshot(@Nullable PageView pageView) {
        if (pageView == null) {
            return null;
        }
        return pageView.captureScreenshot(false);
    }
}
