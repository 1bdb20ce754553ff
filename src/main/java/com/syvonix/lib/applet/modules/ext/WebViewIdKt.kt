package com.syvonix.lib.applet.modules.ext

/**
 * A page's view id as the page lookups take it: the pages' web views are numbered from 1, so an
 * id of 0 (a call that named none) or below names no page (-1).
 */
fun checkWebViewId(webViewId: Int): Int = if (webViewId > 0) webViewId else -1
