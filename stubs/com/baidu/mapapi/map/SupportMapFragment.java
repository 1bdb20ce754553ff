package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;

/**
 * Stand-in for the Baidu map SDK's map fragment, here an androidx fragment: it shows its texture
 * map view (made on first view, or the one a subclass puts in its field) and hands out its map.
 */
public class SupportMapFragment extends Fragment {
    private TextureMapView mapView;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public TextureMapView getMapView() {
        return mapView;
    }

    public BaiduMap getBaiduMap() {
        return mapView == null ? null : mapView.getMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mapView == null) {
            mapView = new TextureMapView(inflater.getContext(), null);
        }
        return mapView;
    }
}
