package com.baidu.mapapi.map;

import com.syvonix.stubs.map.UiSwitches;

/** Stand-in for the Baidu map SDK's control and gesture switches, kept as set. */
public class UiSettings extends UiSwitches {
    private boolean overlooking = true, doubleClickZoom = true, twoTouchClickZoom = true;

    public boolean isOverlookingGesturesEnabled() {
        return overlooking;
    }

    public void setOverlookingGesturesEnabled(boolean v) {
        overlooking = v;
    }

    public void setDoubleClickZoomEnabled(boolean v) {
        doubleClickZoom = v;
    }

    public void setTwoTouchClickZoomEnabled(boolean v) {
        twoTouchClickZoom = v;
    }
}
