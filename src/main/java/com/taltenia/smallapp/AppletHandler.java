/*
 * Implements the SDK's IAppletHandler for this app. The gray-release query returns null for every
 * appId, and the context given at construction is kept in mContext.
 */
package com.taltenia.smallapp;

import android.content.Context;

import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import java.util.List;

/**
 * The app's answers to what the SDK asks about its applets.
 */
public class AppletHandler implements IAppletHandler {
    private final Context mContext;

    public AppletHandler(Context context) {
        mContext = context;
    }

    /** The app sets no gray-release fields of its own. */
    @Override
    public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs(String appId) {
        return null;
    }
}
