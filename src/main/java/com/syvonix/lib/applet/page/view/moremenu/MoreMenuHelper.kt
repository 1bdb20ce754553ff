/*
 * Runs the menu actions that need only the screen: opening feedback with or without a host
 * callback, asking the applet's service what to share, and pinning a desktop shortcut.
 * feedbackCallback is the only shared state. Each feedback opening sets it before the page starts,
 * so the page finds the callback of the latest opening.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import com.syvonix.lib.applet.api.dialog.AidlFeedbackCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity
import com.syvonix.lib.applet.modules.shortcut.dialog.ShortcutHintDialog
import org.json.JSONObject

/**
 * The actions of the applet screen's "more" menu that other screens also offer.
 */
object MoreMenuHelper {

    /**
     * Where the feedback that a feedback button opened ends (its result goes to the host); null
     * when the page was opened from a menu.
     */
    var feedbackCallback: AidlFeedbackCallback? = null
        /**
         * It is set only through the two goToFeedbackPage calls.
         */
        private set

    /**
     * Opens the feedback and complaint page for the screen's applet (the feedback module's
     * FeedBackAppletActivity, which reads the applet id under its own name and "fin_app_id").
     */
    fun goToFeedbackPage(activity: FinAppHomeActivity) {
        // Cleared so that a callback left over from an earlier button does not receive the result
        // of a menu opening.
        feedbackCallback = null
        FeedBackAppletActivity.start(activity, activity.getAppId())
    }

    /** Opens the feedback page for a feedback button: the page's result goes to [callback]. */
    fun goToFeedbackPage(activity: FinAppHomeActivity, callback: AidlFeedbackCallback?) {
        feedbackCallback = callback
        FeedBackAppletActivity.start(activity, activity.getAppId())
    }

    /**
     * Forwards (shares) the applet: the service is told "onShareAppMessage" for the page
     * [webViewId] (null: the top page) with where the forward came [from] ("menu" or "button"),
     * the button [target] and the url of the page's web view [webViewUrl]; the applet answers by
     * calling shareAppMessage with what it shares.
     */
    fun invokeForwardMenuAction(
        activity: FinAppHomeActivity, webViewId: Int?, webViewUrl: String?, target: JSONObject?, from: String
    ) {
        val page = activity.getCurrentPage()
        // For example, "menu" on the page "pages/index" gives
        // {"from":"menu","path":"pages/index"}. webViewUrl and target are added only when given,
        // and with no page the path is empty.
        val params = JSONObject().put("from", from).put("path", page?.pagePath.orEmpty())
        webViewUrl?.let { params.put("webViewUrl", it) }
        target?.let { params.put("target", it) }
        // The id falls back from the given one to the top page's id, then to 0.
        activity.notifyServiceSubscribeHandler("onShareAppMessage", params.toString(), webViewId ?: page?.webViewId ?: 0)
    }

    /**
     * Adds the applet to the desktop: a pinned shortcut that opens the host app with the applet's
     * id when the launcher takes one; else the hint how to allow it ([ShortcutHintDialog]).
     */
    fun addToDesktop(activity: FinAppHomeActivity) {
        val info = activity.mFinAppInfo
        val shortcuts = activity.getSystemService(ShortcutManager::class.java)
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        // If any piece is missing (no shortcut service, no launch intent for the host, or a
        // launcher that cannot pin), the hint dialog shows right away.
        if (shortcuts == null || launch == null || !shortcuts.isRequestPinShortcutSupported) {
            ShortcutHintDialog(activity, info).show()
            return
        }
        // The applet id is used as the shortcut id, so repeated requests for one applet name the
        // same shortcut. The label falls back to the id when the title is null or empty.
        val shortcut = ShortcutInfo.Builder(activity, info.appId)
            .setShortLabel(info.appTitle.orEmpty().ifEmpty { info.appId })
            .setIcon(Icon.createWithResource(activity, activity.applicationInfo.icon))
            .setIntent(launch.setAction(Intent.ACTION_VIEW).putExtra("fin_app_id", info.appId))
            .build()
        // A false result from requestPinShortcut means the request was not sent, so the hint
        // dialog shows instead.
        if (!shortcuts.requestPinShortcut(shortcut, null)) {
            ShortcutHintDialog(activity, info).show()
        }
    }
}
