package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

/** Stand-in for the AMap 3D map SDK's camera change: a rule from the current camera and view size to the new one. */
public final class CameraUpdate {
    /** The rule of a camera change. */
    public interface Rule {
        CameraPosition apply(CameraPosition current, int width, int height, float minZoom, float maxZoom);
    }

    final Rule rule;

    CameraUpdate(Rule rule) {
        this.rule = rule;
    }
}
