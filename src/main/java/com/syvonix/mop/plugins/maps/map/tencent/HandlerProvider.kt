/*
 * Hands out a new Android Handler on each call, through one shared instance.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import android.os.Handler

internal class HandlerProvider private constructor() : () -> Handler {
    override fun invoke(): Handler = Handler()

    companion object {
        val INSTANCE: HandlerProvider = HandlerProvider()
    }
}
