package com.syvonix.lib.applet.appletdir

import android.content.Context

/**
 * The applet's user files ("finfile://usr/..."), kept until the applet is removed.
 */
class AppletUsrDirProvider(context: Context, finStoreName: String, frameworkVersion: String, appId: String) :
    AbsAppletDirProvider(context, finStoreName, frameworkVersion, appId, "usr")
