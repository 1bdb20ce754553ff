/*
 * A request keyed for sharing, paired with the callback that is waiting for its result.
 */
package com.syvonix.lib.applet.request

import com.syvonix.lib.applet.interfaces.FinCallback
import okhttp3.Request

/**
 * One HTTP request and the callback waiting for its result; requests with the same [key] (such as
 * the same package URL) share one download through RequestDeduplicator.
 */
class FinRequest<T>(
    val key: String,
    val request: Request,
    val callback: FinCallback<T>?
) {
    /**
     * Only the key is printed, so logging a request shows neither its URL nor its callback.
     */
    override fun toString(): String = "FinRequest(key=$key)"
}
