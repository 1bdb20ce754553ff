/*
 * Click listeners for the feedback screen's two entries. Each opens the question-type list for its
 * category, "dysfunction" or "complaint", with the applet id, then locks the tapped view for a
 * while so a double tap doesn't open the list twice.
 */
package com.syvonix.lib.applet.modules.feedback

import android.view.View

/**
 * The "function error" entry: opens the dysfunction question types; the view takes no taps for
 * [delayMillis] after one.
 */
class FunctionErrorClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: FeedBackAppletActivity,
    private val appId: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Turned off before the screen starts, so a second tap in the same moment does nothing.
        view.isClickable = false
        FeedBackTypeListActivity.start(activity, "dysfunction", appId)
        // Clickability returns after delayMillis through a post on the view, and the listener
        // itself stays set.
        view.postDelayed({ view.isClickable = true }, delayMillis)
    }
}

/**
 * The "complaint and report" entry: opens the complaint question types; the view takes no taps
 * for [delayMillis] after one.
 */
class ReportClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val activity: FeedBackAppletActivity,
    private val appId: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The same lock as the dysfunction entry, around the complaint list.
        view.isClickable = false
        FeedBackTypeListActivity.start(activity, "complaint", appId)
        view.postDelayed({ view.isClickable = true }, delayMillis)
    }
}
