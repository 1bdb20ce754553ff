/*
 * Has one value, LEGAL, so any PageState a page holds is LEGAL.
 */
package com.syvonix.lib.applet.core.page

/**
 * What a page's web layout shows; LEGAL is a page whose address may be shown.
 */
enum class PageState {
    LEGAL
}
