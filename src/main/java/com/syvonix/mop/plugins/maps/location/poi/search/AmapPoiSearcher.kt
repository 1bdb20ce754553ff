/*
 * Runs point-of-interest searches through the AMap search SDK. Nearby searches and keyword
 * searches each get their own client. Each search call installs a fresh listener on its client,
 * builds a query with 20 items per page and starts an asynchronous search. The listener turns a
 * successful result into PoiItem objects and passes them to the callbacks from the base class.
 * Cancelling flags the client's current listener and detaches it from the SDK, so a late answer is
 * dropped.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import android.content.Context
import android.util.Log
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem as AmapPoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.syvonix.mop.plugins.maps.location.info.PoiItem
import com.syvonix.mop.plugins.maps.map.model.LatLng

internal class AmapPoiSearcher(
    private val context: Context
) : AbstractPoiSearcher() {

    companion object {
        private const val TAG = "AMapPoiSearcher"
    }

    /**
     * Created lazily on the first nearby search and reused for later pages; reset or an
     * overlapping search drops it.
     */
    private var nearbyClient: AMapSearchClient? = null
    private var keywordClient: AMapSearchClient? = null
    /**
     * True from the start of a nearby search until its listener receives an answer, cancelled or
     * not.
     */
    private var nearbyPending = false
    private var keywordPending = false

    override fun reset() {
        super.reset()
        nearbyClient = null
        keywordClient = null
    }

    override fun searchNearby(location: LatLng, pageNum: Int) {
        // A previous nearby request is still outstanding, so a new client is built instead of
        // reusing the busy one.
        if (nearbyPending) {
            nearbyClient = null
        }
        nearbyPending = true
        if (nearbyClient == null) {
            try {
                nearbyClient = AMapSearchClient(context)
            } catch (t: Throwable) {
                t.printStackTrace()
                val errInfo = "高德PoiSearch：${t.message}"
                Log.e(TAG, errInfo)
                // A construction failure goes to the nearby callback and no search is started.
                nearbyCallback()?.onError(errInfo)
                return
            }
        }
        nearbyClient!!.setListener(object : AMapSearchListener() {
            override fun onPoiSearched(result: PoiResult?, resultCode: Int) {
                nearbyPending = false
                // The pending flag is cleared before this check, so a cancelled request still
                // counts as finished.
                if (isCancelled()) {
                    return
                }
                // Only result code 1000 counts as success; any other code goes to onError with an
                // amap: prefix.
                if (resultCode == 1000) {
                    val poiList = result?.pois?.map { poi ->
                        val addressTitle = poi.provinceName + poi.cityName + poi.adName + poi.snippet
                        // The address joins province, city, district and snippet, and the city is
                        // also kept on the item. A null result or POI list yields a null list.
                        PoiItem(poi.title, addressTitle, poi.latLonPoint.latitude, poi.latLonPoint.longitude,
                            poi.cityName)
                    }
                    nearbyCallback()?.onResult(poiList, null)
                } else {
                    nearbyCallback()?.onError("amap:$resultCode")
                }
            }
        })
        // Nearby search uses no keyword, two fixed categories and no city.
        val query = PoiSearch.Query("", "商务住宅|生活服务", "")
        query.pageSize = 20
        query.pageNum = pageNum
        nearbyClient!!.query = query
        // Limits results to a 5000 radius around the given point.
        nearbyClient!!.bound = PoiSearch.SearchBound(LatLonPoint(location.latitude, location.longitude), 5000)
        nearbyClient!!.searchPOIAsyn()
    }

    override fun cancelNearby() {
        nearbyClient?.cancel()
    }

    override fun searchKeyword(keyword: String, location: LatLng, pageNum: Int) {
        if (keywordPending) {
            keywordClient = null
        }
        keywordPending = true
        if (keywordClient == null) {
            keywordClient = AMapSearchClient(context)
        }
        keywordClient!!.setListener(object : AMapSearchListener() {
            override fun onPoiSearched(result: PoiResult?, resultCode: Int) {
                keywordPending = false
                if (isCancelled()) {
                    return
                }
                if (resultCode == 1000) {
                    val poiList = result?.pois?.map { poi ->
                        val addressTitle = poi.provinceName + poi.cityName + poi.adName + poi.snippet
                        PoiItem(poi.title, addressTitle, poi.latLonPoint.latitude, poi.latLonPoint.longitude,
                            poi.cityName)
                    }
                    keywordCallback()?.onResult(poiList, null)
                } else {
                    keywordCallback()?.onError("amap:$resultCode")
                }
            }
        })
        // Keyword search has no category and no bound, so the location set below is its only
        // spatial input.
        val query = PoiSearch.Query(keyword, "")
        query.pageSize = 20
        query.pageNum = pageNum
        query.location = LatLonPoint(location.latitude, location.longitude)
        keywordClient!!.query = query
        keywordClient!!.searchPOIAsyn()
    }

    override fun cancelKeyword() {
        keywordClient?.cancel()
    }

    private class AMapSearchClient(context: Context) : PoiSearch(context, null) {

        private var listener: AMapSearchListener? = null

        fun setListener(listener: AMapSearchListener) {
            super.setOnPoiSearchListener(listener)
            this.listener = listener
        }

        fun cancel() {
            listener?.cancel()
            super.setOnPoiSearchListener(null)
        }
    }

    /**
     * Each search gets a new instance, so an earlier cancellation never blocks a later request.
     */
    private abstract class AMapSearchListener : PoiSearch.OnPoiSearchListener {

        private var cancelled = false

        fun cancel() {
            cancelled = true
        }

        fun isCancelled(): Boolean {
            return cancelled
        }

        /**
         * Single-item lookups are not used, so this callback does nothing.
         */
        override fun onPoiItemSearched(item: AmapPoiItem?, resultCode: Int) {
        }
    }
}
