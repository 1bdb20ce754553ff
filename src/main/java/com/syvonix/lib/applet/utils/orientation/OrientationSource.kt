/*
 * The contract a keyboard source offers: its last known height and observer registration.
 */
package com.syvonix.lib.applet.utils.orientation

import com.syvonix.lib.applet.page.ScrollListener

internal interface OrientationSource {

    fun getKeyboardHeight(): Int

    fun addObserver(observer: ScrollListener)

    fun removeObserver(observer: ScrollListener)

}
