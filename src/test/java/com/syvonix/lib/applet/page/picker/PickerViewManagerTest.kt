/*
 * Opens native picker dialogs from page calls and checks the value each callback returns. open()
 * sends the bridge call and waits for a newly shown dialog. The test then reads or sets the
 * LinkagePickerView's column positions before confirming or cancelling, and answers are read from
 * recorded scripts by callback id. Positions are per-column indices into the values the range
 * allows, so the expected numbers below are offsets, not the values themselves.
 */
package com.syvonix.lib.applet.page.picker

import android.app.Dialog
import android.widget.Button
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.systemWebView
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * A page's native pickers, opened by the page's picker calls in an applet run behind the key
 * check: chosen (the value reaching the page's callback) and cancelled.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PickerViewManagerTest {

    @Before
    fun startAppletProcess() {
        AppletRun.startAppletProcess()
        RecordingWebView.scripts.clear()
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun aDatePickerChosenWithinItsRangeAndCancelled() {
        val screen = AppletRun.startReady(APP_ID)
        // The current date lies after the range: the picker opens at the range's end.
        val picker = open(screen, "showDatePickerView", """{"mode":"date","range":{"start":"2019-11-20","end":"2020-02-10"},"current":"2021-01-01"}""", "51")
        // The current value lies past the end, so the end is chosen. The range spans two years, so
        // the end's year is index 1. That year allows two months, so its month is index 1, and day
        // 10 is index 9.
        assertEquals(listOf(1, 1, 9), picker.getSelectedPositions().toList())
        // Year index 0 is the start year, whose months begin at the start month, so month index 1
        // is the month after it. That month starts at day 1, so day index 3 is day 4.
        picker.setSelectedPositions(intArrayOf(0, 1, 3))
        confirm("51")
        // Each part of the chosen date is zero-padded to two digits in the answer.
        assertEquals("""{"errMsg":"showDatePickerView:ok","value":"2019-12-04"}""", answerOf("51"))

        // Months only, then cancelled.
        val months = open(screen, "showDatePickerView", """{"mode":"date","fields":"month","range":{"start":"2019-11","end":"2020-02"},"current":"2020-01"}""", "52")
        // Only year and month columns are shown; the current value falls in the second year at its
        // first allowed month, giving 1 and 0.
        assertEquals(listOf(1, 0), months.getSelectedPositions().toList())
        // The cancel button answers the call as a failure ending in "cancel".
        button(R.id.btnCancel).performClick()
        waitFor { answered("52") }
        assertEquals("""{"errMsg":"showDatePickerView:fail cancel"}""", answerOf("52"))

        // A month-only start and a current day in that month: the picker opens on that day.
        val day = open(screen, "showDatePickerView", """{"mode":"date","range":{"start":"2020-05","end":"2020-06-30"},"current":"2020-05-10"}""", "54")
        // A start with no day allows the whole start month, so day 10 is index 9, counted from day
        // 1 rather than from a start day.
        assertEquals(listOf(0, 0, 9), day.getSelectedPositions().toList())
        confirm("54")
        assertEquals("""{"errMsg":"showDatePickerView:ok","value":"2020-05-10"}""", answerOf("54"))

        // A time in its range: units dropped and padded.
        val time = open(screen, "showDatePickerView", """{"mode":"time","range":{"start":"08:30","end":"18:00"},"current":"09:05"}""", "53")
        // Hours run from 8, so 9 is index 1; hour 9 is not the start hour, so its minutes begin at
        // 0 and 5 is index 5.
        assertEquals(listOf(1, 5), time.getSelectedPositions().toList())
        // Hour index 0 is the start hour, whose minutes begin at 30, so minute index 2 gives 32,
        // sent padded as "08:32".
        time.setSelectedPositions(intArrayOf(0, 2))
        confirm("53")
        assertEquals("""{"errMsg":"showDatePickerView:ok","value":"08:32"}""", answerOf("53"))
    }

    @Test
    fun aMultiColumnPickerChosenAndCancelled() {
        val screen = AppletRun.startReady(APP_ID)
        val array = """[["a","b"],["x","y","z"],["1","2"]]"""
        val picker = open(screen, "showMultiPickerView", """{"array":$array,"current":[1,2,0]}""", "61")
        assertEquals(listOf(1, 2, 0), picker.getSelectedPositions().toList())
        picker.setSelectedPositions(intArrayOf(0, 1, 1))
        confirm("61")
        // A multi-column answer is the list of chosen indices, not the column strings.
        assertEquals("""{"errMsg":"showMultiPickerView:ok","value":[0,1,1]}""", answerOf("61"))

        open(screen, "showMultiPickerView", """{"array":$array,"current":[0,0,0]}""", "62")
        // Cancelling the dialog itself, not through its button, gives the same failed cancel
        // answer.
        ShadowDialog.getLatestDialog().cancel()
        waitFor { answered("62") }
        assertEquals("""{"errMsg":"showMultiPickerView:fail cancel"}""", answerOf("62"))

        // One column: the chosen index.
        open(screen, "showPickerView", """{"array":["p","q","r"],"current":2}""", "63")
        confirm("63")
        // A single-column picker answers with a bare index.
        assertEquals("""{"errMsg":"showPickerView:ok","value":2}""", answerOf("63"))
    }

    private fun open(screen: FinAppHomeActivity, event: String, params: String, callbackId: String): LinkagePickerView {
        // The previous dialog is kept so that the wait accepts only a dialog that is new and
        // showing; getLatestDialog still returns a dialog after it closes, as confirm() relies on.
        val before = ShadowDialog.getLatestDialog()
        bridge(systemWebView(screen.finAppletContainer.currentPage()!!)).invokeHandler(event, params, callbackId)
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog().findViewById(R.id.lpv)
    }

    private fun button(id: Int): Button = (ShadowDialog.getLatestDialog() as Dialog).findViewById(id)

    private fun confirm(callbackId: String) {
        button(R.id.btnConfirm).performClick()
        waitFor { answered(callbackId) }
        // Once confirmed, the dialog must no longer be showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    private fun answered(callbackId: String) = RecordingWebView.scripts.any { it.contains("($callbackId,") }

    /**
     * The first script containing "(id," holds the callback; the JSON is what follows that marker,
     * with the final parenthesis dropped.
     */
    private fun answerOf(callbackId: String) =
        RecordingWebView.scripts.first { it.contains("($callbackId,") }.substringAfter("($callbackId,").removeSuffix(")")

    companion object {
        const val APP_ID = "picker_app"

        @BeforeClass
        @JvmStatic
        fun storeApplet() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}
