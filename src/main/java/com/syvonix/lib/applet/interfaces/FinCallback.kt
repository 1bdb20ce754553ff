package com.syvonix.lib.applet.interfaces

/**
 * Result of an asynchronous SDK call: progress while it runs, then exactly one of success or error.
 */
interface FinCallback<T> {

    fun onSuccess(result: T)

    fun onError(code: Int, error: String?)

    fun onProgress(status: Int, info: String?)
}
