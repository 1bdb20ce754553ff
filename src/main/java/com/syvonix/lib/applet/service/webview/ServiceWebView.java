/*
 * A FinWebView subclass that only reports the tag "ServiceWebView" and hands the context straight
 * to its parent.
 */
package com.syvonix.lib.applet.service.webview;

import android.content.Context;

import com.syvonix.lib.applet.page.view.webview.FinWebView;

public class ServiceWebView extends FinWebView {

    public ServiceWebView(Context context) {
        super(context);
    }

    @Override
    public String tag() {
        return "ServiceWebView";
    }
}
