package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu search SDK's suggestion request: keyword, city and the point it is near. */
public class SuggestionSearchOption {
    String keyword = "", city = "";
    LatLng location;

    public SuggestionSearchOption keyword(String k) {
        keyword = k;
        return this;
    }

    public SuggestionSearchOption city(String c) {
        city = c;
        return this;
    }

    public SuggestionSearchOption location(LatLng l) {
        location = l;
        return this;
    }
}
