/*
 * Draws and routes touch input for an embedded video controller overlay, using the VideoPlayer
 * owned by the player client in the shared holder. Without a player, drawing falls back to the
 * base client and touches are not consumed. The time a surface was created gates the refresh in
 * scheduleRender.
 */
package com.syvonix.lib.applet.page.embedded.livevideo

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.media.video.IVideoPlayer.VideoPlayerCallback
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embed.core.EmbeddedClient as EmbeddedClientView
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoControllerEmbeddedClient(
    pageCore: PageView2,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val videoEmbeddedClients: VideoEmbeddedClientHolder
) : EmbeddedClientView(pageCore, params, widget), VideoPlayerCallback {

    private var surfaceCreatedTime = 0L

    private var controllerReady = false

    /**
     * Looked up through the holder on every access, so it follows the current player client and is
     * null until one is set.
     */
    val videoPlayer: VideoPlayer?
        get() = videoEmbeddedClients.playerClient?.getVideoPlayer()

    override fun getPlayerId() = videoPlayer?.playerId

    override fun drawVideo(canvas: Canvas, surface: Surface?) {
        if (videoPlayer == null) {
            videoEmbeddedClients.playerClient?.getVideoPlayer()
        }
        if (videoPlayer == null) {
            super.drawVideo(canvas, surface)
            return
        }
        // Erases the previous frame's pixels so only what the player draws now is visible.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        try {
            videoPlayer?.draw(canvas, surface)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surfaceCreatedTime = System.currentTimeMillis()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        super.onTouchEvent(event)
        // Every non-null event still reaches the base handler, but true is returned only while the
        // player is full screen.
        return videoPlayer?.isFullScreen ?: false
    }

    override fun dispatchTouch(event: MotionEvent): Boolean {
        FLog.d(TAG, "onTouchEvent event: $event")
        val videoPlayer = videoPlayer
        FLog.d(TAG, "onTouchEvent videoPlayer: $videoPlayer")
        if (videoPlayer == null) {
            return false
        }
        return videoPlayer.controller.dispatchTouchEvent(event)
    }

    //Polls about once per frame until the surface has existed for 500 ms, then refreshes it once
    override fun scheduleRender() {
        if (System.currentTimeMillis() - surfaceCreatedTime > 500) {
            refreshSurface()
            // Stops the 16 ms reposting, though a later call still refreshes at once; with
            // surfaceCreatedTime still 0, even a call before any surface exists refreshes
            // immediately.
            controllerReady = true
        }
        if (!controllerReady) {
            MainThreadHandler.getHandler().postDelayed({
                scheduleRender()
            }, 16L)
        }
    }

    companion object {

        private const val TAG = "VideoControllerEmbeddedWC"
    }
}
