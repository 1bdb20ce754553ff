/*
 * Checks an applet run as a game. Instead of one web view per page, the container shows a single
 * frame web view loaded from generated HTML, and the game's scripts, events and config pass
 * through GameController. RecordingWebView records every script evaluated in a web view into a
 * shared list, cleared before each test. The tests poll that list to see what reached the frame.
 * The class store step rewrites the stored applet description to set projectType to game.
 */
package com.syvonix.lib.applet.main.game

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.answerSync
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.systemWebView
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * A game applet (the store's projectType "game") started behind the key check: the game container
 * loads the framework's game frame, runs game.js once the game's service is ready, loads a
 * subpackage and a font of the game, and applies the game's config.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class GameContainerTest {

    @Before
    fun startAppletProcess() {
        AppletRun.startAppletProcess()
        // The recorded scripts live in a static list shared across tests, so leftovers from the
        // last test are cleared before this one runs.
        RecordingWebView.scripts.clear()
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    /**
     * Launches without waiting for readiness, waits for a view to appear in the pages layout, then
     * waits for the frame's HTML to be loaded with a base URL. Returns the screen and the frame's
     * web view.
     */
    private fun startGame(): Pair<FinAppHomeActivity, android.webkit.WebView> {
        val screen = AppletRun.launch(APP_ID)
        waitFor { screen.finAppletContainer.pagesLayout.childCount > 0 }
        // The game's frame sits in the pages layout itself, so the layout is searched for its web
        // view.
        val view = systemWebView(screen.finAppletContainer.pagesLayout)
        waitFor { shadowOf(view).lastLoadDataWithBaseURL != null }
        return screen to view
    }

    @Test
    fun theGameFrameRunsGameJsOnceTheGameServiceIsReady() {
        val (screen, view) = startGame()
        val source = File(screen.finAppletContainer.appConfig.getMiniAppSourcePath(screen)).absolutePath
        val frame = shadowOf(view).lastLoadDataWithBaseURL
        // The base URL is the applet's source directory, so relative paths in the frame resolve
        // into the package.
        assertEquals("file://$source/", frame.baseUrl)
        // The frame sets its web view id on window and carries injectHtml, which the later scripts
        // use to put files in.
        assertTrue(frame.data.contains("window.__webviewId__=") && frame.data.contains("injectHtml"))

        // The frame says the game's service is ready: game.json is applied, game.js put in.
        bridge(view).publishHandler("custom_event_gameServiceReady", "{}", "[]")
        // game.js is put in by an injectHtml script that names its absolute path under the source
        // directory.
        waitFor { RecordingWebView.scripts.any { it.contains("injectHtml") && it.contains("$source/game.js") } }
        val controller = GameController.get(screen)
        assertTrue(controller.isServiceReady && controller.isGameJsInjected)
        // game.json's landscape deviceOrientation has been applied to the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)

        // The service's events reach the game's frame.
        controller.subscribeHandler("onShow", "{}", 0)
        // Events reach the frame as ServiceJSBridge.subscribeHandler calls carrying the name, the
        // JSON data and the view id 0.
        waitFor { RecordingWebView.scripts.any { it.contains("ServiceJSBridge.subscribeHandler('onShow',{},0)") } }

        // The game config its service sends is kept and applied.
        controller.updateGameConfig("""{"deviceOrientation":"portrait"}""")
        // A later config overrides the one from game.json, so portrait replaces landscape, and the
        // raw JSON string is kept unchanged.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
        assertEquals("""{"deviceOrientation":"portrait"}""", controller.gameConfig)
    }

    @Test
    fun aSubpackageAndAFontOfTheGameLoadThroughTheGameApis() {
        val screen = startGame().first
        val source = File(screen.finAppletContainer.appConfig.getMiniAppSourcePath(screen)).absolutePath

        val task = JSONObject(answer(screen, "createLoadSubPackageTask", """{"moduleName":"stage2"}"""))
        assertEquals("createLoadSubPackageTask:ok", task.getString("errMsg"))
        // The task id is the module name's hashCode, so the same name always gets the same id.
        assertEquals("stage2".hashCode(), task.getInt("loadTaskId"))
        // The subpackage's script runs in the game, then the game hears the load succeeded.
        waitFor { RecordingWebView.scripts.any { it.contains("'onLoadSubPackageTaskStateChange'") && it.contains("\"success\"") } }
        // The content of stage2/game.js was evaluated in the frame exactly as stored.
        assertTrue(RecordingWebView.scripts.contains("stage2Loaded = true;"))
        // A progress update reaching 100 was also sent to the game.
        assertTrue(RecordingWebView.scripts.any { it.contains("\"progress\":100") })

        // A subpackage the game hasn't: the task starts, then fails (its callback told after the start).
        assertTrue(answer(screen, "createLoadSubPackageTask", """{"moduleName":"nowhere"}""").contains("subpackage nowhere not found"))
        // The failure event carries the module name, so the game can tell which task failed.
        waitFor { RecordingWebView.scripts.any { it.contains("'onLoadSubPackageTaskStateChange'") && it.contains("\"fail\"") && it.contains("nowhere") } }

        // A font file of the game is loaded under its name; a missing one fails.
        val font = JSONObject(answerSync(screen, "loadFontSync", """{"path":"fonts/pixel.ttf"}""")!!)
        // loadFontSync answers synchronously, and its data is the family name taken from the file
        // name without its extension: fonts/pixel.ttf gives pixel.
        assertEquals("loadFontSync:ok", font.getString("errMsg"))
        assertEquals("pixel", font.getString("data"))
        // The font is then registered in the frame as a FontFace of that name, pointing at the
        // file's absolute path; the file's bytes are not checked by this test.
        waitFor { RecordingWebView.scripts.any { it.contains("new FontFace('pixel'") && it.contains("$source/fonts/pixel.ttf") } }
        // A path with no file behind it fails at once in the synchronous answer.
        assertTrue(answerSync(screen, "loadFontSync", """{"path":"fonts/none.ttf"}""")!!.contains("Font file not exists"))

        // The device orientation the game asks for.
        assertEquals("""{"errMsg":"setDeviceOrientation:ok"}""", answer(screen, "setDeviceOrientation", """{"value":"landscapeReverse"}"""))
        // landscapeReverse maps to the activity's reverse landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, screen.requestedOrientation)
    }

    companion object {
        const val APP_ID = "game_app"

        @BeforeClass
        @JvmStatic
        fun store() {
            // Adds game.js, game.json, a stage2 subpackage script and a font file on top of the
            // one-page base.
            val store = AppletRun.store(
                APP_ID, AppletRun.ONE_PAGE + mapOf(
                    "game.js" to "var game = true;",
                    "game.json" to """{"deviceOrientation": "landscape"}""",
                    "stage2/game.js" to "stage2Loaded = true;",
                    "fonts/pixel.ttf" to "not really a font"
                )
            )
            val description = File(store.dataDir, "applets/$APP_ID.json")
            // Inserts projectType game at the start of the description's info object by a text
            // replace, so it depends on the file containing exactly that substring.
            description.writeText(description.readText().replace("\"info\": {", "\"info\": {\"projectType\": \"game\", "))
        }
    }
}
