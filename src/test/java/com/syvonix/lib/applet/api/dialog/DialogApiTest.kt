/*
 * Opens a modal and an action sheet through the service's bridge, finds the button whose text
 * matches exactly by walking the dialog's view tree, and clicks it. The answer is then cut from
 * the service view's last evaluated script. Each test starts a fresh applet process and a ready
 * screen.
 */
package com.syvonix.lib.applet.api.dialog

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** showModal and showActionSheet called through the service's bridge, their buttons pressed. */
@RunWith(RobolectricTestRunner::class)
class DialogApiTest {

    private lateinit var screen: FinAppHomeActivity

    @Before
    fun start() {
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
    }

    @After
    fun end() = AppletRun.endAppletProcess()

    @Test
    fun aModalAnswersWhichButtonWasPressed() {
        assertEquals("""{"confirm":true,"cancel":false,"errMsg":"showModal:ok"}""",
            pressIn("showModal", """{"title":"T","content":"Sure?","confirmText":"Yes"}""", "Yes"))
        assertEquals("""{"confirm":false,"cancel":true,"errMsg":"showModal:ok"}""",
            pressIn("showModal", """{"content":"Sure?","cancelText":"No"}""", "No"))
        // An editable modal hands back what was typed.
        assertEquals("""{"confirm":true,"content":"typed","cancel":false,"errMsg":"showModal:ok"}""",
            pressIn("showModal", """{"content":"typed","editable":true}""", screen.getString(com.syvonix.lib.applet.R.string.fin_applet_confirm)))
    }

    @Test
    fun anActionSheetAnswersTheItemsIndexOrACancel() {
        // The empty item is skipped but keeps its place: "b" is index 2.
        assertEquals("""{"tapIndex":2,"errMsg":"showActionSheet:ok"}""",
            pressIn("showActionSheet", """{"itemList":["a","","b"],"alertText":"Pick"}""", "b"))
        // Pressing the cancel button answers with only errMsg "cancel", not with
        // showActionSheet:ok.
        assertEquals("""{"errMsg":"cancel"}""",
            pressIn("showActionSheet", """{"itemList":["a","b"]}""", screen.getString(com.syvonix.lib.applet.R.string.fin_applet_cancel)))
    }

    /** Calls [name] with [params], presses the view showing [text] in the dialog it opens; returns the answer. */
    private fun pressIn(name: String, params: String, text: String): String {
        // Without this reset, getLatestDialog could return a dialog left over from the previous
        // call, which is already showing.
        ShadowDialog.reset()
        val id = (++ids).toString()
        val view = serviceView(screen)
        bridge(view).invokeHandler(name, params, id)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        viewWithText(dialog.window!!.decorView, text)!!.performClick()
        // Only the last evaluated script is read, so this works only while the answer is the last
        // script the service evaluates.
        waitFor { shadowOf(view).lastEvaluatedJavascript.contains("($id,") }
        return shadowOf(view).lastEvaluatedJavascript.substringAfter("($id,").removeSuffix(")")
    }

    /**
     * The search is depth-first and returns the first TextView whose whole text equals the target.
     */
    private fun viewWithText(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
        else -> null
    }

    companion object {
        const val APP_ID = "dialog_app"
        /**
         * Ids start at 2001 and rise across tests.
         */
        private var ids = 2000

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}
