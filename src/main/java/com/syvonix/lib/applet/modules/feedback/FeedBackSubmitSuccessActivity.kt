/*
 * Confirmation screen shown after feedback is submitted. start passes the question type under
 * "QUESTION_TYPE" and the app id under "fin_app_id". initView picks the title and detail strings
 * from the type: "complaint" shows the complaint texts, and any other value shows the generic
 * submitted texts. onCreate configures theme and orientation before inflating, then sets up the
 * status bar and views.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.IntentBuilder
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

class FeedBackSubmitSuccessActivity : BaseFeedBackActivity() {

    companion object SubmitSuccessLauncher {

        fun start(context: Context, type: String, appId: String) {
            val intent = IntentBuilder.createIntent(
                context,
                FeedBackSubmitSuccessActivity::class.java,
                arrayOf(
                    "QUESTION_TYPE" to type,
                    "fin_app_id" to appId,
                ),
            )
            context.startActivity(intent)
        }
    }

    private fun initView() {
        val navigationBar = findViewById<NavigationBar>(R.id.navigationBar)
        val titleTipTv = findViewById<TextView>(R.id.tv_submit_success_title)
        val detailTipTv = findViewById<TextView>(R.id.tv_submit_success_desc)
        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        // A missing type becomes an empty string, which falls into the generic branch below.
        val questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        // The exact string "complaint" is the only value that selects the complaint texts; for
        // example, "proSuggestion" shows the submitted texts.
        if (questionType == "complaint") {
            titleTipTv.text = getString(R.string.fin_applet_fdbk_report_complaint_successful)
            detailTipTv.text = getString(R.string.fin_applet_fdbk_report_complaint_successful_detail)
        } else {
            titleTipTv.text = getString(R.string.fin_applet_fdbk_report_has_been_submitted)
            detailTipTv.text = getString(R.string.fin_applet_fdbk_report_has_been_submitted_detail)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        // The layout must be inflated before initView, whose findViewById calls depend on it.
        setContentView(R.layout.fin_applet_activity_feedback_submit_success)
        initStatusBar()
        initView()
    }
}
