/*
 * Runs point-of-interest searches through the Tencent location search SDK. Nearby searches use
 * reverse geocoding with POI options, and keyword searches use a POI search around the location.
 * Each kind has its own lazily created client, built with the secret key from InitializerUtils.
 * The clients call the SDK methods by reflection and wrap each per-request listener in
 * SearchListenerAdapter, which drops answers once the request is cancelled. The last POI id of
 * each page is remembered per search kind, so a repeated page can be reported as an empty result.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import android.content.Context
import com.syvonix.mop.plugins.maps.location.info.PoiItem
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import com.tencent.lbssearch.TencentSearch
import com.tencent.lbssearch.httpresponse.BaseObject
import com.tencent.lbssearch.httpresponse.HttpResponseListener
import com.tencent.lbssearch.`object`.param.Geo2AddressParam
import com.tencent.lbssearch.`object`.param.SearchParam
import com.tencent.lbssearch.`object`.result.Geo2AddressResultObject
import com.tencent.lbssearch.`object`.result.SearchResultObject

internal class TencentPoiSearcher(
    private val context: Context
) : AbstractPoiSearcher() {

    private var geoClient: TencentSearchClient? = null
    /**
     * Id of the last POI in the most recent nearby page delivered; used to spot a page that
     * repeats the previous one.
     */
    private var lastGeoPoiId: String? = null
    private var searchClient: TencentSearchClient? = null
    private var lastSearchPoiId: String? = null

    override fun reset() {
        super.reset()
        // Dropping both clients makes the next search build new ones; requests already in flight
        // are not cancelled here.
        geoClient = null
        searchClient = null
    }

    override fun searchNearby(location: LatLng, pageIndex: Int) {
        if (geoClient == null) {
            geoClient = TencentSearchClient(context, InitializerUtils.secretKey(context))
        }
        // Searches a 5000 radius around the point, 20 items per page, within a fixed list of
        // categories.
        val poiOptions = Geo2AddressParam.PoiOptions().apply {
            setRadius(5000)
            setPageSize(20)
            setPageIndex(pageIndex)
            setCategorys(arrayOf(
                "购物",
                "生活服务",
                "娱乐休闲",
                "运动健身",
                "汽车",
                "医疗保健",
                "酒店宾馆",
                "旅游景点",
                "文化场馆",
                "教育学校",
                "银行金融",
                "地名地址",
                "基础设施",
                "房产小区"
            ))
        }
        val param = Geo2AddressParam().also {
            it.location(TencentLatLng(location.latitude, location.longitude))
            // Asks the reverse geocoder to include POIs, so the POI options above take effect.
            it.getPoi(true)
            it.setPoiOptions(poiOptions)
        }
        geoClient!!.reverseGeocode(param, object : TencentResponseListener() {
            override fun onSuccess(statusCode: Int, response: BaseObject?) {
                val geoResult = response as? Geo2AddressResultObject
                val reverseResult = geoResult?.result
                val poiList = reverseResult?.pois
                // Null when the page is empty or the response is not a Geo2AddressResultObject.
                val poiId = poiList?.lastOrNull()?.id
                // Page 1 is always delivered and resets the remembered id. On a later page, a last
                // id equal to the stored one counts as a repeat. For example, if page 2 ended with
                // id X and page 3 also ends with X, page 3 is reported as a null list. Two empty
                // pages in a row match the same way, since both ids are null.
                if (pageIndex == 1 || lastGeoPoiId != poiId) {
                    lastGeoPoiId = poiId
                    // Reverse geocoding gives one city for the whole result, so items carry no
                    // city and it is passed as the second argument instead.
                    nearbyCallback()?.onResult(
                        poiList?.map {
                            PoiItem(it.title,
                                it.address,
                                it.latLng.latitude,
                                it.latLng.longitude,
                                null)
                        },
                        reverseResult?.ad_info?.city)
                } else {
                    // On a repeated page no list is passed, but the city still is.
                    nearbyCallback()?.onResult(null, reverseResult?.ad_info?.city)
                }
            }

            override fun onFailure(
                statusCode: Int,
                message: String?,
                error: Throwable?
            ) {
                // The status code, message and throwable are joined into one error string.
                nearbyCallback()?.onError("tencent:$statusCode $message $error")
            }
        })
    }

    override fun cancelNearby() {
        // Only the geo listener is ever set on this client, so this flags the pending reverse
        // geocode.
        geoClient?.cancelAll()
    }

    override fun searchKeyword(keyword: String, location: LatLng, pageIndex: Int) {
        if (searchClient == null) {
            searchClient = TencentSearchClient(context, InitializerUtils.secretKey(context))
        }
        // Searches around the location with an Int.MAX_VALUE radius, so distance does not cut off
        // results. It is filtered to a category list that has one more entry than the nearby list,
        // 20 items per page.
        val param = SearchParam(keyword, SearchParam.Nearby(
            TencentLatLng(location.latitude, location.longitude),
            Int.MAX_VALUE
        )).filter(arrayOf(
            "美食",
            "购物",
            "生活服务",
            "娱乐休闲",
            "运动健身",
            "汽车",
            "医疗保健",
            "酒店宾馆",
            "旅游景点",
            "文化场馆",
            "教育学校",
            "银行金融",
            "地名地址",
            "基础设施",
            "房产小区"
        )).pageSize(20).pageIndex(pageIndex)
        searchClient!!.searchPoi(param, object : TencentResponseListener() {
            override fun onSuccess(statusCode: Int, response: BaseObject?) {
                val searchResult = response as? SearchResultObject
                val poiList = searchResult?.data
                val poiId = poiList?.lastOrNull()?.id
                // Same repeat check as the nearby path, but with its own remembered id.
                if (pageIndex == 1 || lastSearchPoiId != poiId) {
                    lastSearchPoiId = poiId
                    keywordCallback()?.onResult(poiList?.map {
                        // Here each item carries its own city, so the second argument is null.
                        PoiItem(it.title, it.address, it.latLng.latitude, it.latLng.longitude, it.ad_info.city)
                    }, null)
                } else {
                    keywordCallback()?.onResult(null, null)
                }
            }

            override fun onFailure(
                statusCode: Int,
                message: String?,
                error: Throwable?
            ) {
                keywordCallback()?.onError("tencent:$statusCode $message $error")
            }
        })
    }

    override fun cancelKeyword() {
        searchClient?.cancelAll()
    }

    /**
     * Keeps the latest listener of each request kind so cancelAll can flag them.
     */
    private class TencentSearchClient(context: Context, secretKey: String?) : TencentSearch(context, secretKey) {

        private var searchListener: TencentResponseListener? = null
        private var geoListener: TencentResponseListener? = null

        fun searchPoi(param: SearchParam, listener: TencentResponseListener) {
            searchListener = listener
            // The method is looked up on the superclass, TencentSearch, and invoked on this
            // instance, so the SDK's own implementation runs.
            javaClass.superclass!!.let { zuper ->
                // The SDK declares the method with one of two HttpResponseListener types
                val searchMethod =
                    try {
                        zuper.getDeclaredMethod("search",
                            SearchParam::class.java,
                            HttpResponseListener::class.java)
                    } catch (e: NoSuchMethodException) {
                        zuper.getDeclaredMethod("search",
                            SearchParam::class.java,
                            com.tencent.map.tools.net.http.HttpResponseListener::class.java)
                    }
                // Exceptions thrown by the SDK method arrive wrapped in InvocationTargetException
                // and propagate to the caller.
                searchMethod.invoke(this, param, SearchListenerAdapter(listener))
            }
        }

        fun reverseGeocode(param: Geo2AddressParam, listener: TencentResponseListener) {
            geoListener = listener
            javaClass.superclass!!.let { zuper ->
                // The SDK declares the method with one of two HttpResponseListener types
                val reverseGeocodeMethod =
                    try {
                        zuper.getDeclaredMethod("geo2address",
                            Geo2AddressParam::class.java,
                            HttpResponseListener::class.java)
                    } catch (e: NoSuchMethodException) {
                        zuper.getDeclaredMethod("geo2address",
                            Geo2AddressParam::class.java,
                            com.tencent.map.tools.net.http.HttpResponseListener::class.java)
                    }
                reverseGeocodeMethod.invoke(this, param, SearchListenerAdapter(listener))
            }
        }

        /**
         * Only the most recent listener of each kind is flagged; a later request installs a fresh
         * listener and is unaffected.
         */
        fun cancelAll() {
            searchListener?.cancel()
            geoListener?.cancel()
        }
    }

    /**
     * Subclasses implement onSuccess and onFailure; SearchListenerAdapter reads the cancelled flag
     * before forwarding.
     */
    private abstract class TencentResponseListener : HttpResponseListener<BaseObject?> {
        private var cancelled: Boolean = false

        fun cancel() {
            cancelled = true
        }

        fun isCancelled(): Boolean {
            return cancelled
        }
    }

    /**
     * The listener handed to the SDK (its type fits both listener signatures): passes the answer on
     * to [listener] unless that request was cancelled.
     */
    private class SearchListenerAdapter(
        private val listener: TencentResponseListener
    ) : HttpResponseListener<BaseObject?> {
        override fun onSuccess(statusCode: Int, response: BaseObject?) {
            if (!listener.isCancelled()) {
                listener.onSuccess(statusCode, response)
            }
        }

        override fun onFailure(statusCode: Int, message: String?, error: Throwable?) {
            if (!listener.isCancelled()) {
                listener.onFailure(statusCode, message, error)
            }
        }
    }
}
