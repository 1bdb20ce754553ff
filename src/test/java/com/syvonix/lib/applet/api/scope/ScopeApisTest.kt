/*
 * Drives the scope APIs through the service bridge and answers the scope dialog by clicking its
 * allow or deny button. send gives each call a rising id. ask optionally waits for a fresh dialog
 * and presses a button. read waits until the service view's last evaluated script is the callback
 * for that id and returns its JSON. Decisions persist within one applet run, which getSetting and
 * openSetting then report. The profile test swaps the process callback and config so a test-local
 * handler serves getUserProfile.
 */
package com.syvonix.lib.applet.api.scope

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler
import com.taltenia.smallapp.customapi.user.ProfileApi
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

/**
 * The scope APIs of an applet started behind the key check, called through the service's bridge,
 * the scope dialog's buttons pressed as the user would.
 */
@RunWith(RobolectricTestRunner::class)
class ScopeApisTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun authorizeAsksOnceAndGetSettingListsTheDecisions() {
        val screen = AppletRun.startReady(APP_ID)
        // Allowing the camera once stores the grant for later calls.
        assertEquals("""{"errMsg":"authorize:ok"}""", ask(screen, "authorize", """{"scope":"scope.camera"}""", R.id.finBtnAllow))
        // Kept: the second call answers without a dialog.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("""{"errMsg":"authorize:ok"}""", ask(screen, "authorize", """{"scope":"scope.camera"}""", null))
        assertSame(dialog, ShadowDialog.getLatestDialog())
        // A denial is kept as well, so the repeated call answers deny with no dialog.
        assertEquals("""{"errMsg":"authorize:fail auth deny"}""", ask(screen, "authorize", """{"scope":"scope.record"}""", R.id.finBtnDeny))
        assertEquals("""{"errMsg":"authorize:fail auth deny"}""", ask(screen, "authorize", """{"scope":"scope.record"}""", null))
        // An unknown scope is refused without any dialog.
        assertEquals("""{"errMsg":"authorize:fail invalid scope"}""", ask(screen, "authorize", """{"scope":"scope.nothing"}""", null))
        // getSetting lists exactly the scopes decided so far: true for allowed and false for
        // denied.
        assertEquals(
            """{"errMsg":"getSetting:ok","authSetting":{"scope.camera":true,"scope.record":false}}""",
            ask(screen, "getSetting", "{}", null)
        )
    }

    @Test
    fun aSwitchTurnedOffInOpenSettingIsWhatGetSettingSays() {
        val screen = AppletRun.startReady(APP_ID)
        ask(screen, "authorize", """{"scope":"scope.camera"}""", R.id.finBtnAllow)
        // openSetting answers only after the settings screen returns, so its id is kept for read
        // later.
        val id = send(screen, "openSetting", "{}")
        var started: ShadowActivity.IntentForResult? = null
        // Started activities are polled until the scope settings screen appears; any other started
        // activity is skipped.
        AppletRun.waitFor {
            started = shadowOf(screen).nextStartedActivityForResult
                ?.takeIf { it.intent.component?.className == AppletScopeSettingActivity::class.java.name }
            started != null
        }
        val intent = started!!.intent
        // The result must come back under this request code.
        assertEquals(1024, started!!.requestCode)
        val settings = Robolectric.buildActivity(AppletScopeSettingActivity::class.java, intent).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.rvScope)!!
        // A RecyclerView lays out rows only after a measure and layout pass. A 480 by 800 size is
        // enough to hold the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val row = list.getChildAt(0)
        // Only scope.camera has been decided, so the first row is the camera scope, identified
        // here by its label.
        assertEquals("摄像头", row.findViewById<TextView>(R.id.tvDesc)!!.text.toString())
        // Clicking the switch turns the camera grant off.
        row.findViewById<CompoundButton>(R.id.scopeSwitch)!!.performClick()
        // Returning RESULT_OK for the same intent lets the waiting openSetting call answer with
        // the new settings.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null)
        assertEquals("""{"errMsg":"openSetting:ok","authSetting":{"scope.camera":false}}""", read(screen, id))
        assertEquals("""{"errMsg":"getSetting:ok","authSetting":{"scope.camera":false}}""", ask(screen, "getSetting", "{}", null))
    }

    @Test
    fun getUserProfileAsksEachTimeAndTheHostAnswers() {
        // The host's handler (named in the config) answers from SmallApp's ProfileApi; SmallApp's
        // own extension API of that name is left out so that the SDK's class serves the call.
        val handed = FinAppProcessClient.callback!!
        FinAppProcessClient.callback = object : FinAppProcessClient.Callback by handed {
            override fun getRegisterExtensionApis(activity: Activity): List<IApi>? =
                handed.getRegisterExtensionApis(activity)?.filter { it !is ProfileApi }
        }
        // The handler class is named in the client config before start and again in the screen's
        // config after start.
        FinAppClient.finAppConfig!!.getUserProfileHandlerClass = ProfileHandler::class.java.name
        val screen = AppletRun.startReady(APP_ID)
        screen.appContext.finAppConfig.getUserProfileHandlerClass = ProfileHandler::class.java.name
        // getUserProfile is not remembered: the deny and the later allow each bring up their own
        // dialog.
        assertEquals("""{"errMsg":"getUserProfile:fail auth deny"}""", ask(screen, "getUserProfile", "{}", R.id.finBtnDeny))
        assertEquals("""{"nickName":"张三","errMsg":"getUserProfile:ok"}""", ask(screen, "getUserProfile", "{}", R.id.finBtnAllow))
    }

    @Test
    fun operateWxDataAnswersTheStoresUserInfoOnceAllowed() {
        // Set before start. The answer's nickName and userId are built from it, so u42 gives "user
        // u42".
        FinAppClient.finAppConfig!!.userId = "u42"
        val screen = AppletRun.startReady(APP_ID)
        val params = """{"data":{"api_name":"webapi_getuserinfo"}}"""
        assertEquals("""{"errMsg":"operateWXData:fail auth deny"}""", ask(screen, "operateWXData", params, R.id.finBtnDeny))
        val answer = JSONObject(ask(screen, "operateWXData", params, R.id.finBtnAllow))
        val userInfo = answer.getJSONObject("data").getJSONObject("userInfo")
        assertEquals("user u42", userInfo.getString("nickName"))
        assertEquals("u42", userInfo.getString("userId"))
        assertEquals("zh-CN", userInfo.getString("language"))
        assertEquals("operateWXData:ok", answer.getString("errMsg"))
    }

    /** The host's user profile, as SmallApp's ProfileApi gives it. */
    class ProfileHandler : IUserProfileHandler {
        /**
         * Runs ProfileApi and adapts its callback. A null success becomes an empty object, a
         * failure passes its JSON text, and a failure with no JSON passes "fail".
         */
        override fun getUserProfileWithAppletInfo(context: Context, appInfo: FinAppInfo, callback: IUserProfileHandler.UserProfileCallback) {
            ProfileApi().invoke("getUserProfile", JSONObject(), object : ICallback {
                override fun onSuccess(result: JSONObject?) = callback.onSuccess(result ?: JSONObject())
                override fun onFail(result: JSONObject?) = callback.onError(result.toString())
                override fun onFail() = callback.onError("fail")
            })
        }
    }

    /**
     * Ids count up from 2001, one per call, so read can match each call's answer.
     */
    private var ids = 2000

    private fun send(screen: FinAppHomeActivity, name: String, params: String): String {
        val id = (++ids).toString()
        AppletRun.bridge(serviceView(screen)).invokeHandler(name, params, id)
        return id
    }

    private fun read(screen: FinAppHomeActivity, id: String): String {
        val view = serviceView(screen)
        // The id is matched together with its following comma. "(2001," picks this call's answer
        // and not one whose id merely starts with the same digits, such as 20011.
        AppletRun.waitFor { shadowOf(view).lastEvaluatedJavascript?.contains("($id,") == true }
        // Drops everything up to and including the id and comma, plus the closing parenthesis,
        // leaving the JSON.
        return shadowOf(view).lastEvaluatedJavascript.substringAfter("($id,").removeSuffix(")")
    }

    /** Calls [name]; with [button], waits for the scope dialog and presses that button. */
    private fun ask(screen: FinAppHomeActivity, name: String, params: String, button: Int?): String {
        // Remembered so that a fresh dialog can be told apart from one left over from an earlier
        // call.
        val before: Dialog? = ShadowDialog.getLatestDialog()
        val id = send(screen, name, params)
        if (button != null) {
            // Waits for a dialog that is showing and is not the earlier one.
            AppletRun.waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
            ShadowDialog.getLatestDialog().findViewById<View>(button)!!.performClick()
        }
        return read(screen, id)
    }

    companion object {
        const val APP_ID = "scope_app"

        private val FILES = mapOf(
            "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
            "app-config.json" to """{"pages": ["pages/home/index"]}""",
            "pages/home/index.html" to "<html>home</html>"
        )

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, FILES)
        }
    }
}
