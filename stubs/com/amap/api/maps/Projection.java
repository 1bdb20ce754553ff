package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;
import com.syvonix.stubs.map.Projector;

/** Stand-in for the AMap 3D map SDK's projection: screen points and coordinates of the map's camera and view size. */
public class Projection extends Projector<LatLng> {
    Projection(CameraPosition camera, int width, int height) {
        super(camera, width, height, LatLng::new);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(nearRight(), visibleBox(LatLngBounds::new));
    }
}
