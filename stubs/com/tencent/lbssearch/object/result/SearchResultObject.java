package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import java.util.List;

/** Stand-in for the Tencent search SDK's keyword-search answer: a page of places. */
public class SearchResultObject extends BaseObject {
    public int count;
    public List<Poi> data;
}
