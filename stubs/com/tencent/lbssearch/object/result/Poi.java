package com.tencent.lbssearch.object.result;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

/** Stand-in for the Tencent search SDK's found place. */
public class Poi {
    public String id, title, address;
    public LatLng latLng;
    public AdInfo ad_info;
}
