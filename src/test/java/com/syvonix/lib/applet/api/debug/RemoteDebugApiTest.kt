/*
 * Checks startRemoteDebugMiniProgram: without a qrCode it fails at once, and with one the request
 * reaches the host service and is refused there because the code cannot be decrypted. Progress is
 * seen only through ShadowLog messages, not through an answer.
 */
package com.syvonix.lib.applet.api.debug

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.AppletRun.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** startRemoteDebugMiniProgram through the service's bridge: its QR code goes to the host service. */
@RunWith(RobolectricTestRunner::class)
class RemoteDebugApiTest {

    @Before
    fun start() = AppletRun.startAppletProcess()

    @After
    fun end() = AppletRun.endAppletProcess()

    private fun hostStarted() = ShadowLog.getLogs().any { it.msg.startsWith("start QrCodeFinAppletRequest") }

    @Test
    fun aQrCodeGoesToTheHostServiceAndAnEmptyOneFails() {
        val screen = AppletRun.startReady(APP_ID)
        // No parameters are sent, so there is no qrCode.
        assertEquals("""{"errMsg":"startRemoteDebugMiniProgram:fail"}""", AppletRun.answer(screen, "startRemoteDebugMiniProgram"))

        // The logs are cleared so that only lines from the next call can match.
        ShadowLog.clear()
        bridge(serviceView(screen)).invokeHandler("startRemoteDebugMiniProgram", """{"qrCode":"not-a-code"}""", "5001")
        waitFor { hostStarted() }
        // The manager can't open the code: the start is refused there.
        waitFor { ShadowLog.getLogs().any { it.msg == "decrypt applet info failed" } }
    }

    companion object {
        const val APP_ID = "remote_debug_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}
