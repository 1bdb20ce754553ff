package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;
import com.baidu.mapapi.model.LatLng;
import com.syvonix.stubs.map.Places;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu search SDK's suggestion search: the run's places ({@link Places}) whose
 * name or address holds the keyword, nearest the request's point first; the answer reaches the
 * listener on the main thread.
 */
public class SuggestionSearch {
    private OnGetSuggestionResultListener listener;

    private SuggestionSearch() {
    }

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener l) {
        listener = l;
    }

    public boolean requestSuggestion(SuggestionSearchOption o) {
        double lat = o.location == null ? Double.NaN : o.location.latitude;
        double lng = o.location == null ? Double.NaN : o.location.longitude;
        List<SuggestionResult.SuggestionInfo> out = new ArrayList<>();
        for (Places.Place p : Places.search(o.keyword, lat, lng, 0, 1, 10)) {
            SuggestionResult.SuggestionInfo i = new SuggestionResult.SuggestionInfo();
            i.key = p.name;
            i.city = p.city;
            i.district = p.district;
            i.uid = p.id;
            i.address = p.address;
            i.pt = new LatLng(p.latitude, p.longitude);
            out.add(i);
        }
        SuggestionResult r = new SuggestionResult(out);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onGetSuggestionResult(r);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
