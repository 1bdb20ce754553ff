/*
 * Wraps one media engine for a video player. setup stores the environment, open resets the engine,
 * points it at a source and surface and starts asynchronous preparation, and release frees the
 * engine and drops the environment. open needs setup first.
 */
package com.syvonix.lib.applet.media.video.server

import android.view.Surface
import com.syvonix.lib.applet.media.video.PlayerEnv
import com.syvonix.lib.applet.media.video.server.android.FinAndroidMediaPlayer

/**
 * A video player's hold on its media player engine: the engine is made for the [playerEnv] the
 * player is set up with and opened on a source; a new source resets it.
 */
class MediaPlayerProxy {

    /** The environment the engine opens sources in; null until the player is set up. */
    var playerEnv: PlayerEnv? = null

    private val envRef = MediaPlayerProxyPlayerEnvRef(this)

    val engine: AbsFinMediaPlayer = FinAndroidMediaPlayer()

    /** The source last opened. */
    var source: String? = null
        private set

    fun setup(env: PlayerEnv) {
        envRef.set(env)
    }

    /** Opens [src] (a url or a file path) and prepares it; fails when the player is not set up. */
    fun open(src: String, surface: Surface?) {
        // Throws IllegalStateException when setup has not been called, or when release has run
        // since.
        val env = envRef.get() as PlayerEnv? ?: error("the player is not set up")
        source = src
        // The reset comes first so that an engine already holding a source can take the new one.
        engine.reset()
        engine.setDataSource(env.context, src, null)
        engine.setSurface(surface)
        engine.prepareAsync()
    }

    fun release() {
        engine.release()
        // After this, open fails until setup is called again.
        envRef.set(null)
    }
}
