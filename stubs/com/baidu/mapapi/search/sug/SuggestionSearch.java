package com.baidu.mapapi.search.sug;

/**
 * Stand-in for the Baidu search SDK's suggestion search: the project only releases one when its
 * screen closes; nothing is held, so there is nothing to release.
 */
public class SuggestionSearch {
    private SuggestionSearch() {
    }

    public void destroy() {
    }
}
