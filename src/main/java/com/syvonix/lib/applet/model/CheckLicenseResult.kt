package com.syvonix.lib.applet.model

/**
 * What a store's licence allows, sent as JSON to the applet process; every field is true until a
 * check finds otherwise.
 */
data class CheckLicenseResult(
    var licenseRequestSuccess: Boolean = true,
    var apiUrlValid: Boolean = true,
    var androidDeviceEnable: Boolean = true,
    var deviceAllowed: Boolean = true,
    var appStoreNumValid: Boolean = true
)
