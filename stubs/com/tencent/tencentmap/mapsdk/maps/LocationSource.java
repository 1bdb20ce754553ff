package com.tencent.tencentmap.mapsdk.maps;

import android.location.Location;

/** Stand-in for the Tencent map SDK's own-position source, activated while the map shows its own position. */
public interface LocationSource {
    /** Takes the positions of the source. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
