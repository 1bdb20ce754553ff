package com.syvonix.lib.applet.modules.favorite.resp

/**
 * The store server's answer to a favorite add or delete.
 */
data class AppletFavoriteStateChangeResp(val appId: String? = null)
