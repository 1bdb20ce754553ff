/*
 * Tests scanCode through the service bridge with camera permission granted: the scope dialog, the
 * scanner activity started for a result with the requested formats, and the fed-back result
 * arriving as the call's answer among the engine scripts. scan sends a call with a rising id and
 * presses a dialog button when one is given. startedScanner waits for the next activity started
 * for a result and checks that it is the capture screen. answer pulls that id's callback JSON.
 */
package com.syvonix.lib.applet.api.system

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.CaptureActivity
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

/**
 * scanCode of an applet started behind the key check: the scope dialog, the scanner's screen
 * started for its result, and that result reaching the engine as the call's answer.
 */
@RunWith(RobolectricTestRunner::class)
class ScanCodeApiTest {

    private lateinit var screen: FinAppHomeActivity
    private lateinit var engine: AppletRun.EngineScripts
    private var ids = 3000

    @Before
    fun start() {
        AppletRun.startAppletProcess()
        // Granted up front, so the scope dialog is the only thing between the call and the
        // scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        screen = AppletRun.startReady(APP_ID)
        engine = AppletRun.EngineScripts(serviceView(screen))
        // What the screen itself was started with.
        while (shadowOf(screen).nextStartedActivityForResult != null) continue
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun theScannerOpensAndItsResultIsTheAnswer() {
        // Allowing the scope once means the later calls in this test need no button.
        val id = scan("""{"scanType":["qrCode"],"onlyFromCamera":true}""", R.id.finBtnAllow)
        val started = startedScanner()
        // The scanner must be started under this request code.
        assertEquals(32, started.requestCode)
        // qrCode maps to the QR_CODE format, passed comma-joined in SCAN_FORMATS.
        assertEquals(listOf("QR_CODE"), started.intent.getStringExtra("SCAN_FORMATS")!!.split(","))
        assertTrue(started.intent.getBooleanExtra("onlyFromCamera", false))
        val data = Intent().putExtra("SCAN_RESULT", "hello").putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
        // The result is delivered against the started intent, the way the scanner itself would
        // return it.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, data)
        assertEquals(
            """{"charSet":"utf-8","rawData":"aGVsbG8=","result":"hello","scanType":"QR_CODE","errMsg":"scanCode:ok"}""",
            answer(id)
        )

        // No type named: QR codes and the 1-D barcodes. A link that opens no applet (the store's
        // seal can't be opened) comes back as it was, with no path; backing out is a cancel.
        val link = scan("{}", null)
        val second = startedScanner()
        assertEquals(listOf("QR_CODE") + IntentIntegrator.ONE_D_CODE_TYPES, second.intent.getStringExtra("SCAN_FORMATS")!!.split(","))
        // Only SCAN_RESULT is set here, so the answer below carries no scanType.
        shadowOf(screen).receiveResult(second.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://a.test/x"))
        assertEquals(
            """{"charSet":"utf-8","rawData":"aHR0cHM6Ly9hLnRlc3QveA==","result":"https:\/\/a.test\/x","errMsg":"scanCode:ok"}""",
            answer(link)
        )
        val cancelled = scan("{}", null)
        shadowOf(screen).receiveResult(startedScanner().intent, Activity.RESULT_CANCELED, null)
        // A cancelled result gives a bare cancel message.
        assertEquals("""{"errMsg":"cancel"}""", answer(cancelled))
    }

    @Test
    fun aDeniedCameraScopeOpensNoScanner() {
        assertEquals("""{"errMsg":"scanCode:fail auth deny"}""", answer(scan("{}", R.id.finBtnDeny)))
        // Denying ends the call before any activity is started.
        assertEquals(null, shadowOf(screen).nextStartedActivityForResult)
    }

    /** Calls scanCode; with [button], waits for the scope dialog and presses that button. */
    private fun scan(params: String, button: Int?): String {
        val before: Dialog? = ShadowDialog.getLatestDialog()
        val id = (++ids).toString()
        AppletRun.bridge(serviceView(screen)).invokeHandler("scanCode", params, id)
        if (button != null) {
            AppletRun.waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
            ShadowDialog.getLatestDialog().findViewById<View>(button)!!.performClick()
        }
        return id
    }

    private fun startedScanner(): ShadowActivity.IntentForResult {
        var started: ShadowActivity.IntentForResult? = null
        AppletRun.waitFor {
            started = shadowOf(screen).nextStartedActivityForResult
            started != null
        }
        assertEquals(CaptureActivity::class.java.name, started!!.intent.component?.className)
        return started!!
    }

    /**
     * Takes the text after "(id," and drops the closing parenthesis, so an id like 3001 does not
     * match 30011.
     */
    private fun answer(id: String): String = engine.take { it.contains("($id,") }.substringAfter("($id,").removeSuffix(")")

    companion object {
        const val APP_ID = "scan_code_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}
