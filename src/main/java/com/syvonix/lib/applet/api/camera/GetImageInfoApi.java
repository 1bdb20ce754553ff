package com.syvonix.lib.applet.api.camera;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.client.FinAppInfo;
import okhttp3.Request;
import okhttp3.Response;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.cache.manager.AppletCacheManager;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.AppFileUtils2;
import com.syvonix.lib.applet.utils.FileExtUtils;
import com.syvonix.lib.applet.utils.HeaderUtils;
import com.syvonix.lib.applet.utils.IoUtils;
import com.syvonix.lib.applet.utils.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GetImageInfoApi extends BaseApi {

    /**
     * Absolute path of the applet's writable temp directory, resolved once at construction;
     * downloaded images are saved here, so apiEngine must already hold its app config when this
     * object is built.
     */
    private final String tempDir;
    private final ApiListener apiEngine;

    public GetImageInfoApi(Context context, ApiListener apiEngine) {
        super(context);
        tempDir = AppletTempDirProvider.createByAppConfig(context, apiEngine.getAppConfig())
                .getDirForWrite().getAbsolutePath();
        this.apiEngine = apiEngine;
    }

    @Override
    public String[] apis() {
        return new String[]{
                "getImageInfo"
        };
    }

    @Override
    public void invoke(String event,
                                    JSONObject param,
                                    ICallback callback) {
        // optString yields an empty string when src is absent, so the single empty check covers
        // both a missing and a blank src.
        String path = param.optString("src");
        if (TextUtils.isEmpty(path)) {
            callback.onFail();
            return;
        }

        if (URLUtil.isNetworkUrl(path)) {
            downloadImage(path, callback);
        } else if (path.startsWith("finfile://")) {
            String filePath = AbsAppletDirProvider.convertFinFilePath(getContext(), apiEngine.getAppConfig(), path);
            File file = new File(filePath);
            if (!file.exists()) {
                try {
                    callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth,
            // outHeight and outMimeType; on an undecodable file these stay -1 and null, so the
            // result reports -1 sizes and an empty type.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            try {
                JSONObject result = new JSONObject();
                result.put("width", options.outWidth);
                result.put("height", options.outHeight);
                // The caller's original src is echoed back, not the resolved file path.
                result.put("path", path);
                result.put("orientation", getOrientation(filePath));
                result.put("type", getMimeSubtype(options.outMimeType));
                callback.onSuccess(result);
            } catch (JSONException e) {
                FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                callback.onFail();
            }
        } else {
            // Lookup order is pending source file, then the path as given, then the local-applet
            // resolver; each step runs only if the previous file does not exist.
            File file = apiEngine.getAppConfig().getMiniAppSourcePendingFile(getContext(), path);
            if (!file.exists()) {
                file = new File(path);
            }
            if (!file.exists()) {
                if (AppletCacheManager.isLocalApplet(apiEngine.getAppContext().getAppId())) {
                    // Only local applets get this third attempt; others go straight to the
                    // not-found failure.
                    file = AppFileUtils2.resolveLocalFile(getContext(), file.getAbsolutePath(), apiEngine.getAppConfig());
                }
            }
            if (!file.exists()) {
                try {
                    callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            try {
                JSONObject result = new JSONObject();
                result.put("width", options.outWidth);
                result.put("height", options.outHeight);
                result.put("path", path);
                result.put("orientation", getOrientation(file.getAbsolutePath()));
                result.put("type", getMimeSubtype(options.outMimeType));
                callback.onSuccess(result);
            } catch (JSONException e) {
                FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                callback.onFail();
            }
        }

    }

    /**
     * Fetches the URL asynchronously, stores the body in tempDir, and measures the stored file;
     * the callback is always invoked on HANDLER's thread, never on OkHttp's.
     */
    private void downloadImage(String url, ICallback callback) {
        Request.Builder builder = new Request.Builder()
                .url(url);

        // The cast assumes the context is a FinAppHomeActivity; if the cast or the lookup throws,
        // the request is still sent, just without a Referer header.
        try {
            FinAppInfo appInfo = ((FinAppHomeActivity) getContext()).getMFinAppInfo();
            builder.addHeader("Referer", HeaderUtils.getReferer(appInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Request request = builder.build();
        apiEngine.getAppContext()
                .getOkHttpUtil()
                .enqueue(request, new okhttp3.Callback() {
                    @Override
                    public void onResponse(okhttp3.Call call, Response response) {
                        File file = null;
                        InputStream inputStream = null;
                        FileOutputStream os = null;
                        try {
                            // The name comes from the URL's MD5 plus an extension taken from the
                            // response, so repeated requests for one URL reuse and overwrite the
                            // same temp file.
                            file = new File(tempDir, "tmp_" + MD5Utils.md5(url) + FileExtUtils.getFileExtension(response));
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            // A non-2xx status is turned into an IOException so the catch below
                            // deletes any file, which later makes the posted check fail.
                            if (!response.isSuccessful()) {
                                response.close();
                                throw new IOException("Unexpected code " + response.code());
                            }
                            inputStream = response.body().byteStream();
                            os = new FileOutputStream(file);
                            byte[] buffer = new byte[4096];
                            int len;
                            // read returns -1 only at end of stream; a 0-byte read just loops
                            // again.
                            while ((len = inputStream.read(buffer)) >= 0) {
                                os.write(buffer, 0, len);
                            }
                            os.flush();
                        } catch (IOException e) {
                            if (null != file && file.exists()) {
                                file.delete();
                            }
                        } finally {
                            IoUtils.closeQuietly(inputStream, os);
                        }
                        File finalFile = file;
                        String absolutePath = file.getAbsolutePath();
                        // Measuring and replying happen on HANDLER's thread, after the streams are
                        // closed.
                        HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalFile.exists()) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(absolutePath, options);
                                    JSONObject result = new JSONObject();
                                    try {
                                        result.put("width", options.outWidth);
                                        result.put("height", options.outHeight);
                                        result.put("path", "finfile://" + finalFile.getName());
                                        result.put("orientation", getOrientation(absolutePath));
                                        result.put("type", getMimeSubtype(options.outMimeType));
                                        callback.onSuccess(result);
                                        return;
                                    } catch (JSONException e) {
                                        FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                                    }
                                }
                                // Reached when the download left no file or the result could not
                                // be assembled.
                                callback.onFail();
                            }
                        });
                    }

                    @Override
                    public void onFailure(okhttp3.Call call, IOException exception) {
                        // Network failures are posted as well, so callers see both outcomes on the
                        // same thread.
                        HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail();
                            }
                        });
                    }
                });
    }

    /**
     * Maps the EXIF orientation tag (values 1 to 8) to a direction name, e.g. 6 becomes "right"
     * and 3 "down"; a missing tag, a read error or any value outside 1 to 8 leaves the default
     * "up".
     */
    private String getOrientation(String path) {
        int orientationInt = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientationInt = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String orientation = "up";
        switch (orientationInt) {
            case 1:
                orientation = "up";
                break;
            case 2:
                orientation = "up-mirrored";
                break;
            case 3:
                orientation = "down";
                break;
            case 4:
                orientation = "down-mirrored";
                break;
            case 5:
                orientation = "left-mirrored";
                break;
            case 6:
                orientation = "right";
                break;
            case 7:
                orientation = "right-mirrored";
                break;
            case 8:
                orientation = "left";
                break;
        }
        return orientation;
    }

    /**
     * Returns the part after the first slash, e.g. "image/png" gives "png"; null, empty, or a type
     * without a slash gives an empty string.
     */
    private String getMimeSubtype(String type) {
        String mimeType = "";
        if (null == type || type.isEmpty()) {
            return mimeType;
        }
        int index = type.indexOf("/");
        if (index != -1) {
            mimeType = type.substring(index + 1);
        }
        return mimeType;
    }
}
