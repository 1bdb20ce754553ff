/*
 * Fills the auth notice title and text of AppletScopeDialog from an AuthInfo, posting all view
 * work to the main-thread handler whatever thread delivers it. A missing title falls back to a
 * default string. Empty copy writing hands the notice to setAuthInfoWithDefault with the custom
 * doc values instead. Otherwise the copy writing becomes a spannable, where the first occurrence
 * of the doc name links to a web page and the first occurrence of the complaint string opens the
 * feedback page. Both links are colored from the dialog's link config for dark or light mode.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import com.syvonix.lib.applet.utils.MainThreadHandler

/**
 * customDocName and customDocUrl are used when the notice falls back to defaults, and they also
 * feed the combined doc name and URL below.
 */
internal class AppletScopeDialogAuthInfoCallback(private val dialog: AppletScopeDialog,
                                                 private val customDocName: String?,
                                                 private val customDocUrl: String?) :
    IAuthInfoHandler.IAuthInfoCallback {
    override fun authInfoCallback(authInfo: IAuthInfoHandler.AuthInfo) {
        MainThreadHandler.getHandler().post(object : Runnable {
            override fun run() {
                val title = authInfo.title
                val copyWriting = authInfo.copyWriting
                // A null or empty title shows the default third-party user info title instead.
                if (title != null && title.isNotEmpty()) {
                    dialog.findViewById<TextView>(R.id.finTvAuthNoticeTitle).text = title
                } else {
                    dialog.findViewById<TextView>(R.id.finTvAuthNoticeTitle).setText(R.string.fin_applet_third_userinfo_auth)
                }
                // Returns early, so no spans are built and setAuthInfoWithDefault fills the notice
                // text.
                if (copyWriting == null || copyWriting.isEmpty()) {
                    dialog.setAuthInfoWithDefault(customDocName, customDocUrl)
                    return
                }
                // Later checks treat an empty docName or docUrl as "no doc link".
                val docName = AppletTextUtils.orDefault(authInfo.docName, AppletTextUtils.orEmpty(customDocName))
                val docUrl = AppletTextUtils.orDefault(authInfo.docUrl, AppletTextUtils.orEmpty(customDocUrl))
                val complain = dialog.context.getString(R.string.fin_applet_complaint)
                // An empty docName is given -1 directly, because indexOf("") returns 0 and would
                // otherwise mark a zero-length match at the start.
                val index = if (docName.isEmpty()) {
                    -1
                } else {
                    copyWriting.indexOf(docName)
                }
                val complainIndex = copyWriting.indexOf(complain)
                val spannable = SpannableStringBuilder(copyWriting)
                // The doc link needs a non-empty name, a match in the text and a non-empty URL.
                // For example, "Read the Guide" with docName "Guide" gives index 9 and spans 9 to
                // 14.
                if (docName.isNotEmpty()
                    && index != -1 && docUrl.isNotEmpty()
                ) {
                    val linkSpan1 =
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                WebViewActivity.start(
                                    dialog.context,
                                    docUrl,
                                    docName,
                                    dialogStyle = "default",
                                    appId = dialog.appContext.appId
                                )
                            }

                            // Sets only the color and does not call super, so the default link
                            // underline and link color are replaced by the config colors.
                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = if (dialog.systemDarkMode)
                                    dialog.authViewConfig.linkDarkColor else dialog.authViewConfig.linkLightColor
                            }
                        }
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the match out
                    // of the link.
                    spannable.setSpan(linkSpan1, index, index + docName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // The complaint link is applied on its own, whether or not the doc link was set,
                // and only at the string's first occurrence.
                if (complainIndex != -1) {
                    val complainSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            MoreMenuHelper.goToFeedbackPage(dialog.activity)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = if (dialog.systemDarkMode) dialog.authViewConfig.linkDarkColor
                            else dialog.authViewConfig.linkLightColor
                        }
                    }
                    spannable.setSpan(
                        complainSpan,
                        complainIndex,
                        complainIndex + complain.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                // LinkMovementMethod is what lets the ClickableSpans in the text receive taps.
                dialog.findViewById<TextView>(R.id.finTvAuthNotice).movementMethod = LinkMovementMethod.getInstance()
                dialog.findViewById<TextView>(R.id.finTvAuthNotice).text = spannable
            }
        })
    }
}
