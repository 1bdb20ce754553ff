package com.syvonix.lib.applet.modules.supervise.model

/**
 * The device and network identifiers that getSuperviseInfo hands an applet (as JSON, by these
 * names); a field the device can't give is "".
 */
data class SuperviseInfo(
    val systemVersion: String,
    val idfa: String,
    val imei: String,
    val androidId: String,
    val oaid: String,
    val idfv: String,
    val mac: String,
    val imsi: String,
    val udid: String,
    val ssid: String,
    val ip: String,
    val serial: String,
    val bssid: String,
    val wifiAddress: String,
    val bundleId: String
)
