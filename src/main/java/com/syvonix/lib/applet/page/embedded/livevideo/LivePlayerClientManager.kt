/*
 * Caches one live-player embedded client per native view id, so a repeated request for the same
 * view returns the client already built.
 */
package com.syvonix.lib.applet.page.embedded.livevideo

import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageView2
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class LivePlayerClientManager {

    companion object {
        /**
         * Params key holding the native view JSON; the pusher client reads its data under this key
         * too.
         */
        const val DATA_KEY = "data"
    }

    private val clientsMap by lazy {
        HashMap<String, LivePlayerEmbeddedClient>()
    }

    fun getOrCreateClient(
        pageCore: PageView2,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): LivePlayerEmbeddedClient? {
        // Parsed here only to get the cache key; JSON that throws or parses to null yields null
        // and no client.
        val nativeViewParams = try {
            gSon.fromJson(params[DATA_KEY], ShowNativeViewParams::class.java) ?: return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        var client = clientsMap[nativeViewParams.nativeViewId]
        if (client != null){
            return client
        }
        client = LivePlayerEmbeddedClient(pageCore, params, widget)


        clientsMap[nativeViewParams.nativeViewId] = client
        return client

    }

}
