/*
 * Implements scanCode in stages. The applet's camera scope is requested first, then the Android
 * CAMERA permission, and only then is a barcode scanner launched through IntentIntegrator with
 * request code 32. The scan comes back in onActivityResult and is wrapped by buildScanResult.
 * Network URLs first go to a FinAppletInfoDecryptor that is created lazily; when the decrypted
 * appId matches the running applet, a page path is added to the result. The decryptor is kept
 * across scans and released in onDestroy.
 */
package com.syvonix.lib.applet.api.system;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor;
import com.syvonix.lib.applet.model.StartAppletDecryptInfo;
import com.syvonix.lib.applet.client.FinAppInfo.StartParams;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.ext.JsonUtilsKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.modules.permission.PermissionKt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanCodeApi extends BaseApi {

    private final FinAppHomeActivity activity;
    /**
     * Supplies the appId used for the scope check in invoke.
     */
    private final ApiListener apiHost;

    // 延迟加载解密器
    private FinAppletInfoDecryptor decryptor;

    public ScanCodeApi(FinAppHomeActivity activity, ApiListener apiHost) {
        super(activity);
        this.activity = activity;
        this.apiHost = apiHost;
    }

    @Override
    public String[] apis() {
        return new String[]{"scanCode"};
    }

    @Override
    public void invoke(final String event, JSONObject param, final ICallback callback) {
        final String appId = apiHost.getAppConfig().getAppId();
        // Without an appId no scope can be checked, so the call fails before any prompt is shown.
        if (TextUtils.isEmpty(appId)) {
            callback.onFail();
            return;
        }
        final boolean onlyFromCamera = param.optBoolean("onlyFromCamera", false);
        // scanType names select barcode formats in startCameraScan; unrecognised names have no
        // effect there.
        final List<String> scanTypes = JsonUtilsKt.jsonArrayToList(param.optJSONArray("scanType"));

        ScopeRequest request = new ScopeRequest();
        request.addScope("scope.camera");

        final AppletScopeManager scopeManager = new AppletScopeManager(activity, appId);

        scopeManager.requestScope(request, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean result) {
                // A denied scope is recorded with the scope manager before the caller is told
                // authorization was denied.
                if (result) {
                    startCameraScan(event, onlyFromCamera, scanTypes, scopeManager, callback);
                } else {
                    scopeManager.authResultCallback("scope.camera", false);
                    CallbackHandlerKt.authDeny(callback, event);
                }
                return null;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, final ICallback callback) {
        // 32 is the request code startCameraScan passes to startActivityForResult. Results with
        // other codes are left unhandled here.
        if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    callback.onFail();
                    return;
                }
                final String result = data.getStringExtra("SCAN_RESULT");
                final String scanType = data.getStringExtra("SCAN_RESULT_FORMAT");

                // Only http and https results go through decryption. A null result or any other
                // text goes straight to the raw-result branch.
                if (result != null && URLUtil.isNetworkUrl(result)) {
                    // 二维码是 http/https 开头的跳转连接，可能要解析
                    final FinAppConfig config = activity.finAppletContainer.getFinAppConfig();

                    if (decryptor == null) {
                        decryptor = new FinAppletInfoDecryptor(config);
                    }
                    decryptor.decrypt(activity, config, result, new FinSimpleCallback<StartAppletDecryptInfo>() {
                        @Override
                        public void onSuccess(StartAppletDecryptInfo info) {
                            String appId = info.getAppId();
                            String currentAppId = activity.getAppContext().getAppId();
                            JSONObject ret;
                            // A path is computed only for links to the running applet. With
                            // pageURL "pages/index" and launchParams "a=1" it becomes
                            // "pages/index?a=1", and a null query leaves "pages/index?". An empty
                            // pageURL stays "", and missing startParams give null, which is sent
                            // as "".
                            if (appId != null && (appId.equals(currentAppId))) {
                                StartParams startParams = info.startParams;
                                String path;
                                if (startParams != null) {
                                    path = startParams.getPageURL();
                                    String query = startParams.getLaunchParams();
                                    if (path != null && !path.isEmpty()) {
                                        path += "?";
                                        if (query != null) {
                                            path += query;
                                        }
                                    }
                                } else {
                                    path = null;
                                }

                                if (path != null) {
                                    ret = buildScanResult(result, scanType, path, null);
                                } else {
                                    ret = buildScanResult(result, scanType, "", null);
                                }
                            } else {
                                // 不是自己小程序的跳转路径，返回原始数据让开发者处理
                                ret = buildScanResult(result, scanType, null, null);
                            }
                            callback.onSuccess(ret);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            FLog.w("ScanCodeModule", "decrypt applet info fail:" + msg);
                            callback.onSuccess(buildScanResult(result, scanType, null, null));
                        }
                    });
                } else {
                    // 不是网络链接，直接返回原始数据
                    JSONObject ret = buildScanResult(result, scanType, null, null);
                    callback.onSuccess(ret);
                }
                return;
            }

            // Any result code other than RESULT_OK, such as the user leaving the scanner, ends the
            // call through cancelAsFail.
            CallbackHandlerKt.cancelAsFail(callback);
        }
    }

    @Override
    public void onDestroy() {
        if (decryptor != null) {
            decryptor.release();
        }
    }

    /**
     * Runs after the scope grant. Each of the three permission outcomes reports to the scope
     * manager before answering the caller, and only onGranted launches the scanner.
     */
    private void startCameraScan(
            String event,
            boolean onlyFromCamera,
            List<String> scanTypes,
            AppletScopeManager scopeManager,
            ICallback callback
    ) {
        PermissionKt.askForPermissions(activity, "android.permission.CAMERA")
                .onGranted(() -> {
                    scopeManager.authResultCallback("android.permission.CAMERA", true);
                    IntentIntegrator integrator =
                            new IntentIntegrator(activity).addExtra("onlyFromCamera", onlyFromCamera);
                    ArrayList<String> barcodeFormats = new ArrayList<>();
                    // Recognised names map to ZXing format names: qrCode to QR_CODE, barCode to
                    // all one-dimensional types, datamatrix to DATA_MATRIX and pdf417 to PDF_417.
                    if (scanTypes != null) {
                        if (scanTypes.contains("qrCode")) {
                            barcodeFormats.add("QR_CODE");
                        }
                        if (scanTypes.contains("barCode")) {
                            barcodeFormats.addAll(IntentIntegrator.ONE_D_CODE_TYPES);
                        }
                        if (scanTypes.contains("datamatrix")) {
                            barcodeFormats.add("DATA_MATRIX");
                        }
                        if (scanTypes.contains("pdf417")) {
                            barcodeFormats.add("PDF_417");
                        }
                    }
                    // This fallback also applies when scanType has entries but none of them is
                    // recognised.
                    if (barcodeFormats.isEmpty()) {
                        // 什么都没有传时给个默认的
                        barcodeFormats.add("QR_CODE");
                        barcodeFormats.addAll(IntentIntegrator.ONE_D_CODE_TYPES);
                    }
                    Intent startIntent = integrator.setDesiredBarcodeFormats(barcodeFormats).createScanIntent();
                    // The scanner is started through the callback with code 32, which
                    // onActivityResult checks for.
                    callback.startActivityForResult(startIntent, 32);
                    return null;
                })
                .onDenied((permissions) -> {
                    scopeManager.authResultCallback("android.permission.CAMERA", false);
                    CallbackHandlerKt.unauthorized(callback, event, permissions);
                    return null;
                })
                .onDisallowByApplet(() -> {
                    scopeManager.authResultCallback("android.permission.CAMERA", false);
                    CallbackHandlerKt.disableAuthorized(callback, event);
                    return null;
                })
                .go();

    }

    /**
     * rawData is the Base64 of the result's UTF-8 bytes without line breaks; for example, "hi"
     * gives "aGk=". With Android's org.json, putting a null value removes the key. A null result
     * therefore leaves out both rawData and result, and a null path leaves out path. scanArea,
     * when given, is stored as [left, top, width, height].
     */
    public static JSONObject buildScanResult(String result, String scanType, String path, RectF scanArea) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("charSet", "utf-8");
            jsonObject.put("rawData", result != null ?
                    Base64.encodeToString(result.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) :
                    null
            );
            jsonObject.put("result", result);
            jsonObject.put("scanType", scanType);
            jsonObject.put("path", path);
            if (scanArea != null) {
                JSONArray scanAreaJsonArr = new JSONArray()
                        .put(scanArea.left)
                        .put(scanArea.top)
                        .put(scanArea.width())
                        .put(scanArea.height());
                jsonObject.put("scanArea", scanAreaJsonArr);
            }
        } catch (JSONException e) {
            // On a JSONException the fields put so far are still returned.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
