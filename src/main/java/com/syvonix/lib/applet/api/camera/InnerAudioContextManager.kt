/*
 * Keeps one InnerAudioContext per id, in the order the contexts were made. play builds a context
 * for a new id and reuses it for later calls. The single-id calls do nothing for an unknown id,
 * and the no-argument pause and destroy sweep every context.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The screen's audio contexts by innerAudioContextId: a context is made on its first create or
 * play and then handed each later call for its id.
 */
internal class InnerAudioContextManager(
    private val owner: InnerAudioContextApi,
    private val activity: FinAppHomeActivity
) {

    /**
     * A LinkedHashMap, so the pause-all and destroy-all sweeps visit the contexts in the order
     * they were created.
     */
    private val contexts = LinkedHashMap<String, InnerAudioContext>()

    /** Plays [url] in context [audioId] (made when new); [isPlayMethod]: a play call, not a create. */
    fun play(
        audioId: String,
        url: String,
        startTime: Double,
        autoplay: Boolean,
        loop: Boolean,
        volume: Float,
        playbackRate: Float,
        isPlayMethod: Boolean = false
    ) {
        val context = contexts[audioId]
        // A new id builds its context directly from all the settings; a known id replays the new
        // url on its existing context.
        if (context == null) {
            contexts[audioId] = InnerAudioContext(
                owner, activity, audioId, url, startTime, autoplay, isPlayMethod, loop, volume, playbackRate, null, null
            )
        } else {
            context.play(url, autoplay, isPlayMethod, startTime, loop, volume, playbackRate, null)
        }
    }

    fun seekTo(audioId: String, position: Double) {
        // Seeking asks the context to require a source and a prepared player; what it does when
        // they are missing is up to InnerAudioContext.
        contexts[audioId]?.seekTo(requireSrc = true, position = position, checkPrepared = true)
    }

    fun stop(audioId: String) {
        contexts[audioId]?.stop()
    }

    fun pause(audioId: String) {
        contexts[audioId]?.pause(requireSrc = true)
    }

    /** Pauses every context. */
    fun pause() {
        contexts.values.forEach { it.pause(requireSrc = false) }
    }

    fun destroy(audioId: String) {
        // The entry is removed before it is destroyed, so a later play with the same id builds a
        // fresh context.
        contexts.remove(audioId)?.destroy()
    }

    /** Destroys every context. */
    fun destroy() {
        contexts.values.forEach { it.destroy() }
        // The map is emptied after every context is destroyed, so no destroyed context can be
        // reached again.
        contexts.clear()
    }
}
