package com.tencent.tencentmap.mapsdk.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.syvonix.stubs.map.MapPlane;

/**
 * Stand-in for the Tencent map SDK's map fragment, here an androidx fragment: it makes its map
 * (at the camera {@link #initialCamera()} gives) and shows the map's placeholder view.
 */
public class SupportMapFragment extends Fragment {
    private TencentMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /** The camera a new map starts at; null for the default one. */
    protected CameraPosition initialCamera() {
        return null;
    }

    public TencentMap getMap() {
        if (map == null) {
            map = new TencentMap(initialCamera());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapPlane.context = inflater.getContext().getApplicationContext();
        return getMap().attach(inflater.getContext());
    }
}
