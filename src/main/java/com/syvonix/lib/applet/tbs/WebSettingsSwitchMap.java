package com.syvonix.lib.applet.tbs;

/**
 * Holder for the enum switch lookup tables that the compiler generates for this package.
 */
public final class WebSettingsSwitchMap {

}
