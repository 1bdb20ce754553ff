package com.taltenia.smallapp;

import android.content.Context;

import com.syvonix.lib.applet.sdk.api.IAppletHandler;

/**
 * The app's answers to what the SDK asks about its applets.
 */
public class AppletHandler implements IAppletHandler {
    private final Context mContext;

    public AppletHandler(Context context) {
        mContext = context;
    }
}
