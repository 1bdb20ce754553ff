package com.amap.api.maps;

/** Stand-in for the AMap 3D map SDK's texture-view map fragment; the same placeholder map as its plain fragment. */
public class TextureSupportMapFragment extends SupportMapFragment {
    public static TextureSupportMapFragment newInstance(AMapOptions options) {
        TextureSupportMapFragment f = new TextureSupportMapFragment();
        f.setArguments(optionsArguments(options));
        return f;
    }
}
