/*
 * Returns one of two IWebView implementations depending on whether TBS is ready, passing the
 * FinAppConfig only to WebViewWrapper; both get their context through wrapConfigContext.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.syvonix.lib.applet.client.FinAppConfig

internal class WebViewFactory {

    companion object {

        fun createWebView(context: Context, isTbsReady: Boolean, config: FinAppConfig?): IWebView {
            return if (isTbsReady) {
                TbsWebViewImpl(wrapConfigContext(context))
            } else {
                WebViewWrapper(wrapConfigContext(context), config)
            }
        }

        // On API 21-22 the WebView is created with a fresh configuration context
        private fun wrapConfigContext(context: Context): Context {
            // The range is inclusive, so API 21 and 22 get the new context, while API 23 and later
            // get the caller's context unchanged.
            return if (Build.VERSION.SDK_INT in 21..22)
                context.createConfigurationContext(Configuration())
            else
                context
        }

    }
}
