package com.tencent.map.tools.net.http;

/** Stand-in for the Tencent map tools' answer listener: success with the answer, or failure. */
public interface HttpResponseListener<T> {
    void onSuccess(int statusCode, T response);

    void onFailure(int statusCode, String message, Throwable error);
}
