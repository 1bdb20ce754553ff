package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.VisibleRegion;
import com.syvonix.stubs.map.Projector;

/** Stand-in for the Tencent map SDK's projection: screen points and coordinates of the map's camera and view size. */
public class Projection extends Projector<LatLng> {
    Projection(CameraPosition camera, int width, int height) {
        super(camera, width, height, LatLng::new);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(nearRight(), visibleBox(LatLngBounds::new));
    }
}
