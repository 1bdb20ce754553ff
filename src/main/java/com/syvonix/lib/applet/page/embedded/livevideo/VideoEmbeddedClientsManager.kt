/*
 * Keeps one client holder per video-player-id, so the player and controller widgets of one video,
 * built separately and in either order, share it. Each create call reuses or registers the holder,
 * builds its client and stores it in the matching slot, replacing any earlier one.
 */
package com.syvonix.lib.applet.page.embedded.livevideo

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embed.EmbeddedWidgetManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoEmbeddedClientsManager {

    private val clientsMap by lazy {
        HashMap<String, VideoEmbeddedClientHolder>()
    }

    fun createVideoPlayerClient(
        pageCore: PageView2,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): VideoPlayerEmbeddedWidget? {
        // A missing or blank id returns null before any holder is created.
        val videoPlayerId = params["video-player-id"]?.takeIf { it.isNotBlank() } ?: return null
        val clients = clientsMap[videoPlayerId] ?: VideoEmbeddedClientHolder().apply {
            clientsMap[videoPlayerId] = this
        }
        return VideoPlayerEmbeddedWidget(
            pageCore,
            params,
            widget,
            clients
        ).also {
            clients.playerClient = it
            FLog.d(TAG, "createVideoPlayerEmbeddedClient $clientsMap")
        }
    }

    fun createVideoControllerClient(
        embeddedManager: EmbeddedWidgetManager,
        pageCore: PageView2,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): VideoControllerEmbeddedClient? {
        val videoPlayerId = params["video-player-id"]?.takeIf { it.isNotBlank() } ?: return null
        val clients = clientsMap[videoPlayerId] ?: VideoEmbeddedClientHolder().apply {
            clientsMap[videoPlayerId] = this
        }
        return VideoControllerEmbeddedClient(
            pageCore,
            params,
            widget,
            clients
        ).also {
            // Assigned through the holder's setter, so a registered listener is told of the new
            // controller.
            clients.controllerClient = it
            FLog.d(TAG, "createVideoControllerEmbeddedClient $clientsMap")
        }
    }

    fun removeClients(videoPlayerId: String) {
        // Removes only the map entry; clients keep their holder reference, and a later create for
        // this id gets a fresh holder.
        clientsMap.remove(videoPlayerId)
    }

    companion object {

        private const val TAG = "VideoEmbeddedClientsManager"
    }

}
