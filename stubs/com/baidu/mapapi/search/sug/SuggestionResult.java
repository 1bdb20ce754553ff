package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;
import java.util.List;

/** Stand-in for the Baidu search SDK's suggestions: places whose names hold the keyword. */
public class SuggestionResult {
    /** One suggested place. */
    public static class SuggestionInfo {
        public String key, city, district, uid, address;
        public LatLng pt;

        public String getKey() {
            return key;
        }

        public String getCity() {
            return city;
        }

        public String getDistrict() {
            return district;
        }

        public String getUid() {
            return uid;
        }

        public String getAddress() {
            return address;
        }

        public LatLng getPt() {
            return pt;
        }
    }

    private final List<SuggestionInfo> allSuggestions;

    SuggestionResult(List<SuggestionInfo> all) {
        allSuggestions = all;
    }

    public List<SuggestionInfo> getAllSuggestions() {
        return allSuggestions;
    }
}
