package com.syvonix.lib.applet.model

/** One tab of the applet's tab bar, as app.json "tabBar.list" gives it. */
class TabItemInfo(
    @JvmField var pagePath: String,
    @JvmField var text: String?,
    @JvmField var iconPath: String?,
    @JvmField var selectedIconPath: String?
)
