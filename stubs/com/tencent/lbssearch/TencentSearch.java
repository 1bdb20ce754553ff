package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.AdInfo;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.Poi;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.syvonix.stubs.map.Places;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent search SDK's client: keyword search and reverse geocoding answered
 * from the run's places ({@link Places}) within the asked radius, nearest first; the answer
 * reaches the listener on the main thread. The area of a point is that of the nearest place.
 */
public class TencentSearch {
    /**
     * This stub ignores the context and key, unlike Tencent's search SDK, which uses them for the
     * requests it sends to its web service.
     */
    public TencentSearch(Context context, String secretKey) {
    }

    /**
     * This stub answers from the run's places with no network request, and always through
     * onSuccess with status 0, unlike Tencent's SDK, which queries its web service and can report
     * failure through onFailure.
     */
    public void search(SearchParam param, HttpResponseListener<? extends BaseObject> listener) {
        LatLng c = param.getCenter();
        SearchResultObject r = new SearchResultObject();
        r.data = places(param.getKeyword(), c, param.getRadius(), param.getPageIndex(), param.getPageSize());
        r.count = r.data.size();
        answer(listener, r);
    }

    public void geo2address(Geo2AddressParam param, HttpResponseListener<? extends BaseObject> listener) {
        LatLng c = param.getLocation();
        Geo2AddressResultObject r = new Geo2AddressResultObject();
        r.result = new Geo2AddressResultObject.ReverseAddressResult();
        r.result.pois = param.isGetPoi()
                ? places(null, c, param.getRadius(), param.getPageIndex(), param.getPageSize()) : new ArrayList<>();
        List<Poi> nearest = places(null, c, 0, 1, 1);
        r.result.ad_info = nearest.isEmpty() ? new AdInfo() : nearest.get(0).ad_info;
        answer(listener, r);
    }

    private static List<Poi> places(String keyword, LatLng c, int radius, int page, int size) {
        List<Poi> out = new ArrayList<>();
        for (Places.Place p : Places.search(keyword, c.latitude, c.longitude, radius, page, size)) {
            Poi poi = new Poi();
            poi.id = p.id;
            poi.title = p.name;
            poi.address = p.address;
            poi.latLng = new LatLng(p.latitude, p.longitude);
            poi.ad_info = new AdInfo();
            poi.ad_info.province = p.province;
            poi.ad_info.city = p.city;
            poi.ad_info.district = p.district;
            out.add(poi);
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void answer(HttpResponseListener listener, BaseObject r) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(0, r));
    }
}
