package com.syvonix.lib.applet.modules.favorite.resp

/**
 * Whether the user has the applet among their favorites.
 */
data class AppletFavoriteStateResp(val isFavorite: Boolean = false)
