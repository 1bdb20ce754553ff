/*
 * Checks that setEnableDebug keeps a per-applet flag in DebugModeStore and finishes the running
 * screen only when the flag actually changes, and that a screen started afterwards has a vConsole
 * exactly when the flag is on. Answers are read with AppletRun.answer, but a switch is sent
 * straight through the bridge because a change is never answered. Each test runs in a fresh applet
 * process.
 */
package com.syvonix.lib.applet.api.debug

import android.view.View
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.debugmode.store.DebugModeStore
import com.syvonix.lib.applet.page.view.vconsole.VConsole
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * setEnableDebug and initVConsole through the service's bridge: switching debugging on keeps the
 * applet's flag and restarts it, and the restarted applet has the vConsole, which initVConsole
 * shows; switching it off again takes the vConsole away.
 */
@RunWith(RobolectricTestRunner::class)
class EnableDebugApiTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun debuggingOnGivesTheVConsoleAndOffTakesItAway() {
        // A store opened on the same app id reads the flag that the applet writes.
        val store = DebugModeStore(RuntimeEnvironment.getApplication(), APP_ID)
        var screen = AppletRun.startReady(APP_ID)
        assertFalse(VConsole.isEnabled(screen))
        // Without debugging there is no vConsole, so initVConsole fails.
        assertEquals("{\"errMsg\":\"initVConsole:fail\"}", answer(screen, "initVConsole"))

        // The same state as now: nothing to change, no restart.
        assertEquals("{\"errMsg\":\"setEnableDebug:ok\"}", answer(screen, "setEnableDebug", """{"enableDebug":false}"""))
        assertFalse(screen.isFinishing)

        // A change gets no answer: the flag is kept and the applet restarts with it.
        switchDebug(screen, true)
        waitFor { store.isEnabled() }
        // The flag is written and the screen is finished asynchronously, so both are awaited.
        waitFor { screen.isFinishing }

        // Only a screen started after the change picks up the new flag; the old one is finishing.
        screen = AppletRun.startReady(APP_ID)
        assertTrue(VConsole.isEnabled(screen))
        val console = screen.finAppletContainer.getVConsole().getView()
        // The page holds the console; it shows once the applet asks for it.
        assertTrue(console.parent != null)
        assertEquals(View.GONE, console.visibility)
        assertEquals("{\"errMsg\":\"initVConsole:ok\"}", answer(screen, "initVConsole"))
        assertEquals(View.VISIBLE, console.visibility)

        switchDebug(screen, false)
        waitFor { !store.isEnabled() }
        waitFor { screen.isFinishing }
        screen = AppletRun.startReady(APP_ID)
        assertFalse(VConsole.isEnabled(screen))
        assertEquals("{\"errMsg\":\"initVConsole:fail\"}", answer(screen, "initVConsole"))
    }

    /**
     * The callback id "1" is never looked for, since a change gets no answer.
     */
    private fun switchDebug(screen: com.syvonix.lib.applet.main.FinAppHomeActivity, on: Boolean) =
        AppletRun.bridge(AppletRun.serviceView(screen)).invokeHandler("setEnableDebug", """{"enableDebug":$on}""", "1")

    companion object {
        const val APP_ID = "debug_app"

        @BeforeClass
        @JvmStatic
        fun store() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE + ("script/console.js" to "console.log('vConsole')"))
        }
    }
}
