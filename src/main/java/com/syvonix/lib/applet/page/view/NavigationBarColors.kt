package com.syvonix.lib.applet.page.view

/** The navigation bar's colors a page set at run time (setNavigationBarColor): its text and its background. */
data class NavigationBarColors(val textColor: Int, val backgroundColor: Int)
