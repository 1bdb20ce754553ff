package com.tencent.lbssearch.httpresponse;

/** Stand-in for the Tencent search SDK's answer base: status and message. */
public class BaseObject {
    public int status;
    public String message;
}
