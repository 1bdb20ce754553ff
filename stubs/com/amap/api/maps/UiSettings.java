package com.amap.api.maps;

import com.syvonix.stubs.map.UiSwitches;

/** Stand-in for the AMap 3D map SDK's control and gesture switches, kept as set. */
public class UiSettings extends UiSwitches {
}
