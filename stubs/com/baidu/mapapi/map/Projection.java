package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.syvonix.stubs.map.Projector;

/** Stand-in for the Baidu map SDK's projection: screen points and coordinates of the map's camera and view size. */
public class Projection extends Projector<LatLng> {
    Projection(MapStatus status, int width, int height) {
        super(status, width, height, LatLng::new);
    }

    LatLngBounds visibleBounds() {
        return visibleBox(LatLngBounds::new);
    }
}
