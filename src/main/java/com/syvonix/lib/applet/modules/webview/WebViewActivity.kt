/*
 * Opens a bare WebView screen from start's intent extras and shows either the supplied html or a
 * url. start packs the extras, onCreate reads them once, and onBackPressed reads the dialog style
 * again at each press.
 */
package com.syvonix.lib.applet.modules.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A plain web page over the applet (privacy documents, complaint and help links): the page at a url,
 * or the html it is given, with its title. With dialogStyle "close" back closes it at once; else
 * back goes through the page's history first.
 */
class WebViewActivity : Activity() {

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_DIALOG_STYLE = "dialogStyle"
        private const val EXTRA_HTML = "htmlStr"

        fun start(
            context: Context,
            url: String,
            title: String?,
            dialogStyle: String? = null,
            htmlStr: String? = null,
            appId: String? = null
        ) {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DIALOG_STYLE, dialogStyle)
                .putExtra(EXTRA_HTML, htmlStr)
                .putExtra("fin_app_id", appId)
            // A non-activity context can only start an activity in a new task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        // With a client set, links followed in the page load in this view rather than being handed
        // to another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val html = intent.getStringExtra(EXTRA_HTML)
        // Non-empty html wins over the url, and it is loaded with no base url.
        if (!html.isNullOrEmpty()) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        } else {
            webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The style must be exactly "close". Any other value, or none, falls back to page history,
        // and an empty history closes the screen.
        if (intent.getStringExtra(EXTRA_DIALOG_STYLE) != "close" && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
