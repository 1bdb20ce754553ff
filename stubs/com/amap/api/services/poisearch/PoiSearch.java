package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.syvonix.stubs.map.Places;
import java.util.ArrayList;

/**
 * Stand-in for the AMap search SDK's POI search: answers a query from the run's places
 * ({@link Places}), by keyword and, with a bound, within its radius; the answer (code 1000)
 * reaches the listener on the main thread.
 */
public class PoiSearch {
    /** What to look for, and which page. */
    public static class Query {
        private final String query, ctgr, city;
        private int pageSize = 20, pageNum = 1;
        private LatLonPoint location;

        public Query(String query, String ctgr) {
            this(query, ctgr, "");
        }

        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.ctgr = ctgr;
            this.city = city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int s) {
            pageSize = s;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int n) {
            pageNum = n;
        }

        public LatLonPoint getLocation() {
            return location;
        }

        public void setLocation(LatLonPoint l) {
            location = l;
        }
    }

    /** A circle to search in. */
    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return radius;
        }
    }

    /** Told the answer of a search. */
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int resultCode);

        void onPoiItemSearched(PoiItem item, int resultCode);
    }

    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query q) {
        query = q;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound b) {
        bound = b;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener l) {
        listener = l;
    }

    public void searchPOIAsyn() {
        Query q = query;
        SearchBound b = bound;
        double lat = Double.NaN, lng = Double.NaN;
        int radius = 0;
        if (b != null) {
            lat = b.center.getLatitude();
            lng = b.center.getLongitude();
            radius = b.radius;
        } else if (q.location != null) {
            lat = q.location.getLatitude();
            lng = q.location.getLongitude();
        }
        // The search runs on the caller's thread, and only the reply is posted to the main thread.
        // The AMap SDK searches on a worker thread.
        ArrayList<PoiItem> items = new ArrayList<>();
        // Only the keyword, the point, the radius and the page reach the search. The query's
        // category and city are ignored here, unlike the AMap SDK, which narrows the results by
        // both.
        for (Places.Place p : Places.search(q.query, lat, lng, radius, q.pageNum, q.pageSize)) {
            items.add(new PoiItem(p.id, new LatLonPoint(p.latitude, p.longitude), p.name, p.address,
                    p.province, p.city, p.district));
        }
        PoiResult result = new PoiResult(q, items);
        new Handler(Looper.getMainLooper()).post(() -> {
            OnPoiSearchListener l = listener;
            if (l != null) {
                l.onPoiSearched(result, 1000);
            }
        });
    }
}
