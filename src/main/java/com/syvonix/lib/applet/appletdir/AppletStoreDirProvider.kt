package com.syvonix.lib.applet.appletdir

import android.content.Context

/**
 * The files the applet saved ("finfile://store_...").
 */
class AppletStoreDirProvider(context: Context, finStoreName: String, frameworkVersion: String, appId: String) :
    AbsAppletDirProvider(context, finStoreName, frameworkVersion, appId, "store")
