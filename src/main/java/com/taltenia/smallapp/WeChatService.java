/*
 * Starts WeChat payment. GetInstance hands out one process-wide instance, and each openWeChatPay
 * call builds a WeChat API object, registers the app id and sends a PayReq filled from the order's
 * fields.
 */
package com.taltenia.smallapp;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Sends the app's requests to WeChat through the WeChat open SDK.
 */
public class WeChatService {
    private static WeChatService instance;

    /**
     * Synchronized, so two threads making the first call at the same time create only one
     * instance.
     */
    public static synchronized WeChatService GetInstance() {
        if (instance == null) {
            instance = new WeChatService();
        }
        return instance;
    }

    /**
     * Opens WeChat's payment for a prepaid order; the result comes back to the app from WeChat.
     */
    public void openWeChatPay(String appId, String partnerId, String prepayId, String nonceStr,
                              String timeStamp, String sign) {
        // Built on the object SmallApp.getInstance() returns; every call makes a fresh API object.
        IWXAPI api = WXAPIFactory.createWXAPI(SmallApp.getInstance(), appId, true);
        // Registered before sendReq on every call, with the same app id the request carries.
        api.registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        // A fixed package value; every other field of the request comes from the arguments.
        req.packageValue = "Sign=WXPay";
        req.sign = sign;
        api.sendReq(req);
    }
}
