package com.syvonix.stubs.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The places the map SDK stand-ins' searches answer from (AMap's POI search, Tencent's
 * lbssearch, Baidu's POI and suggestion searches): a run sets the list; a search keeps those
 * within its radius of its centre whose name or address holds its keyword, nearest first, a page
 * at a time.
 */
public final class Places {
    private Places() {
    }

    /** One place. */
    public static final class Place {
        public final String id, name, address, province, city, district;
        public final double latitude, longitude;

        public Place(String id, String name, String address, String province, String city, String district,
                     double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.province = province;
            this.city = city;
            this.district = district;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private static final List<Place> places = new ArrayList<>();

    /** Sets the places searches answer from. */
    public static synchronized void set(List<Place> list) {
        places.clear();
        places.addAll(list);
    }

    /**
     * The places holding keyword (empty or null: any) within radius metres of the centre
     * (radius 0 or less, or a NaN centre: anywhere), nearest first, page pageNum (from 1) of pageSize.
     */
    public static synchronized List<Place> search(String keyword, double lat, double lng, int radius,
                                                  int pageNum, int pageSize) {
        List<Place> hits = new ArrayList<>();
        boolean near = radius > 0 && !Double.isNaN(lat) && !Double.isNaN(lng);
        // The search filters only the list given to set, with no request made. A keyword must
        // appear, case-sensitive, as a plain substring of the name or address, where the SDKs'
        // searches query their services.
        for (Place p : places) {
            if (keyword != null && !keyword.isEmpty()
                    && !(p.name.contains(keyword) || (p.address != null && p.address.contains(keyword)))) {
                continue;
            }
            if (near && MapPlane.distance(lat, lng, p.latitude, p.longitude) > radius) {
                continue;
            }
            hits.add(p);
        }
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            Collections.sort(hits, Comparator.comparingDouble(p -> MapPlane.distance(lat, lng, p.latitude, p.longitude)));
        }
        int from = Math.max(0, (Math.max(1, pageNum) - 1) * pageSize);
        if (from >= hits.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(hits.subList(from, Math.min(hits.size(), from + pageSize)));
    }
}
