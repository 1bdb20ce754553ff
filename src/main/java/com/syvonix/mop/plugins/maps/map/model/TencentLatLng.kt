package com.syvonix.mop.plugins.maps.map.model

/** The Tencent map SDK's coordinate, under the name the plug-in's Tencent code uses beside its own [LatLng]. */
typealias TencentLatLng = com.tencent.tencentmap.mapsdk.maps.model.LatLng
