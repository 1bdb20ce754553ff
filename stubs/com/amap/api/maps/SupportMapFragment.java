package com.amap.api.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import com.syvonix.stubs.map.MapPlane;

/**
 * Stand-in for the AMap 3D map SDK's map fragment, here an androidx fragment: it makes its map
 * from the options in its arguments and shows the map's placeholder view.
 */
public class SupportMapFragment extends Fragment {
    static final String OPTIONS = "MapOptions";
    private AMap map;

    public static SupportMapFragment newInstance(AMapOptions options) {
        SupportMapFragment f = new SupportMapFragment();
        f.setArguments(optionsArguments(options));
        return f;
    }

    static Bundle optionsArguments(AMapOptions options) {
        Bundle b = new Bundle();
        b.putParcelable(OPTIONS, options);
        return b;
    }

    public AMap getMap() {
        if (map == null) {
            Bundle args = getArguments();
            map = new AMap(args == null ? null : (AMapOptions) args.getParcelable(OPTIONS));
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapPlane.context = inflater.getContext().getApplicationContext();
        return getMap().attach(inflater.getContext());
    }
}
