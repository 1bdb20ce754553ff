package com.baidu.mapapi.search.poi;

/**
 * Stand-in for the Baidu search SDK's POI search: the project only looks for the class (to learn
 * whether the SDK is there), so it has no members.
 */
public class PoiSearch {
    private PoiSearch() {
    }
}
