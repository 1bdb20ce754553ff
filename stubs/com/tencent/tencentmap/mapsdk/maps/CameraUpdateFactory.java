/*
 * Only camera and box moves here; Tencent's factory also zooms and pans.
 */
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.syvonix.stubs.map.CameraMove;

/** Stand-in for the Tencent map SDK's camera changes: to a camera or a box. */
public final class CameraUpdateFactory {
    private static final CameraMove.Rules<LatLng, CameraPosition> RULES = new CameraMove.Rules<>(LatLng::new, CameraPosition::new);

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition p) {
        return new CameraUpdate(RULES.to(p));
    }

    public static CameraUpdate newLatLngBoundsRect(LatLngBounds b, int left, int right, int top, int bottom) {
        return new CameraUpdate(RULES.fit(b, left, right, top, bottom));
    }
}
