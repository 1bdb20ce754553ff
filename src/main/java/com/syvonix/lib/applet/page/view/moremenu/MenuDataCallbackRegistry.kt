/*
 * Holds, by callback id, the handlers that receive an applet-type more-menu item once it is
 * chosen.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap

/**
 * The screen-side handlers of the more menu's applet-type items, by the callback id the menu sent
 * the applet: menuButtonList hands the chosen item (appId, menu type, menu id, the applet's info
 * JSON, its icon) to the one its call names, once.
 */
object MenuDataCallbackRegistry {

    /**
     * This is a ConcurrentHashMap, so it accepts neither a null id nor a null handler.
     */
    @JvmStatic
    val callbacks: MutableMap<String, (String, String, String, String, Bitmap?) -> Unit> = ConcurrentHashMap()
}
