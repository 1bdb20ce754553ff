/*
 * A single-method callback that delivers one value, which may be null.
 */
package com.syvonix.lib.applet.main

/**
 * Receives one value, which may be null.
 */
interface OnValueCallback<T> {

    fun onReceiveValue(t: T?)
}
