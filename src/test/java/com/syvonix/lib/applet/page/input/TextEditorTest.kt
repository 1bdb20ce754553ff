/*
 * Drives a page's native text inputs end to end. Bridge calls from the page create, update, show
 * and remove inputs, and the keyboard height provider is fed chosen heights. RecordingWebView
 * records every script the engines evaluate, and assertions look for substrings of the events and
 * callbacks the page would receive. Since delivery is asynchronous, each expectation waits with
 * waitFor first. One test covers a single-line input with an accessory; the other covers a text
 * area with its confirm bar and an ID-card input typed on the screen's own keyboard.
 */
package com.syvonix.lib.applet.page.input

import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.systemWebView
import com.syvonix.lib.applet.AppletRun.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A page's native input in an applet run behind the key check: made and focused by the page's
 * showKeyboard, typed into, confirmed, its keyboard accessory shown with the keyboard and the
 * keyboard dismissed by a drag outside the accessory; the page's events read from every script the
 * engines evaluated. The system keyboard's height is what the page's keyboard monitor reports.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class TextEditorTest {

    @Before
    fun startAppletProcess() {
        AppletRun.startAppletProcess()
        // The recorded scripts are static and shared across tests, so they are cleared first;
        // otherwise a match left by an earlier test would satisfy sent().
        RecordingWebView.scripts.clear()
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun anInputFocusedTypedConfirmedAndItsAccessoryDismissedByATouchOutside() {
        val screen = AppletRun.startReady(APP_ID)
        val core = screen.finAppletContainer.currentPage()!!.pageCore
        bridge(systemWebView(core)).invokeHandler(
            "showKeyboard",
            """{"inputId":7,"style":{"left":10,"top":100,"width":200,"height":40},"maxLength":5,"confirmType":"send","confirmHold":true,"data":"d1","keyboardAccessory":{"style":{"height":"50"}}}""",
            "71"
        )
        waitFor { sent("(71,") }
        assertTrue(sent("(71,{\"errMsg\":\"showKeyboard:ok\",\"inputId\":7})"))
        // The input made by showKeyboard is the text editor layer's first child; with one input in
        // the test, index 0 is that input.
        val editText = core.textEditorManager.layout.getChildAt(0) as TextEditorEditText
        assertTrue(editText.hasFocus())
        // Soft input visibility is read from the shadow InputMethodManager, because no real
        // keyboard appears under Robolectric.
        val imm = shadowOf(screen.getSystemService(InputMethodManager::class.java))
        assertTrue(imm.isSoftInputVisible)

        // The keyboard comes up: the page learns its height, the accessory shows above it.
        keyboard(core, 800)
        // The accessory stays hidden until a positive height is reported; the page is then told
        // exactly the reported 800.
        waitFor { sent("custom_event_onKeyboardShow") }
        val accessory = core.getKeyboardAccessoryItem(7)!!
        assertEquals(View.VISIBLE, accessory.visibility)
        assertEquals(View.VISIBLE, core.keyboardAccessoryManager.layout.visibility)
        assertTrue(sent("'custom_event_onkeyboardheightchange',{\"inputId\":7,\"height\":800,"))

        // Typed text reaches the page with the input's data; past maxLength it is cut.
        editText.text.append("hello!")
        // Six characters are appended, but maxLength 5 keeps "hello", so the cursor the page
        // receives is 5.
        assertEquals("hello", editText.text.toString())
        waitFor { sent("'custom_event_setKeyboardValue',{\"inputId\":7,\"value\":\"hello\",\"cursor\":5,\"isTongceng\":false,\"data\":\"d1\"},") }
        // confirmType "send" corresponds to IME_ACTION_SEND; with confirmHold true the confirm
        // leaves focus on the input, as the next check shows.
        editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitFor { sent("'custom_event_onKeyboardConfirm',{\"inputId\":7,\"value\":\"hello\",\"cursor\":5}") }
        assertTrue(editText.hasFocus())

        // A drag outside the accessory hides the keyboard; once it is gone the input blurs.
        val layer = core.keyboardAccessoryManager.layout
        // The drag starts at y 100 on the accessory layer and moves down 100 pixels; that move is
        // what hides the soft input.
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 100f, 0))
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50f, 200f, 0))
        assertFalse(imm.isSoftInputVisible)
        // The input blurs only once the monitor reports height 0, so until this call it still has
        // focus.
        keyboard(core, 0)
        waitFor { sent("custom_event_onKeyboardComplete") }
        assertFalse(editText.hasFocus())
        assertEquals(View.GONE, accessory.visibility)
        assertEquals(View.GONE, layer.visibility)
        // The zero-height event also carries the input's last cursor and value, 5 and "hello".
        waitFor { sent("'custom_event_onkeyboardheightchange',{\"inputId\":7,\"height\":0,\"cursor\":5,\"value\":\"hello\"}") }
    }

    @Test
    fun aTextAreaUpdatedConfirmedByItsBarAndRemovedAndAnIdCardInputTypedOnItsKeyboard() {
        val screen = AppletRun.startReady(APP_ID)
        val core = screen.finAppletContainer.currentPage()!!.pageCore
        val pageBridge = bridge(systemWebView(core))
        // Inserted without focus; an update sets its value and focuses it.
        pageBridge.invokeHandler("insertTextArea", """{"inputId":8,"style":{"width":200,"height":80},"defaultValue":"a"}""", "81")
        // Unlike showKeyboard, insertTextArea creates the input without focusing it.
        waitFor { sent("(81,{\"errMsg\":\"insertTextArea:ok\",\"inputId\":8})") }
        val area = core.textEditorManager.layout.getChildAt(0) as TextEditorEditText
        assertFalse(area.hasFocus())
        pageBridge.invokeHandler("updateTextArea", """{"inputId":8,"value":"line1\nline2","focus":true}""", "82")
        waitFor { sent("(82,{\"errMsg\":\"updateTextArea:ok\",\"inputId\":8})") }
        assertTrue(area.hasFocus())
        assertEquals("line1\nline2", area.text.toString())
        // A value set by the page is not sent back to it.
        assertFalse(sent("line2\",\"cursor\""))
        // An inputId with no input behind it is answered as a failure that carries no inputId.
        pageBridge.invokeHandler("updateTextArea", """{"inputId":99,"value":"x"}""", "83")
        waitFor { sent("(83,{\"errMsg\":\"updateTextArea:fail\"})") }

        // With no accessory the confirm bar shows above the keyboard; its button confirms and blurs.
        keyboard(core, 600)
        // With no keyboardAccessory given, the confirm bar is what appears once the 600-pixel
        // keyboard is reported.
        waitFor { sent("'custom_event_onKeyboardShow',{\"inputId\":8,") }
        assertEquals(View.VISIBLE, core.textAreaConfirmBar.visibility)
        (core.textAreaConfirmBar as android.view.ViewGroup).getChildAt(0).performClick()
        // The bar's first child is clicked as its confirm button; a single click both confirms and
        // blurs, so onKeyboardComplete follows onKeyboardConfirm.
        waitFor { sent("'custom_event_onKeyboardConfirm',{\"inputId\":8,\"value\":\"line1\\nline2\"") }
        waitFor { sent("'custom_event_onKeyboardComplete',{\"inputId\":8,") }
        assertFalse(area.hasFocus())
        assertEquals(View.GONE, core.textAreaConfirmBar.visibility)
        pageBridge.invokeHandler("removeTextArea", """{"inputId":8}""", "84")
        waitFor { sent("(84,{\"errMsg\":\"removeTextArea:ok\",\"inputId\":8})") }
        // Removing the only input leaves the editor layer with no children.
        assertEquals(0, core.textEditorManager.layout.childCount)

        // An ID-card input types on the screen's own keyboard, which reports its height as shown.
        pageBridge.invokeHandler("showKeyboard", """{"inputId":9,"type":"idcard","style":{"width":200,"height":40}}""", "85")
        // An "idcard" type brings up the screen's own keyboard rather than the system one.
        waitFor { sent("'custom_event_onKeyboardShow',{\"inputId\":9,") }
        val idKeyboard = screen.finAppletContainer.getIDKeyboard()
        assertEquals(View.VISIBLE, idKeyboard.visibility)
        // Keys are gathered row by row from the keyboard's children and indexed by label; if a
        // label repeated, only the last button with it would be kept.
        val keys = (0 until idKeyboard.childCount).flatMap { row ->
            (idKeyboard.getChildAt(row) as android.view.ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) as android.widget.Button } }
        }.associateBy { it.text.toString() }
        keys.getValue("1").performClick()
        keys.getValue("X").performClick()
        // Pressing "1" and then "X" builds the value "1X" the page receives.
        waitFor { sent("'custom_event_setKeyboardValue',{\"inputId\":9,\"value\":\"1X\"") }
        // hideKeyboard hides the screen's keyboard and ends the input, which the page learns
        // through onKeyboardComplete.
        pageBridge.invokeHandler("hideKeyboard", """{"inputId":9}""", "86")
        waitFor { sent("'custom_event_onKeyboardComplete',{\"inputId\":9,") }
        assertEquals(View.GONE, idKeyboard.visibility)
    }

    /** The page's keyboard monitor measures a keyboard [height] pixels tall. */
    private fun keyboard(core: com.syvonix.lib.applet.page.PageView2, height: Int) =
        core.keyboardHeightProvider.dispatchChange(height, core.resources.configuration.orientation, height > 0)

    /**
     * A plain substring search over every recorded script, so a match can come from any earlier
     * evaluation in the same test.
     */
    private fun sent(text: String) = RecordingWebView.scripts.any { it.contains(text) }

    companion object {
        const val APP_ID = "text_editor_app"

        @BeforeClass
        @JvmStatic
        fun storeApplet() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}
