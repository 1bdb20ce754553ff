package com.tencent.lbssearch.httpresponse;

/** Stand-in for the Tencent search SDK's answer listener. */
public interface HttpResponseListener<T> extends com.tencent.map.tools.net.http.HttpResponseListener<T> {
}
