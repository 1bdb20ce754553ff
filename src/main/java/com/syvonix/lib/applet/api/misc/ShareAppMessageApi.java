/*
 * Handles shareAppMessage: it checks the params, chooses a share bitmap, and hands everything to
 * the host side through an AIDL call wrapped in ShareAidlInvoker. A network imageUrl is passed on
 * as-is with no bitmap; otherwise loadShareBitmap tries the named finfile or package image and
 * falls back to a screenshot of the current page, showing a toast and failing when neither exists.
 * recordShareEvent is package-visible so ShareResultCallback can log a completed share.
 */
package com.syvonix.lib.applet.api.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.cache.manager.AppletCacheManager;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.common.EventRecorderAccessKt;
import com.syvonix.lib.applet.modules.ext.AppletTextUtils;
import com.syvonix.lib.applet.modules.ext.ToastHelper;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo;
import com.syvonix.lib.applet.page.PageView;
import com.syvonix.lib.applet.utils.AppFileUtils2;

import org.json.JSONObject;

public class ShareAppMessageApi extends BaseApi {
    /**
     * Later cast to FinAppHomeActivity, so this API must be created with that activity as its
     * context.
     */
    private final Context context;
    private final ApiListener apiEngine;

    public ShareAppMessageApi(Context context, ApiListener apiEngine) {
        super(context);
        this.context = context;
        this.apiEngine = apiEngine;
    }

    @Override
    public String[] apis() {
        return new String[]{"shareAppMessage"};
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // Any other event is ignored and its callback is never called.
        if ("shareAppMessage".equals(event)) {
            doShareAppMessage(event, param, callback);
        }
    }

    private void doShareAppMessage(String event, final JSONObject param, final ICallback callback) {
        FLog.d("ShareAppMessageModule", "invoke event:" + event);
        // A null or key-less param object fails immediately.
        if (param == null || param.length() == 0) {
            callback.onFail();
            return;
        }

        // When isCheck is true the call is cancelled through cancelAsFail and nothing is shared.
        boolean isCheck = param.optBoolean("isCheck");
        if (isCheck) {
            CallbackHandlerKt.cancelAsFail(callback);
            return;
        }

        FinAppHomeActivity activity = (FinAppHomeActivity) this.context;
        final FinAppInfo appInfo = activity.getMFinAppInfo();
        final String imageUrl = param.optString("imageUrl");
        // For a network URL no bitmap is loaded here; sendShareMessage gets null and the URL stays
        // inside param.
        if (URLUtil.isNetworkUrl(imageUrl)) {
            sendShareMessage(activity, appInfo, param, null, callback);
        } else {
            loadShareBitmap(activity, imageUrl, new FinSimpleCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // Unlike the error path, success is not moved to the UI thread;
                    // sendShareMessage runs on whichever thread delivered the bitmap.
                    sendShareMessage(activity, appInfo, param, bitmap, callback);
                }

                @Override
                public void onError(int code, String info) {
                    // runOnUiThread keeps the toast on the UI thread whichever thread reported the
                    // error.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(activity, activity.getString(R.string.fin_applet_get_image_info_failed));
                            callback.onFail();
                        }
                    });
                }
            });
        }
    }

    private void sendShareMessage(FinAppHomeActivity activity, FinAppInfo appInfo, JSONObject param, Bitmap bitmap, ICallback callback) {
        apiEngine.invokeAidlServerApi("shareAppMessage", new ShareAidlInvoker(this, appInfo, param, callback, bitmap, activity));
    }

    /**
     * Logs one share event for the app; without start params the scene is "" and the share depth
     * 0, and null text fields are sent as empty strings.
     */
    final void recordShareEvent(FinAppHomeActivity activity, FinAppInfo appInfo) {
        String scene = "";
        int shareDepth = 0;
        FinAppInfo.StartParams startParams = appInfo.getStartParams();
        if (startParams != null) {
            scene = AppletTextUtils.nullToEmpty(startParams.getScene());
            // getShareDepth may be null; that is treated as depth 0.
            shareDepth = startParams.getShareDepth() == null ? 0 : startParams.getShareDepth();
        }
        ExtDataEventInfo extInfo = ExtDataEventInfo.Companion.createExtShareInfo(activity, scene, shareDepth);
        EventRecorderAccessKt.getEventRecorder().recordShareAppletEvent(AppletTextUtils.nullToEmpty(appInfo.getAppId()),
                AppletTextUtils.nullToEmpty(appInfo.getAppVersion()), appInfo.getSequence(), appInfo.isGrayVersion(),
                AppletTextUtils.nullToEmpty(appInfo.getFrameworkVersion()), AppletTextUtils.nullToEmpty(appInfo.getGroupId()),
                activity.finAppletContainer.getFinStoreConfig().getApiServer(), System.currentTimeMillis(), extInfo);
    }

    private void loadShareBitmap(FinAppHomeActivity activity, String imgUrl, final FinCallback<Bitmap> callback) {
        // The screenshot is taken up front in every case so it can serve as the fallback.
        Bitmap bitmap = captureSnapshot(activity.getCurrentPage());
        if (TextUtils.isEmpty(imgUrl)) {
            if (bitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(bitmap);
            }
        } else if (URLUtil.isNetworkUrl(imgUrl)) {
            final Bitmap fallback = bitmap;
            ImageLoader.Companion.get(activity)
                    .load(imgUrl, new BitmapCallback() {
                        @Override
                        public void onLoadSuccess(Bitmap bitmap) {
                            callback.onSuccess(bitmap);
                        }

                        // Called when ImageLoader could not fetch the URL; the screenshot captured
                        // earlier is used instead if there is one.
                        @Override
                        public void onLoadFailure() {
                            if (fallback == null) {
                                callback.onError(-1, "");
                            } else {
                                callback.onSuccess(fallback);
                            }
                        }
                    });
        } else if (imgUrl.startsWith("finfile://")) {
            String filePath = AbsAppletDirProvider.convertFinFilePath(activity, apiEngine.getAppConfig(), imgUrl);
            // decodeFile returns null when the file is missing or undecodable, which triggers the
            // screenshot fallback.
            Bitmap shareImg = BitmapFactory.decodeFile(filePath);
            if (shareImg == null) {
                shareImg = bitmap;
            }
            if (shareImg == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(shareImg);
            }
        } else {
            String imgPath = imgUrl;
            // A leading slash is dropped so the path appends cleanly to the source directory, e.g.
            // "/img/a.png" becomes "img/a.png".
            if (imgUrl.startsWith("/")) {
                imgPath = imgUrl.substring(1);
            }
            // For cached applets the file is prepared first so it exists under the source path
            // before decoding.
            if (AppletCacheManager.isAppletCached(activity.getAppId())) {
                AppFileUtils2.prepareFile(context, imgPath, activity.getMAppConfig());
            }
            String localPath = apiEngine.getAppConfig().getMiniAppSourcePath(activity) + imgPath;
            Bitmap shareImg = BitmapFactory.decodeFile(localPath);
            if (shareImg == null) {
                shareImg = bitmap;
            }
            if (shareImg == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(shareImg);
            }
        }
    }

    /**
     * Returns null when there is no current page, which leaves loadShareBitmap without a fallback
     * image.
     */
    private Bitmap captureSnapshot(PageView webView) {
        if (webView == null) {
            return null;
        } else {
            return webView.captureScreenshot(false);
        }
    }
}
