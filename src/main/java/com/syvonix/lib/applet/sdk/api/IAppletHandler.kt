package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * The host's answers to what the SDK asks about its applets.
 */
interface IAppletHandler {

    /** Extra gray-release fields the host adds for [appId] (user group, region, ...); null for none. */
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?
}
