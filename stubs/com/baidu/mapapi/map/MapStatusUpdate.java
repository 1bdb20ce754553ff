package com.baidu.mapapi.map;

import com.syvonix.stubs.map.CameraMove;

/** Stand-in for the Baidu map SDK's camera change: a rule from the current camera and view size to the new one. */
public final class MapStatusUpdate extends CameraMove<MapStatus> {
    MapStatusUpdate(Rule<MapStatus> rule) {
        super(rule);
    }
}
