/*
 * Both search kinds go through search(), which starts a nearby search around the position and
 * hands every result to the callback found when the result arrives. The searcher keeps the
 * PoiSearch of each kind so that the next request or a cancel can destroy it.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
import com.baidu.mapapi.search.poi.PoiNearbySearchOption
import com.baidu.mapapi.search.poi.PoiSearch
import com.syvonix.mop.plugins.maps.location.info.PoiItem
import com.syvonix.mop.plugins.maps.map.model.LatLng

/**
 * Runs Baidu POI searches: the nearby list within 5000 m of the position, the keyword search with
 * no distance limit, 20 a page (Baidu counts pages from 0). Each request gets its own search,
 * and cancelling one destroys it, so a late answer reaches no one.
 */
internal class BaiduPoiSearcher : AbstractPoiSearcher() {

    private var nearbySearch: PoiSearch? = null
    private var keywordSearch: PoiSearch? = null

    override fun reset() {
        super.reset()
        nearbySearch = null
        keywordSearch = null
    }

    override fun searchNearby(location: LatLng, pageNum: Int) {
        cancelNearby()
        // The previous nearby search is destroyed first, so at most one is live.
        nearbySearch = search(PoiNearbySearchOption().keyword("").radius(5000), location, pageNum) { nearbyCallback() }
    }

    override fun cancelNearby() {
        nearbySearch?.destroy()
    }

    override fun searchKeyword(keyword: String, location: LatLng, pageNum: Int) {
        cancelKeyword()
        keywordSearch = search(PoiNearbySearchOption().keyword(keyword).radius(Int.MAX_VALUE), location, pageNum) { keywordCallback() }
    }

    override fun cancelKeyword() {
        keywordSearch?.destroy()
    }

    private fun search(option: PoiNearbySearchOption, location: LatLng, pageNum: Int, answer: () -> Answer?): PoiSearch {
        val search = PoiSearch.newInstance()
        // A null result or a null list reaches the callback as null. The city argument is null
        // here because each place carries its own.
        search.setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener { result ->
            answer()?.onResult(result?.allPoi?.map {
                PoiItem(it.name, it.address, it.location.latitude, it.location.longitude, it.city)
            }, null)
        })
        // Example: pageNum 3 asks Baidu for page 2, which holds places 41 to 60 at 20 a page.
        search.searchNearby(
            option.location(com.baidu.mapapi.model.LatLng(location.latitude, location.longitude))
                .pageNum(pageNum - 1)
                .pageCapacity(20)
        )
        // Returned so that the caller can keep it and destroy it later.
        return search
    }
}
