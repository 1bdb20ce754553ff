package com.syvonix.lib.applet.api.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Base64ToTempFileApi extends BaseApi {
    private ApiListener apiManager;

    public Base64ToTempFileApi(Context context, ApiListener apiManager) {
        super(context);
        this.apiManager = apiManager;
    }

    /**
     * Hex MD5 of the UTF-8 text, two lower-case digits per byte (32 characters); returns null if
     * MD5 is unavailable, which would make the file name start with "tmp_null".
     */
    private String md5Hex(String msg) {
        String s;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(msg.getBytes(StandardCharsets.UTF_8));
            StringBuilder md5code = new StringBuilder(2 * bytes.length);
            for (byte b : bytes) {
                int tmp = b & 0xff;
                if (tmp < 0x10)
                    md5code.append("0");
                md5code.append(Integer.toHexString(tmp));
            }
            s = md5code.toString();

            return s;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String[] apis() {
        return new String[]{"base64ToTempFilePath"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        String base64Data = param.optString("base64Data");
        String fileType = param.optString("fileType", "png");
        // Only jpg and png are accepted, in any case; a missing fileType defaults to png.
        if (!"jpg".equalsIgnoreCase(fileType) && !"png".equalsIgnoreCase(fileType)) {
            JSONObject data = new JSONObject();
            try {
                data.put("errMsg", "base64ToTempFilePath:fail - fileType must be jpg or png");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onFail(data);
            return;
        }

        AppletTempDirProvider appletTempDirProvider = AppletTempDirProvider.createByAppConfig(getContext(), apiManager.getAppConfig());
        // The name hashes the data together with the full parameter object. An identical request
        // therefore maps to the same file name and rewrites that file, while different crop or
        // scale options give a different file.
        final String fileName = "tmp_" + md5Hex(base64Data + param) + "." + fileType;
        File tempFile = new File(appletTempDirProvider.getDirForWrite(), fileName);
        byte[] decodedString = Base64.decode(base64Data, Base64.DEFAULT);
        try {
            // The result of createNewFile is ignored; if a file with this name already exists, the
            // stream simply overwrites it.
            tempFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(decodedString);
            fos.close();

            // Decoding from the written file both checks that the data is a decodable image and
            // yields the bitmap to edit; undecodable data fails without an errMsg.
            Bitmap originalBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
            if (originalBitmap == null) {
                callback.onFail();
                return;
            }

            int bitmapWidth = originalBitmap.getWidth();
            int bitmapHeight = originalBitmap.getHeight();
            if (bitmapWidth == 0 || bitmapHeight == 0) {
                callback.onFail();
                return;
            }

            Bitmap bitmap = originalBitmap;

            //crop
            int x = Math.max(0, param.optInt("x", 0));
            int y = Math.max(0, param.optInt("y", 0));
            // Clamps the crop rectangle to the image. With a 100x80 image, x=30 and width=200, w =
            // min(70, 200) = 70, and omitting width means "to the right edge". If x or y lies at
            // or past an edge, w or h is not positive, so cropping is skipped and the whole image
            // is kept.
            int w = Math.min(bitmapWidth - x, Math.max(0, param.optInt("width", bitmapWidth - x)));
            int h = Math.min(bitmapHeight - y, Math.max(0, param.optInt("height", bitmapHeight - y)));

            if (w > 0 && h > 0) {
                // Any Throwable from createBitmap is caught and reported with its message, so it
                // does not escape without calling the callback.
                try {
                    bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
                } catch (Throwable e) {
                    JSONObject data = new JSONObject();
                    data.put("errMsg", "base64ToTempFilePath:fail - " + e.getMessage());
                    callback.onFail(data);
                    return;
                }
            }

            if (bitmap == null) {
                callback.onFail();
                return;
            }

            // Dimensions are read again because the crop may have changed them.
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            if (bitmapWidth == 0 || bitmapHeight == 0) {
                callback.onFail();
                return;
            }

            //scale
            int destWidth = Math.max(0, param.optInt("destWidth"));
            // optInt defaults to 0, so scaling happens only when both destWidth and destHeight are
            // positive; the image is stretched to exactly that size, with no aspect-ratio
            // correction.
            int destHeight = Math.max(0, param.optInt("destHeight"));
            if (destWidth > 0 && destHeight > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
            }

            Bitmap.CompressFormat format =
                    "jpg".equalsIgnoreCase(fileType) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
            // The edited bitmap overwrites the raw decoded bytes in the same file, at quality 100.
            FileUtils.saveBitmap(tempFile, bitmap, format, 100);

            JSONObject data = new JSONObject();
            data.put("errMsg", "base64ToTempFilePath:ok");
            // The returned path is the scheme plus the bare file name, not the absolute location
            // on disk.
            data.put("tempFilePath", String.format("%s%s", "finfile://", fileName));
            callback.onSuccess(data);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            callback.onFail();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
