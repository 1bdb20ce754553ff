package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.syvonix.stubs.map.CameraMove;

/** Stand-in for the Tencent map SDK's camera change: a rule from the current camera and view size to the new one. */
public final class CameraUpdate extends CameraMove<CameraPosition> {
    CameraUpdate(Rule<CameraPosition> rule) {
        super(rule);
    }
}
