package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import java.util.List;

/** Stand-in for the Tencent search SDK's reverse-geocoding answer: the area and the places around. */
public class Geo2AddressResultObject extends BaseObject {
    public ReverseAddressResult result;

    /** The area of the point and the places near it. */
    public static class ReverseAddressResult {
        public AdInfo ad_info;
        public List<Poi> pois;
    }
}
