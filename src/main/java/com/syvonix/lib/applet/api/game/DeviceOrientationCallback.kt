/*
 * Binds a callback to one event, so orientation code can answer with nothing on success or a plain
 * reason string on failure.
 */
package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback

/** Answers a setDeviceOrientation call [event] to [callback]: done, or failed with its reason. */
internal class DeviceOrientationCallback(private val callback: ICallback, private val event: String) {

    fun onSuccess() = callback.onSuccess(apiOk(event))

    fun onFail(reason: String) = callback.onFail(apiFail(event, reason))
}
