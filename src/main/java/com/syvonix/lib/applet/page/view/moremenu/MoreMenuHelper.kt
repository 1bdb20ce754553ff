package com.syvonix.lib.applet.page.view.moremenu

import android.content.Intent
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The actions of the applet screen's "more" menu that other screens also offer.
 */
object MoreMenuHelper {

    /**
     * Opens the feedback and complaint page for the screen's applet (the feedback module's
     * FeedBackAppletActivity, which reads the applet id under its own name and "fin_app_id").
     */
    fun goToFeedbackPage(activity: FinAppHomeActivity) {
        val appId = activity.getAppId()
        activity.startActivity(
            Intent().setClassName(activity, "com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity")
                .putExtra("FeedBackAppletActivity", appId)
                .putExtra("fin_app_id", appId)
        )
    }
}
