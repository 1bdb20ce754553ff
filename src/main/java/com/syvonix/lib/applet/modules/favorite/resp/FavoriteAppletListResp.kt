package com.syvonix.lib.applet.modules.favorite.resp

/**
 * One page of the user's favorite applets' ids, with the total count.
 */
data class FavoriteAppletListResp(val total: Int = 0, val list: List<String>? = null)
