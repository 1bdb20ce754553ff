package com.tencent.map.geolocation;

/** Stand-in for the Tencent location SDK's request settings, kept as set. */
public final class TencentLocationRequest {
    private long interval = 5000;
    private int locMode = 10, requestLevel, gpsFirstTimeOut;
    private boolean gpsFirst, allowCache, allowDirection;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public long getInterval() {
        return interval;
    }

    public TencentLocationRequest setInterval(long i) {
        interval = i;
        return this;
    }

    public int getLocMode() {
        return locMode;
    }

    public TencentLocationRequest setLocMode(int m) {
        locMode = m;
        return this;
    }

    public int getRequestLevel() {
        return requestLevel;
    }

    /**
     * The level is only stored in this stub, and its positions never carry the address details the
     * level asks for, unlike Tencent's SDK.
     */
    public TencentLocationRequest setRequestLevel(int l) {
        requestLevel = l;
        return this;
    }

    public boolean isGpsFirst() {
        return gpsFirst;
    }

    public TencentLocationRequest setGpsFirst(boolean g) {
        gpsFirst = g;
        return this;
    }

    public int getGpsFirstTimeOut() {
        return gpsFirstTimeOut;
    }

    public TencentLocationRequest setGpsFirstTimeOut(int t) {
        gpsFirstTimeOut = t;
        return this;
    }

    public boolean isAllowCache() {
        return allowCache;
    }

    public TencentLocationRequest setAllowCache(boolean c) {
        allowCache = c;
        return this;
    }

    public boolean isAllowDirection() {
        return allowDirection;
    }

    public TencentLocationRequest setAllowDirection(boolean d) {
        allowDirection = d;
        return this;
    }
}
