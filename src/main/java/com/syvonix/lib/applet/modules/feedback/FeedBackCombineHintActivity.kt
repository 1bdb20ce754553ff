/*
 * Feedback hint screen that inflates a fixed layout and sets only its navigation bar title in
 * code. start passes the app id under "fin_app_id", the same key the other feedback launchers use.
 * onCreate applies theme and orientation, inflates the layout, then calls initStatusBar and
 * initView in that order.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.IntentBuilder
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

class FeedBackCombineHintActivity : BaseFeedBackActivity() {

    companion object CombineHintLauncher {
        /**
         * appId may be null and is passed to the intent builder unchanged.
         */
        fun start(context: Context, appId: String?) {
            val intent = IntentBuilder.createIntent(
                context,
                FeedBackCombineHintActivity::class.java,
                arrayOf("fin_app_id" to appId)
            )
            context.startActivity(intent)
        }
    }

    /**
     * Assigned in initView during onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var navigationBar: NavigationBar

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        navigationBar.setTitle(getString(R.string.fin_applet_fdbk_report_combine_hint_title))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_combine_hint)
        initStatusBar()
        initView()
    }
}
