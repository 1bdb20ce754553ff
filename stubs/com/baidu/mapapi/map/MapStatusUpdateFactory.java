package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.syvonix.stubs.map.CameraMove;

/** Stand-in for the Baidu map SDK's camera changes: to a camera or a box. */
public final class MapStatusUpdateFactory {
    private static final CameraMove.Rules<LatLng, MapStatus> RULES = new CameraMove.Rules<>(LatLng::new, MapStatus::make);

    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newMapStatus(MapStatus s) {
        return new MapStatusUpdate(RULES.to(s));
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds b) {
        return newLatLngBounds(b, 0, 0, 0, 0);
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds b, int left, int top, int right, int bottom) {
        return new MapStatusUpdate(RULES.fit(b, left, right, top, bottom));
    }
}
