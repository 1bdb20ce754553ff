/*
 * Walks the feedback flow one activity at a time. A feedback button event from the service view
 * opens the feedback home, which leads to the question type list, then the submit screen, then the
 * success screen. Robolectric does not start activities on its own, so next() takes each recorded
 * start intent, checks its class and builds that activity from it. The order of next() calls must
 * therefore follow the order in which the screens start. The class's store fixture records what
 * the feedback request sent, and the test reads it back.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.StoreFixture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The feedback screens, opened from an applet started behind the key check: the
 * question types, the submit screen's text rules, the feedback reaching the stand-in store.
 */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun aDysfunctionReportIsRefusedWhenShortAndSentToTheStoreOtherwise() {
        val screen = AppletRun.startReady(APP_ID)
        // The page's open-type "feedback" button, as the framework calls it.
        AppletRun.bridge(AppletRun.serviceView(screen)).invokeHandler("buttonOpenTypeEvent", """{"method":"feedback"}""", "5")
        // Idling the main looper lets any work queued by the handler run before the start intent
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val home = next(FeedBackAppletActivity::class.java)

        home.findViewById<View>(R.id.ll_function_error).performClick()
        val types = next(FeedBackTypeListActivity::class.java)
        val list = types.findViewById<RecyclerView>(R.id.rv_question_types)
        // Zero specs mean UNSPECIFIED in both directions; the 4000 px tall layout that follows
        // then makes every row.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        // Eight question types are offered, and the third one, at index 2, is the app-stuck type.
        assertEquals(8, list.adapter!!.itemCount)
        assertEquals(types.getString(R.string.fin_applet_fdbk_type_app_stuck), (list.getChildAt(2) as TextView).text)
        list.getChildAt(2).performClick()

        val submit = next(FeedBackSubmitActivity::class.java)
        val content = submit.findViewById<EditText>(R.id.et_content)
        val button = submit.findViewById<View>(R.id.btnSubmit)
        // A dysfunction report needs at least 10 characters.
        content.setText("too short")
        // too short has 9 characters, one under the limit, so the submit is refused with a toast
        // and nothing is sent.
        button.performClick()
        assertEquals(submit.getString(R.string.fin_applet_fdbk_report_description_not_less_than_10_words), toastText())
        assertTrue(store.server.feedbacks().isEmpty())

        content.setText("The page freezes after login")
        // The contact is sent with the report exactly as entered.
        submit.findViewById<EditText>(R.id.et_contact).setText("me@example.com")
        button.performClick()
        // Sending does not finish within performClick, so the start of the success screen is taken
        // as the sign that the request is done.
        AppletRun.waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val sent = store.server.feedbacks().single()
        // The chosen list entry maps to questionType dysfunction and questionTypeSub APP_STUCK.
        assertEquals("dysfunction", sent.get("questionType").asString)
        assertEquals("APP_STUCK", sent.get("questionTypeSub").asString)
        assertEquals("The page freezes after login", sent.get("content").asString)
        assertEquals(APP_ID, sent.get("appId").asString)
        assertEquals("me@example.com", sent.get("contact").asString)

        val done = next(FeedBackSubmitSuccessActivity::class.java)
        assertEquals(done.getString(R.string.fin_applet_fdbk_report_has_been_submitted),
            done.findViewById<TextView>(R.id.tv_submit_success_title).text)
        // The feedback screens behind the success screen are closed.
        assertTrue(submit.isFinishing && types.isFinishing && home.isFinishing)
    }

    /**
     * Reads the latest toast through toast_text in its custom view, because the toast carries a
     * view rather than plain text.
     */
    private fun toastText(): String =
        ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text.toString()

    /** The screen just started, which must be a [cls]. */
    private fun <T : Activity> next(cls: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so each call moves on to the
        // following start.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // setup drives the activity through create, start and resume, so its views exist before
        // they are looked up.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    companion object {
        const val APP_ID = "feedback_app"
        /**
         * Set once per class by startStore before any test runs; its server collects the feedback
         * posts.
         */
        private lateinit var store: StoreFixture

        @BeforeClass
        @JvmStatic
        fun startStore() {
            store = AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}
