package com.tencent.lbssearch.object.result;

/** Stand-in for the Tencent search SDK's administrative area of a place. */
public class AdInfo {
    public String province, city, district;
}
