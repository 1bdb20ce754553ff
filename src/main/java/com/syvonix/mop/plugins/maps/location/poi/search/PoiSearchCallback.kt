/*
 * Implemented by the place picker and fed through AbstractPoiSearcher's Answer; a search with no
 * list reports null pois.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.syvonix.mop.plugins.maps.location.info.PoiItem

/** What a POI search tells the place picker: a page of places (and the city, when the search names it), or why it failed. */
interface PoiSearchCallback {

    fun onSuccess(pois: List<PoiItem>?, city: String?)

    fun onFailure(error: String?)
}
