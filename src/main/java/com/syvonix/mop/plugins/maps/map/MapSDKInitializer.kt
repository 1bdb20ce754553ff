/*
 * Records the map SDK choices a host can name; AUTO is the one that defers the pick to probing
 * instead of a fixed provider.
 */
package com.syvonix.mop.plugins.maps.map

/**
 * The maps plug-in's start-up choices: which map SDK a map component uses when the page names
 * none (or "auto"). The choice itself is read by [com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils.getUsingMap].
 */
object MapSDKInitializer {

    /** The map SDK the host picks; [AUTO] probes the SDKs on the class path in a fixed order. */
    enum class UsingMap {
        AUTO, AMAP, BAIDU, TENCENT, GOOGLE
    }
}
