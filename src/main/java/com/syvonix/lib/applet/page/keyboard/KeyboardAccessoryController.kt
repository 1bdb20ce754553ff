/*
 * Declares the operations on keyboard accessory views keyed by id: lookup, presence check against
 * a keyboard height, messaging, removal, counting and teardown.
 */
package com.syvonix.lib.applet.page.keyboard

internal interface KeyboardAccessoryController {

    fun findView(id: Long): KeyboardAccessoryView?

    fun hasAccessory(id: Long, keyboardHeight: Int): Boolean

    fun sendMessage(eventName: String, data: String)

    fun putValue(eventName: String, value: String)

    fun sendEvent(id: Int, name: String, data: String)

    fun removeView(inputId: Long)

    fun getCount(): Int

    fun onDestroy()

}
