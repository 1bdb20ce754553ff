/*
 * Merges requests that share a key: only the first one actually runs, and later ones queue under
 * that key. On success the response goes to every queued request and the key is dropped. On
 * failure only the failing request hears the error, and the next queued one is handed to a retry
 * action. Cache access is locked on this instance, while callbacks run outside the lock.
 */
package com.syvonix.lib.applet.request

import com.syvonix.lib.applet.modules.log.FLog

class RequestDeduplicator<T> {

    /**
     * Maps each key to its pending requests in arrival order; a non-empty list means a request for
     * that key is in flight.
     */
    private val finRequestCache by lazy { HashMap<String, MutableList<FinRequest<T>>>() }

    fun requestWithoutDuplicate(finRequest: FinRequest<T>, request: () -> Unit) {
        val requestWithoutDuplicateKey = finRequest.key
        var finRequestExist = false
        synchronized(this) {
            var finRequests = finRequestCache[requestWithoutDuplicateKey]
            if (finRequests == null) {
                finRequests = mutableListOf()
                finRequestCache[requestWithoutDuplicateKey] = finRequests
            }
            // This is read before adding, so only a caller that finds an empty list triggers
            // request(); a second call with the same key just queues.
            finRequestExist = finRequests.isNotEmpty()
            finRequests.add(finRequest)
            FLog.d(TAG, "requestWithoutDuplicate ${finRequest.key}, $finRequestExist, $finRequests")
        }
        //没有相同的请求在进行时才发起请求
        if (!finRequestExist) {
            request()
        }
    }

    fun onRequestSuccess(
        finRequest: FinRequest<T>,
        response: T,
        intervalMills: Long = 0L
    ) {
        FLog.d(TAG, "onRequestWithoutDuplicateSuccess finRequest : $finRequest")
        val requestWithoutDuplicateKey = finRequest.key
        val finRequests = synchronized(this) {
            val finRequests = finRequestCache[requestWithoutDuplicateKey]
            FLog.d(TAG, "onRequestWithoutDuplicateSuccess finRequests : $finRequests")
            if (finRequests != null && finRequests.isNotEmpty()) {
                finRequests.remove(finRequest)
            }
            // The whole list is dropped from the cache, so a request with this key that arrives
            // after this point starts a new fetch.
            finRequestCache.remove(requestWithoutDuplicateKey)
            FLog.d(
                TAG,
                "onRequestWithoutDuplicateSuccess finRequestCache : $finRequestCache"
            )
            finRequests
        }
        finRequest.callback?.onSuccess(response)
        if (finRequests != null) {
            val iterator = finRequests.iterator()
            while (iterator.hasNext()) {
                iterator.next().callback?.onSuccess(response)
                // Pauses after each waiter and blocks the calling thread; for example, 3 waiters
                // at 100 ms take 300 ms in total.
                if (intervalMills > 0) {
                    try {
                        Thread.sleep(intervalMills)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            finRequests.clear()
        }
    }

    fun onRequestFailure(
        code: Int,
        error: String,
        finRequest: FinRequest<T>,
        action: (FinRequest<T>) -> Unit
    ) {
        FLog.d(TAG, "onRequestWithoutDuplicateFailure finRequest : $finRequest")
        val requestWithoutDuplicateKey = finRequest.key
        var nextFinRequest: FinRequest<T>? = null
        synchronized(this) {
            val finRequests = finRequestCache[requestWithoutDuplicateKey]
            FLog.d(TAG, "onRequestWithoutDuplicateFailure finRequests : $finRequests")
            if (finRequests != null && finRequests.isNotEmpty()) {
                finRequests.remove(finRequest)
            }
            // Unlike on success, the key stays cached while waiters remain, so new callers keep
            // queuing behind the retry.
            if (finRequests == null || finRequests.isEmpty()) {
                finRequestCache.remove(requestWithoutDuplicateKey)
            } else {
                // The oldest remaining waiter becomes the retried request and stays in the list
                // until its own outcome removes it.
                nextFinRequest = finRequests[0]
                FLog.d(
                    TAG,
                    "onRequestWithoutDuplicateFailure nextFinRequest : ${nextFinRequest}"
                )
            }
        }
        finRequest.callback?.onError(code, error)
        if (nextFinRequest != null) {
            // Calling requestWithoutDuplicate here would only re-queue nextFinRequest, because its
            // list is non-empty, so action has to start the request itself.
            action(nextFinRequest!!)
        }
    }

    companion object {
        private const val TAG = "FinRequestManager"
    }

}
