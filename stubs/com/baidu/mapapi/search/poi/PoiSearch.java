package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.syvonix.stubs.map.Places;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu search SDK's POI search: a nearby search answered from the run's places
 * ({@link Places}) by keyword within the radius, nearest first; the answer reaches the listener on
 * the main thread.
 */
public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener l) {
        listener = l;
    }

    public boolean searchNearby(PoiNearbySearchOption o) {
        List<PoiInfo> out = new ArrayList<>();
        for (Places.Place p : Places.search(o.keyword, o.location.latitude, o.location.longitude, o.radius,
                o.pageNum + 1, o.pageCapacity)) {
            PoiInfo i = new PoiInfo();
            i.name = p.name;
            i.address = p.address;
            i.city = p.city;
            i.location = new LatLng(p.latitude, p.longitude);
            out.add(i);
        }
        PoiResult r = new PoiResult(out);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onGetPoiResult(r);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
