package com.baidu.platform.comapi.map;

import android.content.Context;
import com.syvonix.stubs.map.MapPlane;

/** Stand-in for the Baidu map SDK's map drawing view inside its texture map view. */
public class MapTextureView extends GLTextureView {
    public MapTextureView(Context context, MapPlane.Surface surface) {
        super(context, surface);
    }
}
