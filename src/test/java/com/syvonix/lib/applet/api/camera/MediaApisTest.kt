/*
 * Drives an applet's media APIs the way its scripts would: calls go in through a bridge's
 * invokeHandler with a numeric callback id, and results are found by searching every script the
 * recording web view has evaluated, either for that id or for a subscribeHandler event. The stored
 * audio and video files hold no real media, so each test registers ShadowMediaPlayer media info of
 * 5000 ms for their absolute paths; the players then prepare and report a 5 second duration. Each
 * test starts a fresh applet process with an empty script list, and the class-level store runs
 * once before any test. Every asynchronous result is awaited with waitFor rather than asserted
 * straight after the call.
 */
package com.syvonix.lib.applet.api.camera

import android.content.ComponentName
import android.media.MediaPlayer
import android.media.PlaybackParams
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.AppletRun.systemWebView
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.live.LivePlayerContainer
import com.syvonix.lib.applet.media.video.live.LivePusherContainer
import com.syvonix.lib.applet.media.video.server.PlayerService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The media APIs of an applet run behind the key check: inner audio contexts on a local file
 * (Robolectric's media player), and the live player and pusher placed over a page as native views,
 * and a page's video player (the player service bound locally), answers and events read from every
 * script the engines evaluated.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, MediaApisTest.SpeedMediaPlayer::class])
class MediaApisTest {

    @Before
    fun startAppletProcess() {
        AppletRun.startAppletProcess()
        // Helpers such as waitForAudio and audioEvents search the whole list, so events left over
        // from an earlier test would match at once or push the counts up.
        RecordingWebView.scripts.clear()
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun innerAudioPlaysPausesSeeksAndStops() {
        val screen = startWithAudio()
        // create is answered at once; onCanplay comes only after preparation, and its duration of
        // 5 is the registered 5000 ms given in seconds.
        assertEquals("{\"errMsg\":\"innerAudio:ok\"}", ask(screen, "innerAudio", audio("create", """{"src":"audio/a.mp3"}""")))
        waitForAudio("onCanplay", "\"duration\":5")

        ask(screen, "innerAudio", audio("play", """{"src":"audio/a.mp3"}"""))
        waitForAudio("onPlay")
        ask(screen, "innerAudio", audio("pause", "{}"))
        waitForAudio("onPause")
        ask(screen, "innerAudio", audio("seek", """{"position":2}"""))
        waitForAudio("onSeeking")
        waitForAudio("onSeeked")
        ask(screen, "innerAudio", audio("play", """{"src":"audio/a.mp3"}"""))
        // A count is needed here because the first onPlay is still recorded, so
        // waitForAudio("onPlay") would match immediately.
        waitFor { audioEvents("onPlay") == 2 }
        ask(screen, "innerAudio", audio("stop", "{}"))
        waitForAudio("onStop")

        // A context that was never made fails; an unknown method fails.
        assertTrue(ask(screen, "innerAudio", """{"method":"seek","innerAudioContextId":"","data":{}}""").contains("innerAudioContextId is"))
        // The context a1 exists here, so this failure comes from the method name alone; only
        // "fail" is checked, not the full message.
        assertTrue(ask(screen, "innerAudio", """{"method":"rewind","innerAudioContextId":"a1"}""").contains("fail"))
    }

    @Test
    fun theScreenPausedAndResumedPausesAndResumesAPlayingAudio() {
        val screen = startWithAudio()
        ask(screen, "innerAudio", audio("play", """{"src":"audio/a.mp3"}"""))
        waitForAudio("onPlay")

        // The controller moves the activity through its lifecycle; pausing the screen pauses the
        // playing audio, and resuming it plays the audio again, which gives a second onPlay.
        val controller = AppletRun.controller(screen)
        controller.pause()
        waitForAudio("onPause")
        controller.resume()
        waitFor { audioEvents("onPlay") == 2 }
    }

    @Test
    fun livePlayerAndPusherPlacedOverThePageAndDrivenByTheirTasks() {
        val screen = AppletRun.startReady(APP_ID)
        val page = screen.finAppletContainer.currentPage()!!
        // showNativeView and hideNativeView go through the page's own web view rather than the
        // service's; their answers still reach RecordingWebView.scripts.
        val pageBridge = bridge(systemWebView(page))

        pageBridge.invokeHandler("showNativeView", """{"nativeViewId":"lp1","type":"live-player","style":{"width":200,"height":120,"top":10,"left":0},"data":{"src":"rtmp://127.0.0.1/live/a"}}""", "31")
        pageBridge.invokeHandler("showNativeView", """{"nativeViewId":"pu1","type":"live-pusher","style":{"width":200,"height":120},"data":{"url":"rtmp://127.0.0.1/push/b"}}""", "32")
        // The test waits only for the answer to 32 and then expects the answer to 31 to be
        // recorded already.
        waitFor { RecordingWebView.scripts.any { it.contains("(32,") } }
        assertTrue(RecordingWebView.scripts.any { it.contains("(31,{\"nativeViewId\":\"lp1\",\"errMsg\":\"showNativeView:ok\"}") })
        // Both native views sit in the page's nativeLayout, giving it two children.
        assertEquals(2, page.pageCore.nativeLayout.childCount)
        val player = page.pageCore.livePlayerContainer.livePlayerViews["lp1"] as LivePlayerContainer.LivePlayerView
        // The player view is wrapped once, so its grandparent is nativeLayout.
        assertTrue(player.parent.parent === page.pageCore.nativeLayout)

        // A task answer carries the player's state and the src it was shown with.
        val played = JSONObject(ask(screen, "invokeLivePlayerTask", """{"nativeViewId":"lp1","eventName":"play"}"""))
        assertEquals("playing", played.getString("state"))
        assertEquals("rtmp://127.0.0.1/live/a", played.getString("url"))
        assertEquals("paused", JSONObject(ask(screen, "invokeLivePlayerTask", """{"nativeViewId":"lp1","eventName":"pause"}""")).getString("state"))
        assertTrue(JSONObject(ask(screen, "invokeLivePlayerTask", """{"nativeViewId":"lp1","eventName":"mute","data":{"muted":true}}""")).getBoolean("muted"))
        // An id with no view is answered with an error containing "not found".
        assertTrue(ask(screen, "invokeLivePlayerTask", """{"nativeViewId":"nope","eventName":"play"}""").contains("not found"))

        assertEquals("pushing", JSONObject(ask(screen, "invokeLivePusherTask", """{"nativeViewId":"pu1","eventName":"start"}""")).getString("state"))
        // After a single switchCamera, frontCamera reads false.
        assertFalse(JSONObject(ask(screen, "invokeLivePusherTask", """{"nativeViewId":"pu1","eventName":"switchCamera"}""")).getBoolean("frontCamera"))
        val pusher = page.pageCore.livePusherContainer.livePusherViews["pu1"] as LivePusherContainer.LivePusherView
        // The url from the view's data reaches the pusher object itself.
        assertEquals("rtmp://127.0.0.1/push/b", pusher.pusher.url)

        // The native-view path runs the same tasks; hiding the view takes it off the page.
        assertEquals("stopped", JSONObject(ask(screen, "invokeNativeViewTask", """{"nativeViewId":"lp1","eventName":"stop"}""")).getString("state"))
        pageBridge.invokeHandler("hideNativeView", """{"nativeViewId":"lp1"}""", "33")
        waitFor { RecordingWebView.scripts.any { it.contains("(33,{\"nativeViewId\":\"lp1\",\"errMsg\":\"hideNativeView:ok\"}") } }
        // Only the pusher is left on the page.
        assertEquals(1, page.pageCore.nativeLayout.childCount)
        assertFalse(page.pageCore.livePlayerContainer.livePlayerViews.containsKey("lp1"))
    }

    @Test
    fun aVideoPlayerInsertedInAPagePlaysPausesAndEnds() {
        val app = RuntimeEnvironment.getApplication()
        // PlayerService is built and created by Robolectric; its binder is registered so that
        // binding to that component hands it back locally.
        val binder = Robolectric.buildService(PlayerService::class.java).create().get().onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), binder)
        val screen = AppletRun.startReady(APP_ID)
        val path = screen.finAppletContainer.appConfig.getLocalFileAbsolutePath(screen, "video/v.mp4")
        // The video also gets 5000 ms of media info, so onVideoLoadedmetadata reports a duration
        // of 5.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(5000, 0))
        val page = screen.finAppletContainer.currentPage()!!
        val pageBridge = bridge(systemWebView(page))

        // Inserted twice before the player service is bound: both calls are answered.
        pageBridge.invokeHandler("insertVideoPlayer", """{"videoPlayerId":"v1","src":"video/v.mp4","position":{"left":0,"top":0,"width":300,"height":200}}""", "41")
        // The same videoPlayerId is inserted twice, with ids 41 and 40, and both answers must
        // arrive.
        pageBridge.invokeHandler("insertVideoPlayer", """{"videoPlayerId":"v1","src":"video/v.mp4","position":{"left":0,"top":0,"width":300,"height":200}}""", "40")
        waitForAnswer(41, "insertVideoPlayer:ok")
        waitForAnswer(40, "insertVideoPlayer:ok")
        waitForVideo("onVideoLoadedmetadata", "\"duration\":5")
        // The VideoPlayer is the first child of nativeLayout, and the insertion's videoPlayerId
        // becomes its playerId.
        val player = page.pageCore.nativeLayout.getChildAt(0) as VideoPlayer
        assertEquals("v1", player.playerId)

        pageBridge.invokeHandler("operateVideoPlayer", """{"videoPlayerId":"v1","type":"play"}""", "42")
        waitForVideo("onVideoPlay")
        assertTrue(player.isPlaying())
        pageBridge.invokeHandler("operateVideoPlayer", """{"videoPlayerId":"v1","type":"pause"}""", "43")
        waitForVideo("onVideoPause")
        assertFalse(player.isPlaying())

        // Played again, the screen's pause pauses it and its resume plays it on.
        pageBridge.invokeHandler("operateVideoPlayer", """{"videoPlayerId":"v1","type":"play"}""", "44")
        // Events from the first play and pause are still recorded, so the counts go up to 2 and
        // then 3 as the screen is paused and resumed.
        waitFor { videoEvents("onVideoPlay") == 2 }
        AppletRun.controller(screen).pause()
        waitFor { videoEvents("onVideoPause") == 2 }
        AppletRun.controller(screen).resume()
        waitFor { videoEvents("onVideoPlay") == 3 }

        // A seek to 4.9 seconds of the 5 second video runs playback to its end, which raises
        // onVideoEnded.
        pageBridge.invokeHandler("operateVideoPlayer", """{"videoPlayerId":"v1","type":"seek","data":{"position":4.9}}""", "45")
        waitForVideo("onVideoEnded")

        pageBridge.invokeHandler("operateVideoPlayer", """{"videoPlayerId":"v1","type":"rewind"}""", "46")
        // An unknown operation type is answered with a failure that names the type.
        waitForAnswer(46, "operateVideoPlayer:fail unknown type rewind")
        pageBridge.invokeHandler("removeVideoPlayer", """{"videoPlayerId":"v1"}""", "47")
        waitForAnswer(47, "removeVideoPlayer:ok")
        // Removing the player releases it and takes it off nativeLayout, leaving no children.
        assertTrue(player.isReleased)
        assertEquals(0, page.pageCore.nativeLayout.childCount)
    }

    /**
     * This matches only answers whose JSON starts with errMsg, so it cannot check answers that
     * carry other fields first.
     */
    private fun waitForAnswer(id: Int, errMsg: String) =
        waitFor { RecordingWebView.scripts.any { it.contains("($id,{\"errMsg\":\"$errMsg\"}") } }

    /**
     * Only events for v1 are counted.
     */
    private fun videoEvents(event: String) =
        RecordingWebView.scripts.count { it.contains("subscribeHandler('$event'") && it.contains("\"videoPlayerId\":\"v1\"") }

    /**
     * With the default empty part every script passes the second check, because contains("") is
     * always true.
     */
    private fun waitForVideo(event: String, part: String = "") =
        waitFor { RecordingWebView.scripts.any { it.contains("subscribeHandler('$event'") && it.contains(part) } }

    private fun startWithAudio(): FinAppHomeActivity {
        val screen = AppletRun.startReady(APP_ID)
        // The media info is keyed by the absolute path the applet's config gives for the file, the
        // same path the applet resolves "audio/a.mp3" to.
        val path = screen.finAppletContainer.appConfig.getLocalFileAbsolutePath(screen, "audio/a.mp3")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(5000, 0))
        return screen
    }

    /**
     * Every audio call in these tests uses the context id a1.
     */
    private fun audio(method: String, data: String) = """{"method":"$method","innerAudioContextId":"a1","data":$data}"""

    private fun audioEvents(method: String) =
        RecordingWebView.scripts.count { it.contains("subscribeHandler('onInnerAudio'") && it.contains("\"method\":\"$method\"") }

    private fun waitForAudio(method: String, part: String = "") = waitFor {
        RecordingWebView.scripts.any { it.contains("subscribeHandler('onInnerAudio'") && it.contains("\"method\":\"$method\"") && it.contains(part) }
    }

    /** Calls [name] through the service's bridge; the JSON its callback gets, read from every script the service evaluated. */
    private fun ask(screen: FinAppHomeActivity, name: String, params: String): String {
        // The counter lives in the companion, so ids keep rising across tests in the class; the
        // first call gets 3001.
        val id = (++callbackIds).toString()
        bridge(serviceView(screen)).invokeHandler(name, params, id)
        waitFor { RecordingWebView.scripts.any { it.contains("($id,") } }
        // The first matching script holds the answer; everything after "(id," is taken and the
        // closing parenthesis removed, so a script ending "(3001,{\"errMsg\":\"x\"})" yields
        // {"errMsg":"x"}.
        return RecordingWebView.scripts.first { it.contains("($id,") }.substringAfter("($id,").removeSuffix(")")
    }

    /** Robolectric's media player, keeping the playback speed it is set (its own answers none). */
    @Implements(MediaPlayer::class)
    class SpeedMediaPlayer : ShadowMediaPlayer() {
        /**
         * It starts at speed 1 until a speed is set.
         */
        private var params = PlaybackParams().setSpeed(1f)

        @Implementation
        protected fun getPlaybackParams(): PlaybackParams = params

        @Implementation
        protected fun setPlaybackParams(params: PlaybackParams) {
            // The latest params are kept, so the next getPlaybackParams returns the speed that was
            // set.
            this.params = params
        }
    }

    companion object {
        const val APP_ID = "media_app"

        private var callbackIds = 3000

        @BeforeClass
        @JvmStatic
        fun storeApplet() {
            // ShadowMediaPlayer never reads these files' bytes; everything it reports comes from
            // the media info each test registers.
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE + mapOf("audio/a.mp3" to "ID3-not-really-audio", "video/v.mp4" to "not-really-video"))
        }
    }
}
