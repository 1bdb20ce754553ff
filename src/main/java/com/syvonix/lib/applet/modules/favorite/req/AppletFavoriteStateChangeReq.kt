package com.syvonix.lib.applet.modules.favorite.req

/**
 * Body of the favorite add and delete requests: which applet, for which user.
 */
data class AppletFavoriteStateChangeReq(val appId: String, val currentUserId: String)
