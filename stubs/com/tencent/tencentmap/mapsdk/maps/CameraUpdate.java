package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;

/** Stand-in for the Tencent map SDK's camera change: a rule from the current camera and view size to the new one. */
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
