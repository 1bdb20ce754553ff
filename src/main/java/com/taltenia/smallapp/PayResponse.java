/*
 * Holds one prepaid order's partner id, prepay id, nonce, timestamp and signature as strings. Each
 * has a read-only getter that returns the field as stored. They match the arguments of
 * WeChatService.openWeChatPay that follow its appId.
 */
package com.taltenia.smallapp;

/**
 * A prepaid WeChat order: the fields a WeChat pay request is signed over.
 */
public class PayResponse {
    private String partnerId;
    private String prepayId;
    private String nonceStr;
    private String timeStamp;
    private String sign;

    public String getPartnerId() {
        return partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getSign() {
        return sign;
    }
}
