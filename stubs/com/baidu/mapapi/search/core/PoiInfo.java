package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu search SDK's found place. */
public class PoiInfo {
    public String name, address, city;
    public LatLng location;
}
