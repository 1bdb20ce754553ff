/*
 * Checks how setVisualEffectOnCapture turns FLAG_SECURE on and off for the applet's window. The
 * applet stored for the class disables screenshots in its config, so the window starts secure. The
 * test first calls the API while the host's config decides, then switches screenShotPriority to
 * the applet's files and calls it with each value.
 */
package com.syvonix.lib.applet.visual

import android.view.WindowManager
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.client.FinAppConfigPriority
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * setVisualEffectOnCapture, called through the service's bridge of an applet (whose app.json turns
 * screenshots off) started behind the key check.
 */
@RunWith(RobolectricTestRunner::class)
class VisualEffectApiTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun captureEffectSetsTheSecureFlagWhenTheAppletMay() {
        val screen = AppletRun.startReady(APP_ID)
        // This is a lambda so each check reads the window's current flags. Infix and binds tighter
        // than !=, so this is (flags and FLAG_SECURE) != 0.
        val secure = { screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertTrue(secure())

        // Screenshots are off in app.json and the host's config has the say: refused.
        assertEquals(
            """{"errMsg":"setVisualEffectOnCapture:fail invalid request"}""",
            answer(screen, "setVisualEffectOnCapture", """{"visualEffect":"none"}""")
        )
        // A refused call leaves the flag as it was.
        assertTrue(secure())

        // The applet's files have the say.
        screen.getAppContext().finAppConfig.screenShotPriority = FinAppConfigPriority.APPLET_FILE
        // With the applet's files in charge, "none" clears the flag and "hidden" sets it again.
        assertEquals(
            """{"errMsg":"setVisualEffectOnCapture:ok"}""",
            answer(screen, "setVisualEffectOnCapture", """{"visualEffect":"none"}""")
        )
        assertFalse(secure())
        assertEquals(
            """{"errMsg":"setVisualEffectOnCapture:ok"}""",
            answer(screen, "setVisualEffectOnCapture", """{"visualEffect":"hidden"}""")
        )
        assertTrue(secure())
        // A value other than the two above fails with the request-data error; the flag is not
        // checked after it.
        assertEquals(
            """{"errMsg":"setVisualEffectOnCapture:fail invalid request data"}""",
            answer(screen, "setVisualEffectOnCapture", """{"visualEffect":"blur"}""")
        )
    }

    companion object {
        const val APP_ID = "visual_effect_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // enableScreenShot false is what makes the window start with FLAG_SECURE set.
            AppletRun.store(
                APP_ID, mapOf(
                    "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                    "app-config.json" to """{"pages": ["pages/home/index"], "enableScreenShot": false}""",
                    "pages/home/index.html" to "<html>home</html>"
                )
            )
        }
    }
}
