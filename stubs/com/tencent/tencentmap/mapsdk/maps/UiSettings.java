package com.tencent.tencentmap.mapsdk.maps;

import com.syvonix.stubs.map.UiSwitches;

/** Stand-in for the Tencent map SDK's control and gesture switches, kept as set. */
public class UiSettings extends UiSwitches {
    public void setLogoPosition(int p, int[] margins) {
        logoPosition = p;
        logoBottomMargin = margins != null && margins.length > 0 ? margins[0] : 0;
    }
}
