/*
 * Adds nothing to CustomApi: the same host APIs, built on the context given, under a type of their
 * own for web-view pages.
 */
package com.taltenia.smallapp.customapi;

import android.content.Context;

/**
 * The host APIs of {@link CustomApi} ("onNative", "installWechat") for an applet's web-view pages.
 */
public class CustomH5Api extends CustomApi {

    public CustomH5Api(Context context) {
        super(context);
    }
}
