/*
 * Holds at most one callback for each search kind; the setters replace it and reset clears both.
 * An Answer is built only when a subclass asks for one, so a result that arrives after destroy
 * finds no callback and is dropped.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.syvonix.mop.plugins.maps.location.info.PoiItem
import com.syvonix.mop.plugins.maps.map.model.LatLng

/**
 * Base of the place picker's POI searches, one subclass a map SDK: it keeps the callbacks of the
 * nearby list and of the keyword search, hands each request to the subclass ([searchNearby],
 * [searchKeyword], a page at a time from 1), which answers through [nearbyCallback] and
 * [keywordCallback]. [cancel] drops the keyword search still running; [destroy] drops both
 * searches and the callbacks.
 */
abstract class AbstractPoiSearcher {

    private var locationPoiCallback: PoiSearchCallback? = null
    private var searchCallback: PoiSearchCallback? = null

    fun getLocationPoiCallback(): PoiSearchCallback? = locationPoiCallback

    fun setLocationPoiCallback(callback: PoiSearchCallback?) {
        locationPoiCallback = callback
    }

    /**
     * Replaces the keyword search's callback; null keeps keyword answers from reaching anyone.
     */
    fun setSearchCallback(callback: PoiSearchCallback?) {
        searchCallback = callback
    }

    /** Page [pageNum] of the places around [location]. */
    fun searchLocationPoi(location: LatLng, pageNum: Int) = searchNearby(location, pageNum)

    /** Page [pageNum] of the places matching [keyword], nearest [location] first. */
    fun searchKeywordPoi(keyword: String, location: LatLng, pageNum: Int) = searchKeyword(keyword, location, pageNum)

    /** A keyword search still running answers no one. */
    fun cancel() = cancelKeyword()

    /**
     * Cancels before reset, so a subclass still holds its running searches when it cancels them.
     */
    fun destroy() {
        cancelNearby()
        cancelKeyword()
        reset()
    }

    /** Forgets the callbacks; a subclass drops its SDK clients too. */
    protected open fun reset() {
        locationPoiCallback = null
        searchCallback = null
    }

    /**
     * Builds a new Answer around the callback set at the moment of the call, or returns null when
     * none is set. Calling it when a result arrives means the callback in place at that time
     * receives it.
     */
    protected fun nearbyCallback(): Answer? = locationPoiCallback?.let { Answer(it) }

    protected fun keywordCallback(): Answer? = searchCallback?.let { Answer(it) }

    protected abstract fun searchNearby(location: LatLng, pageNum: Int)

    protected abstract fun cancelNearby()

    protected abstract fun searchKeyword(keyword: String, location: LatLng, pageNum: Int)

    protected abstract fun cancelKeyword()

    /** A search's answer to its callback: the places found, or the SDK's error. */
    protected class Answer(private val callback: PoiSearchCallback) {

        // Passes both values through unchanged, nulls included.
        fun onResult(pois: List<PoiItem>?, city: String?) = callback.onSuccess(pois, city)

        fun onError(error: String?) = callback.onFailure(error)
    }
}
