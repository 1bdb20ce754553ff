/*
 * Checks that an applet which turns onMemoryWarning on through its service bridge passes each
 * system memory trim to the engine as an onMemoryWarningCallback event, and that it stops once the
 * applet turns it off. The before and after hooks give each test a fresh applet process. The
 * applet's files are stored once for the whole class.
 */
package com.syvonix.lib.applet.api.memory

import android.content.ComponentCallbacks2
import android.os.Looper
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.serviceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * onMemoryWarning, called through the service's bridge of an applet started behind the key check:
 * once enabled, the system's memory trims reach the engine as its onMemoryWarningCallback events.
 */
@RunWith(RobolectricTestRunner::class)
class MemoryWarningModuleTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun memoryTrimsReachTheEngineWhileEnabled() {
        // EngineScripts wraps the screen's service view and collects the scripts that view is
        // handed. take gives back one of them that matches the predicate.
        val screen = AppletRun.startReady(APP_ID)
        val engine = AppletRun.EngineScripts(serviceView(screen))
        assertEquals("""{"errMsg":"onMemoryWarning:ok"}""", answer(screen, "onMemoryWarning", """{"enable":true}"""))

        // The levels come in three buckets: moderate (5), low (10) and critical (15) for anything higher.
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(
            "javascript:ServiceJSBridge.subscribeHandler('onMemoryWarningCallback',{\"level\":10},0)",
            engine.take { it.contains("onMemoryWarningCallback") }
        )
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // TRIM_MEMORY_UI_HIDDEN is 20, which is above 15, so it falls in the critical bucket and
        // arrives as level 15.
        assertTrue(engine.take { it.contains("onMemoryWarningCallback") }.contains("{\"level\":15}"))

        assertEquals("""{"errMsg":"onMemoryWarning:ok"}""", answer(screen, "onMemoryWarning", """{"enable":false}"""))
        // With the listener turned off, even a critical trim must produce no callback script.
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        // Idling the main looper lets any posted work run before the scripts are searched, so an
        // event that would arrive late still counts against the check.
        shadowOf(Looper.getMainLooper()).idle()
        // record gathers what the view has been handed so far, so scripts is complete before the
        // none check runs.
        engine.record()
        assertTrue(engine.scripts.none { it.contains("onMemoryWarningCallback") })
    }

    companion object {
        const val APP_ID = "memory_warning_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(
                APP_ID, mapOf(
                    "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                    "app-config.json" to """{"pages": ["pages/home/index"]}""",
                    "pages/home/index.html" to "<html>home</html>"
                )
            )
        }
    }
}
