package com.syvonix.lib.applet.appletdir

import android.content.Context

/**
 * The applet's temporary files ("finfile://tmp_...").
 */
class AppletTempDirProvider(context: Context, finStoreName: String, frameworkVersion: String, appId: String) :
    AbsAppletDirProvider(context, finStoreName, frameworkVersion, appId, "temp")
