/*
 * Each call makes a new Handler bound to the calling thread's Looper.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.os.Handler

internal object HandlerFactory : Function0<Handler> {
    override fun invoke(): Handler {
        return Handler()
    }
}
