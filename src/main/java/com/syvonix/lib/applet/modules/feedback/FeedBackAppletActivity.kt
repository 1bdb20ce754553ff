/*
 * Feedback menu screen offering function-error, suggestion and report entries for one applet.
 * start passes the app id under two extra keys. This screen reads the "FeedBackAppletActivity"
 * key, while "fin_app_id" is the key the other feedback launchers also use. Each entry's listener
 * gets the same id and a 500 ms delay, and the suggestion listener opens the submit screen.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.os.Bundle
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.IntentBuilder
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

class FeedBackAppletActivity : BaseFeedBackActivity() {

    companion object FeedBackAppletLauncher {

        fun start(context: Context, appId: String) {
            val intent = IntentBuilder.createIntent(
                context,
                FeedBackAppletActivity::class.java,
                arrayOf(
                    "FeedBackAppletActivity" to appId,
                    "fin_app_id" to appId
                )
            )
            context.startActivity(intent)
        }
    }

    private lateinit var navigationBar: NavigationBar
    private lateinit var functionErrorView: View
    private lateinit var suggestionView: View
    private lateinit var reportView: View

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))

        functionErrorView = findViewById(R.id.ll_function_error)
        suggestionView = findViewById(R.id.ll_suggestion)
        reportView = findViewById(R.id.ll_report)

        // A missing extra becomes an empty string, so every listener receives a non-null id.
        val intentAppId = intent.getStringExtra("FeedBackAppletActivity") ?: ""
        functionErrorView.setOnClickListener(
            FunctionErrorClickListener(
                functionErrorView,
                500,
                this,
                intentAppId
            )
        )
        suggestionView.setOnClickListener(SuggestionClickListener(suggestionView, 500, this, intentAppId))
        reportView.setOnClickListener(ReportClickListener(reportView, 500, this, intentAppId))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme and orientation are configured before setContentView. initView runs last because
        // its findViewById calls need the inflated layout.
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_applet)
        initStatusBar()
        initView()
    }

    /**
     * Disables the tapped view and opens the submit screen with type "proSuggestion". It
     * re-enables the view after delayMillis, so rapid double taps within that window cannot open
     * two submit screens.
     */
    class SuggestionClickListener(
        private val view: View,
        private val delayMillis: Long,
        private val activity: FeedBackAppletActivity,
        private val appId: String
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.isClickable = false
            FeedBackSubmitActivity.start(
                activity, "proSuggestion", appId
            )
            view.postDelayed({ view.isClickable = true }, delayMillis)
        }
    }
}
